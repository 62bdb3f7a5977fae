/*
 * Shows a banner at the top of the screen. One of the static factories picks its text, icon and
 * single action button, using flags it puts in the arguments bundle. onCreate reads the flags back
 * and onCreateView builds the banner and wires its clicks. onResume registers a global-layout
 * listener that records the banner's rendered height. Once that height is positive and the
 * navigator reports the notification hidden, the listener asks the navigator to move its scroller
 * by that height. The button opens Wi-Fi settings, posts a RetryEvent on the default EventBus, or
 * opens this app's details settings for a result that is forwarded to the target fragment.
 */
package com.torsalia.urbani.gui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.RetryEvent;

import de.greenrobot.event.EventBus;

public final class TopNotifFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String PARAM_TEXT = "PARAM_TEXT";
    private static final String PARAM_INET = "INET";
    private static final String PARAM_PERMISSION = "PERMISSION";
    private static final String PARAM_REQUEST_CODE = "REQUEST_CODE";
    private static final String PARAM_SHOW_RETRY = "SHOW_RETRY";
    private static final String PARAM_SHOW_WEAK_CONNECTION = "PARAM_SHOW_WEEK_CONNECTION";
    private static final String PARAM_IMMORTAL = "IMMORTAL";
    private String notifText;
    private boolean isInetNotif;
    private boolean isPermissionNotif;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View rootView;
    private int requestCode;
    private boolean showRetry;
    private boolean showWeakConnection;
    private int viewHeight = 0;
    private boolean immortal;

    /**
     * Every factory writes its flags into the arguments bundle, and onCreate reads them back with
     * false as the default. So any key a factory leaves out behaves as false.
     */
    public static Fragment create(String text, boolean showRetry, boolean showWeakConnection, boolean immortal) {
        TopNotifFragment fragment = new TopNotifFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_TEXT, text);
        args.putBoolean(PARAM_INET, false);
        args.putBoolean(PARAM_SHOW_RETRY, showRetry);
        args.putBoolean(PARAM_SHOW_WEAK_CONNECTION, showWeakConnection);
        args.putBoolean(PARAM_IMMORTAL, immortal);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the four-argument factory except that PARAM_IMMORTAL is left unset and reads as
     * false, so tapping the banner body dismisses it.
     */
    public static Fragment create(String text, boolean showRetry, boolean showWeakConnection) {
        TopNotifFragment fragment = new TopNotifFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_TEXT, text);
        args.putBoolean(PARAM_INET, false);
        args.putBoolean(PARAM_SHOW_RETRY, showRetry);
        args.putBoolean(PARAM_SHOW_WEAK_CONNECTION, showWeakConnection);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * PARAM_INET and PARAM_SHOW_RETRY stay unset and read as false, so the visible button falls
     * through to the app-details branch in onClick. requestCode is stored for matching in
     * onActivityResult.
     */
    public static Fragment createPermission(String text, int requestCode) {
        TopNotifFragment fragment = new TopNotifFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_TEXT, text);
        args.putBoolean(PARAM_PERMISSION, true);
        args.putInt(PARAM_REQUEST_CODE, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The text comes from the no_internet_connection_message resource through the Application
     * context. PARAM_INET true makes the button visible and routes it to Wi-Fi settings.
     */
    public static Fragment createInet() {
        String notifText = Application.getContext().getString(R.string.no_internet_connection_message);

        TopNotifFragment fragment = new TopNotifFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_TEXT, notifText);
        args.putBoolean(PARAM_INET, true);
        args.putBoolean(PARAM_SHOW_RETRY, false);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        notifText = args.getString(PARAM_TEXT);
        isInetNotif = args.getBoolean(PARAM_INET, false);
        showRetry = args.getBoolean(PARAM_SHOW_RETRY, false);
        showWeakConnection = args.getBoolean(PARAM_SHOW_WEAK_CONNECTION, false);
        isPermissionNotif = args.getBoolean(PARAM_PERMISSION, false);
        immortal = args.getBoolean(PARAM_IMMORTAL, false);
        // The request code is read only for permission banners; otherwise the field keeps its
        // default of 0.
        if (isPermissionNotif) {
            requestCode = args.getInt(PARAM_REQUEST_CODE, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_top_notif, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.top_notif_text);
        // The text is parsed as HTML, so markup in the string renders styled rather than
        // literally.
        textView.setText(Html.fromHtml(notifText));

        if (showWeakConnection){
            ImageView iconView = (ImageView) rootView.findViewById(R.id.top_notif_icon);
            iconView.setImageResource(R.drawable.ic_connection);
        }

        Button buttonSettings = (Button) rootView.findViewById(R.id.open_settings_button);
        buttonSettings.setOnClickListener(this);
        // The button is hidden only when none of the permission, internet or retry flags is set.
        // For example, create(text, false, false) yields a banner with no button.
        buttonSettings.setVisibility(!isPermissionNotif && !isInetNotif && !showRetry ? View.GONE : View.VISIBLE);
        // The label is the retry text only when showRetry is set; internet and permission banners
        // both get the open-settings label.
        buttonSettings.setText(showRetry ? R.string.retry_button_text : R.string.open_settings_button_text);

        // Immortal banners get no body click listener, so only the button reacts to taps.
        if (!immortal) {
            rootView.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on every resume, and onGlobalLayout removes it after the first
        // successful scroller move. onDestroyView and onDetach also remove it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDestroyView() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetach();
    }

    /**
     * Returns the height recorded by the last layout pass, or 0 before the first one.
     */
    public int getViewHeight() {
        return viewHeight;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.open_settings_button:
                // The branch order decides which action wins when several flags are set: internet
                // first, then retry, then permission.
                if (isInetNotif) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }else if (showRetry) {
                    // The retry branch only posts the event and leaves the banner in place;
                    // whoever subscribes to RetryEvent handles it.
                    EventBus.getDefault().post(new RetryEvent());
                }else if (isPermissionNotif) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + Application.getContext().getPackageName()));
                    // The stored request code lets onActivityResult recognise the result. The
                    // banner is removed right after the settings screen is launched.
                    startActivityForResult(intent, requestCode);
                    navigator.removeNotification();
                }
                break;
            default:
               // The only other view with this listener is the root, so tapping the banner body
               // removes the notification.
               navigator.removeNotification();
        }
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    public void onGlobalLayout() {
        // The height is stored on every layout pass, even when the scroller is not moved, so
        // getViewHeight stays current.
        viewHeight = rootView.getHeight();
        // The listener removes itself only after a move actually happens, so the scroller is moved
        // at most once per registration. A zero height or a visible notification keeps it
        // listening.
        if(!isDetached() && viewHeight > 0 && navigator != null && navigator.isNotificationHidden()){
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            navigator.moveScroller(viewHeight);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only when it matches this banner's code and the target was
        // registered with that same code. For example, createPermission(text, 7) plus
        // setTargetFragment(f, 7) delivers the result to f.
        if (requestCode == this.requestCode) {
            Fragment target = getTargetFragment();
            int targetRequest = getTargetRequestCode();
            if (target != null && targetRequest == this.requestCode) {
                target.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
