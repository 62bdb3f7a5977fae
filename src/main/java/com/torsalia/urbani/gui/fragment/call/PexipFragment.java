/*
 * Runs a conference call inside a WebView-based PexView, controlled by calling functions in the
 * loaded page and by receiving named events back from it. onCreate builds the conference data,
 * either from parcelled arguments for link launches or from the stored session record.
 * onViewCreated chooses video or audio mode and checks permissions, which leads to openSession
 * either at once or after the permission result. openSession registers the page event handlers,
 * loads the page and starts a background connectivity probe. The page-loaded callback calls
 * makeCall, and onConnect enables the controls. Ending the call goes through requestVisitData and
 * then finishCall, while headset and Bluetooth receivers re-route audio during the call.
 */
package com.torsalia.urbani.gui.fragment.call;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.EndCallEvent;
import com.torsalia.urbani.bus.SendSessionMessageEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.PexView;
import com.torsalia.urbani.model.conference.PexipConferenceData;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.facebook.network.connectionclass.ConnectionQuality;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;

import static com.torsalia.urbani.utils.ViewUtils.find;

/**
 * Retained call screen that handles its own button clicks and permission results. Its flags
 * persist across activity recreation, and each view-dependent step runs again from onCreateView.
 */
public class PexipFragment extends BaseFragment implements View.OnClickListener,
        FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * The four request codes are compared in both onRequestPermissionsResult and onActivityResult,
     * so they must stay distinct from one another and from codes used by the base class.
     */
    private static final int VIDEO_CALL_PERMISSIONS_REQUEST_CODE = 3001;
    private static final int AUDIO_CALL_PERMISSIONS_REQUEST_CODE = 3002;
    private static final int MICROPHONE_PERMISSIONS_REQUEST_CODE = 3003;
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 3004;
    /**
     * Name under which a JavaInterface instance is exposed to page script; the page must call
     * reportPexipError through this exact name.
     */
    private static final String JAVA_SCRIPT_INTERFACE = "AO";

    private PexView pexView;

    /**
     * Local source of truth for speaker muting; the flipped value is passed explicitly to
     * setMuteAllGuests, so the page and the icon stay in step.
     */
    private boolean isSpeakersMuted;
    /**
     * The page's muteAudio takes no argument and toggles on its own, so this flag only mirrors it
     * to pick the icon and snackbar; a toggle that bypasses onClick would put them out of step.
     */
    private boolean isMicrophoneMuted;
    /**
     * Video versus audio-only mode. It drives the audio-only argument of makeCall, whether the
     * camera-switch button is enabled, and the session mode stored for non-link calls.
     */
    private boolean isVideo;
    /**
     * Set at the end of finishCall so that a later EndCallEvent does not finish the call a second
     * time.
     */
    private boolean finished;
    /**
     * Set only after the visit request has actually been sent, so repeated end-call taps or back
     * presses do not start a second request.
     */
    private boolean isRequesting;
    private boolean isControlsHidden;
    private boolean resumeHasRun;
    /**
     * Gate for reconnect(): permission grants set it to true right before calling reconnect, and
     * reconnect clears it after asking the page to reconnect.
     */
    private boolean wasError;
    /**
     * True when the fragment was started with arguments. Link calls skip the visit request and the
     * stored session mode, and on finishing they hand control to the default browser.
     */
    private boolean isFromLink;
    private boolean isFrontCamera;
    /**
     * Updated by the two broadcast receivers and read by mSwitchAudioOutputRunnable to choose the
     * audio route.
     */
    private boolean isBluetoothConnected;
    private boolean isWiredHeadsetOn;

    private View rootView;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private ImageButton soundButton;
    private ImageButton micButton;
    private ImageButton selfViewButton;
    private ImageButton cameraOffButton;
    private ImageButton cameraButton;
    private RelativeLayout pexipViewContainer;
    private View audioCallContainer;
    private View tooltip;
    private View tooltipPointer;

    private View endCallButton;

    /**
     * Animators of a controls toggle in progress. A non-empty list means a toggle is running, and
     * both toggleControls and toggleMessage refuse to start until the end action empties it.
     */
    private LinkedList<ViewPropertyAnimator> controlsAnimation = new LinkedList<>();
    private boolean isShownMessage;
    /**
     * Same locking scheme as controlsAnimation, used for the tooltip show and hide animation.
     */
    private LinkedList<ViewPropertyAnimator> messageAnimation = new LinkedList<>();

    private PexipConferenceData pexipConferenceData;

    private float viewCurrentPosX;
    private float viewCurrentPosY;
    private float viewRelativePosX;
    private float viewRelativePosY;

    /**
     * Tracks whether the self view is shown. It starts true and is flipped on every
     * switchSelfViewVisibility call.
     */
    private boolean cameraInUse = true;
    private CoordinatorLayout mCoordinatorLayout;
    private Snackbar mSnackBar;
    /**
     * Loop condition of the connectivity thread. openSession sets it to true, and onDestroy sets
     * it to false before interrupting the thread so that the loop exits after its sleep.
     */
    private boolean checkInetConn = true;
    /**
     * Set by the connectivity thread whenever a probe fails or no network is reported. The next
     * successful probe asks the page to reconnect and clears it, and onConnect also clears it.
     */
    private boolean shouldReconnect = false;
    private Thread checkInternetConnectionThread = null;
    private Profile profile;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the fragment. Calls from the page's JavaScript bridge and the receivers post work
     * through it.
     */
    private Handler uiHandler = new Handler();

    private float presentationRLX;
    private float presentationRLY;
    private boolean presentationTop = false;
    Display display;
    /**
     * Filled with the display size in onCreateView.
     */
    Point size = new Point();

    public PexipFragment() {
        // A retained instance keeps its fields, including the conference data and the probe thread
        // reference, when the activity is recreated. onCreate and onDestroy do not run again for a
        // configuration change, but the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // Arguments are present only for link launches; such calls always start in video mode and
        // skip init().
        if (bundle != null) {
            pexipConferenceData = bundle.getParcelable("PEXIP_CONFERENCE_DATA");
            isFromLink = true;
            isVideo = true;
        } else {
            init();
        }

        // The profile is read once and later supplies the display name in the page-loaded
        // callback.
        profile = realmHelper.getProfile();

        // Remote WebView debugging needs API 19 or higher and is turned on only when the
        // application is built debuggable.
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT
                && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Copies the stored session record into a fresh PexipConferenceData: the API key becomes the
     * PIN, the host name becomes the callee and the URL becomes the host. With no record, every
     * field is an empty string; "".split("@") yields one token, so both connect and makeCall later
     * show the invalid-host snackbar.
     */
    private void init() {
        Tokbox tokbox = realmHelper.getTokbox();

        String pin = tokbox != null ? tokbox.getApiKey() : "";
        String room = tokbox != null ? tokbox.getSessionId() : "";
        String callee = tokbox != null ? tokbox.getHostName() : "";
        String host = tokbox != null ? tokbox.getUrl() : "";
        String iceUrls = tokbox != null ? tokbox.getIceUrls() : "";
        String iceUsername = tokbox != null ? tokbox.getIceUsername() : "";
        String iceCredential = tokbox != null ? tokbox.getIceCredential() : "";

        pexipConferenceData = new PexipConferenceData();

        pexipConferenceData.setCallee(callee);
        pexipConferenceData.setHost(host);
        pexipConferenceData.setPin(pin);
        pexipConferenceData.setIceUrls(iceUrls);
        pexipConferenceData.setIceUsername(iceUsername);
        pexipConferenceData.setIceCredential(iceCredential);
        Logger.d("KIRA roomLink=%s\nhostName=%s", host, callee);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be a BaseActivity; any other host throws ClassCastException here.
        activity = (BaseActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with webApi.unsubscribe in onDestroy.
        webApi.subscribe(this);

        rootView = inflater.inflate(R.layout.fragment_pexip, container, false);

        tooltip = find(rootView, R.id.tooltip);
        ImageButton closeTooltip = find(rootView, R.id.btn_close_tooltip_up);
        tooltipPointer = find(rootView, R.id.tooltip_pointer_down);
        audioCallContainer = find(rootView, R.id.audioCallContainer);
        pexipViewContainer = find(rootView, R.id.pexipViewContainer);

        TextView hostNameView = find(rootView, R.id.tokbox_name_title);
        TextView tokbox_name = find(rootView, R.id.tokbox_name);
        soundButton = find(rootView, R.id.tokbox_sound);
        micButton = find(rootView, R.id.tokbox_mic);
        selfViewButton = find(rootView, R.id.tokbox_selfview_off);
        cameraOffButton = find(rootView, R.id.tokbox_camera_off);
        cameraButton = find(rootView, R.id.tokbox_camera);
        topBar = find(rootView, R.id.tokbox_top_bar);
        bottomBar = find(rootView, R.id.tokbox_bottom_bar);
        endCallButton = find(rootView, R.id.tokbox_end_call);
        mCoordinatorLayout = find(rootView, R.id.coordinatorLayout);
        pexView = find(rootView, R.id.pexipView);

        // The callee name fills both the title view and the name view.
        String hostName = pexipConferenceData.getCallee();

        hostNameView.setText(hostName);
        tokbox_name.setText(hostName);

        soundButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        selfViewButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        cameraOffButton.setOnClickListener(this);
        pexipViewContainer.setOnClickListener(this);
        closeTooltip.setOnClickListener(this);
        endCallButton.setOnClickListener(this);


        // move the tooltip out of view once the bars have been measured
        tooltip.post(new Runnable() {
            @Override
            public void run() {
                tooltip.setTranslationY(tooltip.getMeasuredHeight() + topBar.getMeasuredHeight());
            }
        });

        // Applies the same kind of offset based on the bottom bar's height. Whichever runnable
        // runs last decides where the hidden tooltip rests, and toggleControls and toggleMessage
        // compare against these offsets.
        bottomBar.post(new Runnable() {
            @Override
            public void run() {
                tooltip.setTranslationY(tooltip.getMeasuredHeight() + bottomBar.getMeasuredHeight());
            }
        });

        // Registered before openSession calls load(), so the bridge is already present when the
        // page's script first runs.
        pexView.addJavascriptInterface(new JavaInterface(), JAVA_SCRIPT_INTERFACE);

        display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View topBarView = find(view, R.id.tokbox_top_bar);

        // The top bar grows by the status-bar height and pushes its content down by the same
        // amount. For example, a 56 px bar with a 24 px status bar becomes 80 px tall with 24 px
        // of extra top padding.
        if (topBarView != null && VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();
            layoutParams.height += ViewUtils.getStatusBarHeight(activity);
            topBarView.setLayoutParams(layoutParams);

            topBarView.setPadding(
                    topBarView.getPaddingLeft(),
                    topBarView.getPaddingTop() + ViewUtils.getStatusBarHeight(activity),
                    topBarView.getPaddingRight(),
                    topBarView.getPaddingBottom());

            final View middleNotification = find(view, R.id.middle_notification);

            if (middleNotification != null) {
                // Posted so the measured height already includes the added status-bar height
                // before the notification is padded below the bar.
                topBarView.post(new Runnable() {
                    @Override
                    public void run() {
                        middleNotification.setPadding(
                                middleNotification.getPaddingLeft(),
                                middleNotification.getPaddingTop() + topBarView.getMeasuredHeight(),
                                middleNotification.getPaddingRight(),
                                middleNotification.getPaddingBottom());
                    }
                });
            }
        }

        // Link calls keep the forced video mode; other calls take the mode stored in preferences.
        if (!isFromLink) {
            isVideo = preferences.getSessionMode() == Preferences.SESSION_MODE_VIDEO;
        }

        // The order matters here. setCameraEnabled needs the final isVideo value. Controls stay
        // disabled until the page fires onConnect. The permission check then either opens the
        // session directly or waits for onRequestPermissionsResult to open it.
        setCameraEnabled();
        setEnableControls(false);
        requestPermissionsIfNeeded();

        IntentFilter bfilter = new IntentFilter();

        bfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so this receiver fires soon after
        // registration with the current plug state and sets the initial audio route. Both
        // receivers are unregistered in onDestroyView.
        activity.registerReceiver(headsetConnectionListener, ifilter);
        activity.registerReceiver(bluetoothConnectionListener, bfilter);

        // Audio-only calls start with the self view hidden. cameraInUse starts true, so this hides
        // the view and flips the flag to false.
        if (!isVideo) {
            switchSelfViewVisibility();
        }

        Logger.d("OPENTOK onViewCreated isVideo = " + isVideo);
        setZforViews();
    }

    /**
     * Raises the bars and the tooltip above the call container. It also raises the bottom bar
     * owned by the hosting activity, which must contain ll_bottom_bar.
     */
    private void setZforViews() {
        pexipViewContainer.setZ(1);
        topBar.setZ(10);
        bottomBar.setZ(12);
        activity.findViewById(R.id.ll_bottom_bar).setZ(10);
        tooltip.setZ(10);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus eventBus = Application.getEventBus();
        // The bandwidth event is sticky, so a measurement posted before this fragment resumed
        // still shows or hides the poor-connection tooltip.
        BandwidthMeasuredEvent bandwidthMeasuredEvent = eventBus.getStickyEvent(BandwidthMeasuredEvent.class);

        if (bandwidthMeasuredEvent != null) {
            onEventMainThread(bandwidthMeasuredEvent);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back press ends the call through the same path as the end-call button.
        requestVisitData();

        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tokbox_sound:
                if (pexView != null) {
                    // The flag flips first and its new value is sent to the page, so each tap
                    // alternates muting and unmuting every guest.
                    isSpeakersMuted = !isSpeakersMuted;
                    pexView.evaluateFunction("setMuteAllGuests", isSpeakersMuted);
                    soundButton.setImageResource(isSpeakersMuted ? R.drawable.icon_sound_off : R.drawable.icon_sound_on);
                }
                break;

            case R.id.tokbox_mic:

                if (pexView != null) {
                    // Without microphone permission the tap only requests it; a later grant sets
                    // wasError and triggers reconnect.
                    if (isMicrophonePermissionGranted()) {
                        isMicrophoneMuted = !isMicrophoneMuted;
                        pexView.evaluateFunction("muteAudio");

                        if (isMicrophoneMuted) {
                            showSnackBar(getString(R.string.pexip_microphone_muted));
                            micButton.setImageResource(R.drawable.icon_mic_off);
                        } else {
                            hideSnackBar();
                            micButton.setImageResource(R.drawable.icon_mic_on);
                        }
                    } else {
                        requestMicrophonePermissionsIfNeeded();
                    }
                }
                break;

            case R.id.tokbox_camera:
                if (pexView != null && isVideo) {
                    if (isCameraPermissionGranted()) {
                        // The controls stay disabled after a camera switch until the page fires
                        // onConnect again.
                        pexView.evaluateFunction("changeVideoSource");
                        setEnableControls(false);
                    } else {
                        requestCameraPermissionsIfNeeded();
                    }
                }
                break;

            case R.id.tokbox_camera_off:
                if (pexView != null) {
                    if (isCameraPermissionGranted()) {
                        // Each tap toggles the mode and the page's muteVideo together.
                        // setCameraEnabled then updates the icon, stores the session mode and
                        // enables the switch button only when video is on.
                        isVideo = !isVideo;
                        pexView.evaluateFunction("muteVideo");
                        if (!isVideo) {
                            showSnackBar(getString(R.string.pexip_camera_muted));
                            pexView.loadUrl("javascript:hideSelfView();");
                        } else {
                            pexView.loadUrl("javascript:showSelfView();");
                            hideSnackBar();
                        }
                        setCameraEnabled();
                    } else {
                        requestCameraPermissionsIfNeeded();
                    }
                }
                break;

            case R.id.btn_close_tooltip_up:
                toggleMessage(false);
                break;

            case R.id.tokbox_end_call:
                requestVisitData();
                break;

            case R.id.tokbox_selfview_off:
                switchSelfViewVisibility();
                break;

            case R.id.pexipViewContainer:
                toggleControls();
                break;
        }
    }

    /**
     * Sends hideSelfView or showSelfView according to cameraInUse, updates the icon and flips the
     * flag. It does nothing once pexView has been cleared in onDestroy.
     */
    private void switchSelfViewVisibility() {
        if (pexView == null) {
            return;
        }

        if (cameraInUse) {
            pexView.loadUrl("javascript:hideSelfView();");
            selfViewButton.setImageResource(R.drawable.icon_sv_off);
        } else {
            pexView.loadUrl("javascript:showSelfView();");
            selfViewButton.setImageResource(R.drawable.icon_sv_on);
        }

        cameraInUse = !cameraInUse;
    }

    /**
     * Self-view, end-call and the tooltip close button are left out, so they keep working while
     * the call connects.
     */
    private void setEnableControls(boolean isEnabled) {
        cameraButton.setEnabled(isEnabled);
        cameraOffButton.setEnabled(isEnabled);

        soundButton.setEnabled(isEnabled);
        micButton.setEnabled(isEnabled);
    }

    /**
     * Public entry point; it does nothing for link calls.
     */
    public void closeCall() {
        if (!isFromLink) {
            requestVisitData();
        }
    }

    /**
     * Ends the call. Link calls drop the notification and finish at once. Other calls disable the
     * end button, disconnect the page and ask for the current visit. If getVisit reports no
     * network, the call finishes immediately and isRequesting stays false. Otherwise finishCall
     * runs when the response arrives, whatever its status.
     */
    private void requestVisitData() {
        if (isFromLink) {
            navigator.removeNotification();
            finishCall();
        } else if (!isRequesting) {
            endCallButton.setEnabled(false);
            closeSession();

            boolean isNetworkEnabled = navigator.getVisit(
                    true,
                    null,
                    new SessionResponseHandler<VisitData>(webApi, VisitData.class) {
                        @Override
                        public void onResponse(final int statusCode, final VisitData data, ErrorResponse errorResponse, Throwable error) {
                            super.onResponse(statusCode, data, errorResponse, error);

                            // Moves onto the application's UI handler before touching the realm
                            // helper and the activity.
                            Application.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusCode == HttpURLConnection.HTTP_OK && realmHelper != null) {
                                        // A 200 response with no body means there is no active
                                        // visit, so stored visit and payment data are cleared, but
                                        // only when the stored visit is valid and has an intake
                                        // id. A 200 response with a body replaces the stored
                                        // visit.
                                        if (data == null) {
                                            Visit visit = realmHelper.getVisit();

                                            if (visit != null && visit.isValid() && !TextUtils.isEmpty(visit.getIntakeId())) {
                                                realmHelper.clearVisitAndPaymentData();
                                            }
                                        } else {
                                            realmHelper.saveVisit(data);
                                        }
                                    }

                                    finishCall();
                                }
                            });
                        }
                    }
            );

            if (isNetworkEnabled) {
                isRequesting = true;
            } else {
                finishCall();
            }
        }
    }

    private void closeSession() {
        if (pexView != null) {
            pexView.evaluateFunction("disconnect");
        }
    }

    /**
     * Finishes the call activity and starts MainActivity in a new task. Non-link calls then send
     * CallService the "ignore" action. Link calls look up the default handler for an http URI and
     * launch that package so the user goes back to the browser; if nothing resolves or the package
     * has no launch intent, no browser is started.
     */
    private void finishCall() {
        activity.finish();
        startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        if (!isFromLink) {
            activity.startService(new Intent(activity, CallService.class).setAction("ignore"));
        } else {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            final ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            final Intent startIntent = resolveInfo != null
                    ? activity.getPackageManager().getLaunchIntentForPackage(resolveInfo.activityInfo.packageName)
                    : null;

            if (startIntent != null) {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                activity.startActivity(startIntent);
            }
        }

        // Set last, after all navigation has started; EndCallEvent checks it.
        finished = true;
    }

    public void onEventMainThread(BandwidthMeasuredEvent event) {
        Logger.d("TokboxFragment BandwidthMeasuredEvent = %s", event.state);
        // The tooltip is shown only for POOR quality in video mode; every other quality, or audio
        // mode, hides it. toggleMessage ignores a request for the state it is already in.
        if (event.state == ConnectionQuality.POOR && isVideo) {
            toggleMessage(true);
        } else {
            toggleMessage(false);
        }
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    /**
     * Methods annotated with JavascriptInterface run on the WebView's bridge thread, not the main
     * thread, so UI work is posted to uiHandler.
     */
    private class JavaInterface {
        @JavascriptInterface
        public void reportPexipError(String type, final String msg) {
            Logger.d(String.format("reportPexipError type = %s, msg = %s", type, msg));
            // Empty error messages are logged only. Others show an indefinite snackbar and are
            // recorded as a "PexipError" analytics event.
            if (!TextUtils.isEmpty(msg)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSnackBar(msg, Snackbar.LENGTH_INDEFINITE);
                        trackAnalyticsEvent("PexipError", msg);
                    }
                });
            }
        }
    }

    /**
     * Returns true whenever an active network is reported; real reachability is tested by the HTTP
     * probe in initCheckInetThread.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Builds the thread, stores it in checkInternetConnectionThread and returns it unstarted.
     * Every 5 s it probes a fixed external URL with a 1.5 s connect timeout. A 200 response while
     * shouldReconnect is set asks the page to reconnect. An IOException stops any presentation,
     * shows a snackbar and sets shouldReconnect. Any non-200 status changes nothing.
     */
    private Thread initCheckInetThread() {
        checkInternetConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (checkInetConn) {
                    if (isNetworkAvailable()) {
                        HttpURLConnection urlc = null;
                        try {
                            urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                            urlc.setRequestProperty("User-Agent", "Test");
                            urlc.setRequestProperty("Connection", "close");
                            urlc.setConnectTimeout(1500);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) { //Successful response
                                // The reconnect request is skipped once the activity is finishing,
                                // and shouldReconnect then stays set until a later probe or
                                // onConnect.
                                if (shouldReconnect && activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pexView.evaluateFunction("reconnect");
                                            shouldReconnect = false;
                                        }
                                    });
                                }
                            }
                        } catch (IOException e) {
                            Logger.e(e);
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pexView.loadUrl("javascript:stopPresentation();");
                                        showSnackBar(R.string.no_internet_connection_message_on_partners_list, Snackbar.LENGTH_SHORT);
                                    }
                                });
                            }
                            shouldReconnect = true;
                        } finally {
                            if (urlc != null) {
                                urlc.disconnect();
                            }
                        }
                    } else {
                        // No active network also marks the call for reconnection on the next
                        // successful probe.
                        shouldReconnect = true;
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSnackBar(R.string.no_internet_connection_message_on_partners_list, Snackbar.LENGTH_SHORT);
                                }
                            });
                        }
                        Logger.d(getString(R.string.no_internet_connection_message_on_partners_list));
                    }
                    try {
                        // An interrupt from onDestroy wakes the sleep. Because onDestroy clears
                        // checkInetConn first, the loop then ends.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // When the loop ends, the field is cleared so a later openSession can start a
                // fresh thread.
                if (checkInternetConnectionThread != null) {
                    checkInternetConnectionThread.interrupt();
                    checkInternetConnectionThread = null;
                }
            }
        });
        return checkInternetConnectionThread;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        // Paired with the registrations in onViewCreated; a rebuilt view registers the receivers
        // again.
        activity.unregisterReceiver(headsetConnectionListener);
        activity.unregisterReceiver(bluetoothConnectionListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        webApi.unsubscribe(this);
        eventBus.unregister(this);
        // The page is told to disconnect before pexView is set to null; after that, closeSession,
        // reconnect and the UI runnables that check pexView skip their calls.
        closeSession();
        pexView = null;
        // Clearing the flag before the interrupt ensures the woken thread leaves its loop instead
        // of probing again.
        checkInetConn = false;
        if (checkInternetConnectionThread != null) {
            checkInternetConnectionThread.interrupt();
            checkInternetConnectionThread = null;
        }
        super.onDestroy();
        System.gc();
    }

    /**
     * Show snackBar with entered message and duration
     */
    private void showSnackBar(String message, int duration) {
        // A single snackbar is reused. The first call creates it with the given message even when
        // that message is empty. Later calls replace the text and duration only for a non-empty
        // message; otherwise the previous text is shown again. The dismiss action has an empty
        // listener, so tapping it only dismisses the bar.
        if (mSnackBar == null) {
            mSnackBar = Snackbar.make(mCoordinatorLayout, message, duration)
                    .setActionTextColor(ContextCompat.getColor(activity, R.color.dismiss_blue))
                    .setAction(R.string.snakbar_dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
        } else {
            if (!TextUtils.isEmpty(message)) {
                mSnackBar.setText(message);
                mSnackBar.setDuration(duration);
            }
        }
        mSnackBar.show();
    }

    /**
     * Show snackBar with entered message ResId and duration
     */
    private void showSnackBar(int msgId, int duration) {
        showSnackBar(getString(msgId), duration);
    }

    /**
     * Show snackBar with entered message ResId and default duration value = 0
     */
    private void showSnackBar(int msgId) {
        showSnackBar(getString(msgId), Snackbar.LENGTH_LONG);
    }

    /**
     * Show snackBar with entered message with default duration;
     */
    private void showSnackBar(String msg) {
        showSnackBar(msg, Snackbar.LENGTH_LONG);
    }

    /**
     * Hide snackBar by direct calling .dismiss();
     */
    private void hideSnackBar() {
        // The reference is dropped only when the bar was showing, so the next show builds a new
        // one; a bar that has already timed out is reused instead.
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
            mSnackBar = null;
        }
    }

    public PexView getPexView() {
        return pexView;
    }

    /**
     * Toggles both bars unless any animation is running. Bars count as visible when the top bar's
     * translation is 0. Hiding slides each bar off by its own height and fades it out. A tooltip
     * resting at 0 drops by the bottom bar height to follow the bar; with a 120 px bar it moves
     * from 0 to 120. Showing reverses this: exactly 120 goes back to 0, and any other offset, such
     * as a hidden tooltip, stays where it is.
     */
    private void toggleControls() {
        if (controlsAnimation.isEmpty() && messageAnimation.isEmpty()) {
            if (topBar.getTranslationY() == 0) {
                controlsAnimation.clear();
                controlsAnimation.add(
                        topBar.animate()
                                .translationY(-topBar.getMeasuredHeight())
                                .alpha(0)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                );
                controlsAnimation.add(
                        bottomBar.animate()
                                .translationY(bottomBar.getMeasuredHeight())
                                .alpha(0)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                );
                final float tooltipY = tooltip.getTranslationY() == 0
                        ? bottomBar.getMeasuredHeight()
                        : tooltip.getTranslationY();
                controlsAnimation.add(
                        tooltip.animate()
                                .translationY(tooltipY)
                                .translationX(0)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                );
            } else {
                controlsAnimation.clear();
                controlsAnimation.add(
                        topBar.animate()
                                .translationY(0)
                                .alpha(1)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                );
                controlsAnimation.add(
                        bottomBar.animate()
                                .translationY(0)
                                .alpha(1)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                );
                final float tooltipY = tooltip.getTranslationY() == bottomBar.getMeasuredHeight()
                        ? 0
                        : tooltip.getTranslationY();
                controlsAnimation.add(
                        tooltip.animate()
                                .translationY(tooltipY)
                                .translationX(0)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                );
            }

            // Only the first animator carries the end action. When it finishes, the list empties
            // and both toggles are unlocked.
            controlsAnimation.getFirst().withEndAction(new Runnable() {
                @Override
                public void run() {
                    controlsAnimation.clear();
                }
            });

            for (ViewPropertyAnimator animation : controlsAnimation) {
                animation.start();
            }
        }
    }

    /**
     * Shows or hides the poor-connection tooltip. A request that matches the current state, or
     * that arrives while either animation list is busy, is dropped rather than queued. With an 80
     * px tooltip and a visible 120 px bottom bar, hiding moves it to 200 and showing moves it to
     * 0. When the bar is hidden, the targets are 80 and 120.
     */
    private void toggleMessage(boolean isNeedShow) {
        if (isShownMessage == isNeedShow || !messageAnimation.isEmpty() || !controlsAnimation.isEmpty()) {
            return;
        }

        // The starting offset decides the pointer: starting from 0, the showing position, hides
        // the pointer as the animation begins, and starting from any other offset shows it when
        // the animation ends.
        final float startTooltipY = tooltip.getTranslationY();

        if (!isNeedShow) {
            messageAnimation.clear();
            float tooltipY = tooltip.getMeasuredHeight();
            tooltipY = tooltipY + (bottomBar.getTranslationY() == 0 ? bottomBar.getMeasuredHeight() : 0);
            messageAnimation.add(
                    tooltip.animate()
                            .translationY(tooltipY)
                            .alpha(0)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
            );
        } else {
            messageAnimation.clear();
            float tooltipY = bottomBar.getTranslationY() == 0 ? 0 : bottomBar.getMeasuredHeight();
            messageAnimation.add(
                    tooltip.animate()
                            .translationY(tooltipY)
                            .alpha(1)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
            );
        }


        messageAnimation.getFirst().withEndAction(new Runnable() {
            @Override
            public void run() {
                if (startTooltipY != 0)
                    tooltipPointer.setVisibility(View.VISIBLE);
                messageAnimation.clear();
            }
        });

        messageAnimation.getFirst().withStartAction(new Runnable() {
            @Override
            public void run() {
                if (startTooltipY == 0)
                    tooltipPointer.setVisibility(View.GONE);
            }
        });

        for (ViewPropertyAnimator animation : messageAnimation) {
            animation.start();
        }

        // The state is recorded when the animation starts, not when it ends.
        isShownMessage = isNeedShow;
    }

    public void onEventMainThread(EndCallEvent event) {
        if (!finished) {
            finishCall();
        }
    }

    /**
     * Acts only after a permission grant has set wasError, and only while the page still exists;
     * it also removes the permission notification.
     */
    public void reconnect() {
        if (wasError && pexView != null) {
            pexView.evaluateFunction("reconnect");
            navigator.removeNotification();
            wasError = false;
        }
    }

    /**
     * Registers the page event handlers before load() so that no early event is missed, then
     * starts the connectivity thread if none is running. The host is split on "@". A host such as
     * "a@b" gives tokens "a" and "b": connect receives "a", and makeCall receives "b" and then
     * "a". Any other token count shows the invalid-host snackbar.
     */
    private void openSession() {

        pexView.setEvent("onSetup", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] strings) {
                Logger.d("onSetup strings = " + strings[0]);

                if (pexView != null && !TextUtils.isEmpty(strings[0])) {
                    // Clicks the page's camera-view element before connecting with the PIN, the
                    // first host token and the ICE settings.
                    pexView.loadUrl("javascript:document.getElementById('camera-view').click()");
                    String[] tokens = pexipConferenceData.getHost().split("@");
                    if (tokens.length == 2) {
                        pexView.evaluateFunction("connect",
                                pexipConferenceData.getPin(),
                                tokens[0],
                                pexipConferenceData.getIceUrls(),
                                pexipConferenceData.getIceUsername(),
                                pexipConferenceData.getIceCredential()
                        );
                    } else {
                        showSnackBar(getString(R.string.invalid_pexip_host), Snackbar.LENGTH_INDEFINITE);
                    }
                }
            }
        });

        pexView.setEvent("onReConnect", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] strings) {
                Logger.d("onReConnect strings = " + strings[0]);

                if (pexView != null && !TextUtils.isEmpty(strings[0])) {
                    // The page's first value is passed straight back to its reconnect function.
                    pexView.evaluateFunction("reconnect", strings[0]);
                }
            }
        });

        pexView.setEvent("onConnect", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] strings) {
                Logger.d("onConnect strings = " + strings[0]);
                // This is the only place that re-enables the controls, including after a camera
                // switch.
                setEnableControls(true);

                if (pexView != null && strings.length > 0) {
                    for (int i = 0; i < strings.length; i++) {
                        String participantUrl = strings[i];
                        Logger.d("participantUrl = " + participantUrl);
                        // Every non-empty participant URL is handed to setVideo, and any valid one
                        // also cancels a pending reconnect from the connectivity thread.
                        if (!TextUtils.isEmpty(participantUrl)) {
                            pexView.setVideo(participantUrl);
                            shouldReconnect = false;
                        }
                    }
                }
            }
        });

        pexView.addPageLoadedCallback(pexView.new PexCallback() {
            @Override
            public void callback(String args) {
                // Skips the call when the fragment has been destroyed or has no conference data.
                if (pexView == null || pexipConferenceData == null) {
                    return;
                }

                String myName = getString(R.string.user_default_session_name);

                if (profile != null && profile.isValid()) {
                    try {
                        // Each name part is URL-encoded, so a two-word first name appears joined
                        // by '+'. If encoding fails, the default session name is kept.
                        myName = URLEncoder.encode(profile.getFirstName(), "UTF-8") + " " + URLEncoder.encode(profile.getLastName(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.e(e);
                    }
                }

                // The patient label is appended in every case, including to the default name.
                myName += " - " + getString(R.string.patient);

                String[] tokens = pexipConferenceData.getHost().split("@");

                if (tokens.length == 2) {
                    // The fourth argument is true for audio-only calls. The two numbers are passed
                    // to the page unchanged.
                    pexView.evaluateFunction("makeCall",
                            tokens[1],
                            tokens[0],
                            myName,
                            !isVideo,
                            384,
                            1024
                    );
                } else {
                    showSnackBar(R.string.invalid_pexip_host, Snackbar.LENGTH_INDEFINITE);
                }
            }
        });


        pexView.setEvent("onDisconnect", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] strings) {
                Logger.d("onDisconnect strings = " + strings[0]);
                // A disconnect from the page ends the call. The first value is also posted as a
                // sticky SendSessionMessageEvent, so a subscriber registered later still receives
                // it.
                requestVisitData();
                eventBus.postSticky(new SendSessionMessageEvent(strings[0]));
            }
        });


        pexView.setEvent("onPresentationStart", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] returnValues) {
                String retVal = "";
                if (null != returnValues && returnValues.length > 0) {
                    for (int i = 0; i < returnValues.length; i++) {
                        retVal += returnValues[i];
                    }
                }

                Logger.d("onPresentationStart; retVal=" + retVal);

                // The event values are only joined and logged; the actual effect is the black
                // background behind the presentation.
                mCoordinatorLayout.setBackgroundColor(Color.BLACK);
            }
        });

        pexView.setEvent("onPresentationStop", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] returnValues) {

                String retVal = "";
                if (null != returnValues && returnValues.length > 0) {
                    for (int i = 0; i < returnValues.length; i++) {
                        retVal += returnValues[i];
                    }
                }

                Logger.d("onPresentationStop; retVal=" + retVal);

                // Tells the page to stop presenting; the joined values are only logged.
                pexView.loadUrl("javascript:stopPresentation();");
                System.gc();
            }
        });

        pexView.setEvent("onPresentationFrame", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] returnValues) {
                String retVal = "";
                if (null != returnValues && returnValues.length > 0) {
                    for (int i = 0; i < returnValues.length; i++) {
                        retVal += returnValues[i];
                    }
                }

                Logger.d("onPresentationFrame; retVal=" + retVal);

                // Each presentation frame asks the page to refresh its token; the reply arrives as
                // onRefreshToken, which only logs it.
                pexView.evaluateFunction("refreshToken");
            }
        });

        pexView.setEvent("onPresentationDS", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] returnValues) {
                String retVal = "";
                if (null != returnValues && returnValues.length > 0) {
                    for (int i = 0; i < returnValues.length; i++) {
                        retVal += returnValues[i];
                    }
                }

                Logger.d("onPresentationDS; retVal=" + retVal);

                // The joined payload is Base64-encoded with the default flags and passed to
                // startPresentation inside a double-quoted string argument. An empty payload skips
                // the call.
                if (!TextUtils.isEmpty(retVal)) {
                    String encodedVal = android.util.Base64.encodeToString(retVal.getBytes(), Base64.DEFAULT);
                    Logger.d("onPresentationDS; retVal(Base64)=" + encodedVal);
                    pexView.loadUrl("javascript:startPresentation(\"" + encodedVal + "\");");
                }

            }
        });

        pexView.setEvent("onRefreshToken", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] returnValues) {
                String retVal = "";
                if (null != returnValues && returnValues.length > 0) {
                    for (int i = 0; i < returnValues.length; i++) {
                        retVal += returnValues[i];
                    }
                }

                Logger.d("onRefreshToken; retVal=" + retVal);

            }
        });


        pexView.setEvent("onError", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] strings) {
                Logger.d("onError strings = " + strings[0]);
            }
        });

        pexView.setEvent("onClickOutside", pexView.new PexEvent() {
            @Override
            public void onEvent(String[] strings) {
                Logger.d("onClickOutside");
                // Taps caught by the page toggle the bars just like a tap on the container.
                toggleControls();
            }
        });


        pexView.load();

        // Re-armed here because onDestroy or an earlier stop may have cleared it.
        checkInetConn = true;

        // At most one probe thread is started; the field is cleared when the thread exits.
        if (checkInternetConnectionThread == null) {
            Logger.d("CHECK INTERNET CONNECTION THREAD IS NULL AND WILL BE STARTED!");
            initCheckInetThread().start();
        }
    }

    /**
     * Audio mode also hides the tooltip. For non-link calls the mode is saved as the default for
     * the next session. The switch button follows isVideo, but onViewCreated disables all controls
     * right after this call until onConnect.
     */
    public void setCameraEnabled() {
        if (isVideo) {
            cameraOffButton.setImageResource(R.drawable.ic_tokbox_video);
        } else {
            toggleMessage(false);
            cameraOffButton.setImageResource(R.drawable.icon_no_video);
        }

        if (!isFromLink) {
            preferences.setSessionMode(!isVideo ? Preferences.SESSION_MODE_AUDIO : Preferences.SESSION_MODE_VIDEO);
        }

        cameraButton.setEnabled(isVideo);
    }

    /**
     * Video without camera permission requests microphone, audio settings and camera together.
     * Otherwise a missing microphone or audio-settings permission requests those two. Only when
     * nothing is missing does the session open here; in the other cases onRequestPermissionsResult
     * opens it.
     */
    public void requestPermissionsIfNeeded() {
        if (isVideo && !isCameraPermissionGranted()) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA}, VIDEO_CALL_PERMISSIONS_REQUEST_CODE);
        } else if (!isMicrophonePermissionGranted()) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, AUDIO_CALL_PERMISSIONS_REQUEST_CODE);
        } else {
            openSession();
        }
    }

    /**
     * Requests without checking first; the click handler calls it only after
     * isCameraPermissionGranted returns false.
     */
    public void requestCameraPermissionsIfNeeded() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST_CODE);
    }

    public void requestMicrophonePermissionsIfNeeded() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, MICROPHONE_PERMISSIONS_REQUEST_CODE);
    }

    public boolean isCameraPermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The microphone counts as available only when both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS are
     * granted.
     */
    public boolean isMicrophonePermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Result indexes follow the request arrays, so index 2 is CAMERA for the video request. If
        // the request was interrupted, Android returns empty results, the length check fails and
        // the session is not opened.
        if (requestCode == VIDEO_CALL_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length == 3) {
                // A denied camera downgrades the call to audio before the session opens.
                if (grantResults[2] == PackageManager.PERMISSION_DENIED) {
                    navigator.showNotification(getString(R.string.camera_permission), requestCode);
                    isVideo = false;
                    setCameraEnabled();
                }

                if (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    micButton.setImageResource(R.drawable.icon_mic_off);

                    // The microphone notice is shown only when the camera was granted, so a user
                    // who denied both sees just the camera notice.
                    if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        navigator.showNotification(getString(R.string.microphone_permission), requestCode);
                    }
                }

                // The session opens even with permissions denied; the call simply proceeds with
                // less media.
                openSession();
            }
        } else if (requestCode == AUDIO_CALL_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    micButton.setImageResource(R.drawable.icon_mic_off);
                    navigator.showNotification(getString(R.string.microphone_permission), requestCode);
                }

                openSession();
            }
        } else if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            // A late camera grant switches back to video and reconnects. A denial with no
            // rationale to show leads to a notification for that request code instead.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                wasError = true;
                isVideo = true;
                reconnect();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                navigator.showNotification(getString(R.string.camera_permission), requestCode);
            }
        } else if (requestCode == MICROPHONE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                wasError = true;
                reconnect();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                    !shouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                navigator.showNotification(getString(R.string.microphone_permission), requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The same codes can return as activity results; the permissions are then checked again
        // and the session opens or reconnects if they are now granted.
        if (requestCode == VIDEO_CALL_PERMISSIONS_REQUEST_CODE || requestCode == AUDIO_CALL_PERMISSIONS_REQUEST_CODE) {
            requestPermissionsIfNeeded();
        } else if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            if (isCameraPermissionGranted()) {
                wasError = true;
                reconnect();
            }
        } else if (requestCode == MICROPHONE_PERMISSIONS_REQUEST_CODE) {
            if (isMicrophonePermissionGranted()) {
                wasError = true;
                reconnect();
            }
        }
    }

    /**
     * Chooses the audio route in priority order. A wired headset uses communication mode with SCO
     * and speaker off. Otherwise a connected Bluetooth headset uses SCO when it is available
     * off-call. If neither applies, normal mode with the speakerphone is used.
     */
    private Runnable mSwitchAudioOutputRunnable = new Runnable() {
        public void run() {
            if (activity != null) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

                Logger.d("mSwitchAudioOutputRunnable: isWiredHeadsetOn = %s", isWiredHeadsetOn);

                if (isWiredHeadsetOn) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    boolean isBluetoothHeadset = isBluetoothHeadsetConnected();

                    Logger.d("mSwitchAudioOutputRunnable: isBluetoothConnected = %s, isBluetoothHeadset = %s", isBluetoothConnected, isBluetoothHeadset);

                    // All three conditions are required: an ACL connection seen by the receiver,
                    // the headset profile reported connected, and off-call SCO support.
                    if (isBluetoothConnected && isBluetoothHeadset && audioManager.isBluetoothScoAvailableOffCall()) {
                        Logger.d("mSwitchAudioOutputRunnable: isBluetoothScoOn = %s, isBluetoothScoAvailableOffCall = %s",
                                audioManager.isBluetoothScoOn(),
                                audioManager.isBluetoothScoAvailableOffCall()
                        );
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                    } else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        audioManager.setSpeakerphoneOn(true);
                    }
                }
            }
        }
    };

    /**
     * Returns false when the device has no adapter or Bluetooth is off.
     */
    public boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED);
    }

    private BroadcastReceiver bluetoothConnectionListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger.e("bluetoothConnectionListener intent = %s", intent);
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // nothing to do for discovered devices
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                isBluetoothConnected = true;
                // A new connection re-routes audio after a 1000 ms delay, while a disconnection
                // re-routes at once.
                uiHandler.postDelayed(mSwitchAudioOutputRunnable, 1000);
                Logger.d("bluetoothConnectionListener: Device is now connected");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.d("bluetoothConnectionListener: Done searching");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Logger.d("bluetoothConnectionListener: Device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Logger.d("bluetoothConnectionListener: Device is now disconnected");
                isBluetoothConnected = false;
                uiHandler.post(mSwitchAudioOutputRunnable);
            }
        }
    };
    private BroadcastReceiver headsetConnectionListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger.e("headsetConnectionListener intent = %s", intent);
            // A state of 1 means plugged in; a missing extra defaults to -1 and counts as
            // unplugged, like 0.
            int state = intent.getIntExtra("state", -1);
            if (state != 1) {
                isWiredHeadsetOn = false;
                uiHandler.post(mSwitchAudioOutputRunnable);
                Logger.d("headsetConnectionListener Headset is unplugged");
            } else {
                isWiredHeadsetOn = true;
                uiHandler.post(mSwitchAudioOutputRunnable);
                Logger.d("headsetConnectionListener Headset is plugged");
            }
        }
    };

    /**
     * Reapplies the primary colour to the whole inflated view tree.
     */
    @Override
    public void updateViewColors() {
        super.updateViewColors();

        ViewUtils.setPrimaryColor(rootView);
    }
}
