/*
 * Shows an incoming-call screen with the host name from the stored Tokbox record, plays the
 * incoming-call sound and lets the user accept with audio or video. Leaving by back or by
 * navigation declines through CallService's "ignore" action. Accepting closes the CallService
 * banner, stores the session mode, and then either asks CallService to answer directly or opens
 * the call screen, based on the partner ID, the stored call type and how fresh the Tokbox
 * timestamp is. One heartbeat interval after the view is created, a timer arms waitNextHeartBeat;
 * from then on a CallBannerEvent reporting NOSESSION declines the call. Sticky and live bandwidth
 * events toggle a weak-connection notice.
 */
package com.torsalia.urbani.gui.fragment.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.SoundEvents;
import com.torsalia.urbani.utils.ViewUtils;
import com.facebook.network.connectionclass.ConnectionQuality;

import com.torsalia.urbani.web.WebApi;
import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

public final class IncomingCallFragment extends BaseFragment implements View.OnClickListener {

    private String hostName;
    /**
     * Stays false until one heartbeat interval after onViewCreated. Before that, NOSESSION banner
     * events do not decline the call.
     */
    private boolean waitNextHeartBeat;
    private Handler uiHandler = new Handler();
    private Runnable waitHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            waitNextHeartBeat = true;
        }
    };

    private void acceptCall(boolean isAudioOnly) {
        final Intent closeIntent = new Intent(activity, CallService.class).setAction("close");
        // The mode is stored before any answer path runs, so both the service answer and the call
        // screen can read it.
        preferences.setSessionMode(isAudioOnly ? Preferences.SESSION_MODE_AUDIO : Preferences.SESSION_MODE_VIDEO);
        activity.startService(closeIntent);
        String strPartnerId = preferences.getPartnerId();
        // A missing or non-numeric partner ID stays 0 (the parse error is logged), and the call is
        // then compared against BASE_URL_SWITCHER with that value.
        int partnerId = 0;
        if (!TextUtils.isEmpty(strPartnerId)) {
            try {
                partnerId = Integer.parseInt(strPartnerId);
            } catch (NumberFormatException e) {
                Logger.e(e);
            }
        }
        Tokbox tokbox = realmHelper.getTokbox();
        Logger.d("tokbox = " + tokbox);
        if (tokbox != null && tokbox.getTimestamp() != null && partnerId >= WebApi.BASE_URL_SWITCHER) {
            Logger.d("tokbox.getTimestamp() = " + tokbox.getTimestamp());

            String gotCallType = tokbox.getType();
            Logger.d("type = " + gotCallType);
            // An empty type keeps UNKNOWNTYPE, which fails the PEXIP check and leads to the call
            // screen.
            Application.CallType callType = Application.CallType.UNKNOWNTYPE;
            if (!TextUtils.isEmpty(gotCallType)) {
                callType = Application.callTypeByName(gotCallType);
            }
            long timestamp = tokbox.getTimestamp();
            // getTimeInMillis is epoch milliseconds whatever the time zone, so the difference
            // below is plain elapsed milliseconds.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            int durationMax = Application.getInstance().getHeartbeatTime();

            Logger.d("timestamp = " + timestamp);
            Logger.d("calendar.getTimeInMillis() = " + calendar.getTimeInMillis());
            Logger.d("DURATION = " + (calendar.getTimeInMillis() - timestamp));
            Logger.d("callType = " + callType);

            // The absolute difference also accepts a timestamp slightly in the future. For
            // example, with a heartbeat time of 30000, a timestamp 20000 ms old answers directly,
            // while one 40000 ms old opens the call screen.
            if (timestamp > 0 && Math.abs((calendar.getTimeInMillis() - timestamp)) <= durationMax && callType == Application.CallType.PEXIP) {
                Context context = Application.getContext();
                final Intent answerIntent = new Intent(context, CallService.class);
                answerIntent.setAction(isAudioOnly ? "answer_audio" : "answer_video");
                // Marks the answer as approved for CallService.
                answerIntent.putExtra("com.torsalia.urbani.answer_type", CallService.ANSWER_TYPE_APPROVED);
                context.startService(answerIntent);
            } else {
                navigator.gotoCall(true);
            }
        } else {
            navigator.gotoCall(true);
        }
    }

    private void declineCall() {
        final Intent closeIntent = new Intent(activity, CallService.class).setAction("ignore");
        activity.startService(closeIntent);
        navigator.gotoCall(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tokbox tokbox = realmHelper.getTokbox();
        // Falls back to an empty name when no Tokbox record is stored.
        hostName = tokbox != null ? tokbox.getHostName() : "";
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        webApi.subscribe(this);
        View rootView = inflater.inflate(R.layout.fragment_incoming_call, container, false);

        View acceptAudioButton = rootView.findViewById(R.id.accept_call_audio);
        View acceptVideoButton = rootView.findViewById(R.id.accept_call_video);
        View navToggleMenu = ViewUtils.find(rootView, R.id.nav_toggle_menu);
        TextView callName = (TextView) ViewUtils.find(rootView, R.id.call_name);
        callName.setText(hostName);

        acceptAudioButton.setOnClickListener(this);
        acceptVideoButton.setOnClickListener(this);
        navToggleMenu.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View root = ViewUtils.find(view, R.id.topBarView);
        // On KitKat and later the top bar grows by the status bar height, and its top padding
        // grows by the same amount, so its content keeps its size while the bar takes up the
        // status bar area.
        if(root != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            params.height += getStatusBarHeight();
            root.setLayoutParams(params);
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop() + getStatusBarHeight(), root.getPaddingRight(), root.getPaddingBottom());
        }

        // Arms the NOSESSION decline once one heartbeat interval has passed; the callback is
        // removed in onDestroyView.
        uiHandler.postDelayed(waitHeartbeatRunnable, Application.getInstance().getHeartbeatTime());
        SoundEvents.playIncomingCall(activity);
    }

    @Override
    public void onDestroyView() {
        eventBus.unregister(this);
        webApi.unsubscribe(this);
        navigator.removeNotification();
        navigator.showGlobalProgress(false);
        // Removing the pending runnable stops it from setting the flag after the view is gone; the
        // sound started in onViewCreated is stopped next.
        uiHandler.removeCallbacks(waitHeartbeatRunnable);
        SoundEvents.stopPlay();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        final EventBus eventBus = Application.getEventBus();
        // The last sticky bandwidth result is replayed so the weak-connection notice reflects the
        // current state as soon as the screen resumes.
        BandwidthMeasuredEvent event = eventBus.getStickyEvent(BandwidthMeasuredEvent.class);
        if (event != null) {
            onEventMainThread(event);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.accept_call_audio:
                acceptCall(true);
                break;
            case R.id.accept_call_video:
                acceptCall(false);
                break;
            case R.id.nav_toggle_menu:
                if (navigator != null) {
                    navigator.toggleActions();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNavigationChange(Runnable onAllow, Runnable onDisallow) {
        super.onNavigationChange(onAllow, onDisallow);
        // Any navigation away from this screen declines the call after the base handling has run.
        declineCall();
    }

    @Override
    public boolean onBackPressed() {
        declineCall();
        return false;
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    public void onEventMainThread(CallBannerEvent callBannerEvent) {
        Logger.d("TokboxActivity CallBannerEvent callBannerEvent.state = " + callBannerEvent.callSession);
        // Events flagged resetPassword are ignored entirely.
        if(!callBannerEvent.resetPassword) {
            if (waitNextHeartBeat && callBannerEvent.callSession == CallBannerEvent.CallSession.NOSESSION) {
                declineCall();
            }
        }
    }

    public void onEventMainThread(BandwidthMeasuredEvent event) {
        Logger.d("IncomingCallFragment BandwidthMeasuredEvent = %s", event.state);
        // Only POOR quality shows the notice; any other quality removes the current notification.
        if (event.state == ConnectionQuality.POOR) {
            navigator.showNotification(getString(R.string.week_connection), false, true);
        } else {
            navigator.removeNotification();
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        View rootView = getView();
        // take colors
        ViewUtils.setPrimaryColor(ViewUtils.find(rootView, R.id.scroller));
        // take URLs
        String photoUrl = preferences.getPartnerBannerUrl();
        // The logo URL is used only when no banner URL is set and isBlackwell() is true.
        if (TextUtils.isEmpty(photoUrl) && isBlackwell()) {
            photoUrl = preferences.getPartnerLogoUrl();
        }
        ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
        ViewUtils.setImage(photoUrl, R.drawable.banner_default, partnerLogo, imageLoader);

        View navToggleMenu = ViewUtils.find(rootView, R.id.nav_toggle_menu);
        ViewUtils.setPrimaryColor(navToggleMenu);
    }
}
