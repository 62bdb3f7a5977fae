/*
 * Runs a one-to-one OpenTok audio or video call inside a fragment. Credentials come either from a
 * SessionInfo handed in for link calls or from the stored Tokbox record. Microphone and camera
 * permissions are settled before the Session connects. Once connected, a local Publisher is
 * published, and the first remote stream becomes the Subscriber; their views are attached to or
 * removed from two containers according to isVideo and the camera permission. Ending the call
 * either finishes at once for link calls or closes the session and fetches visit data first.
 * Event-bus events show a poor-bandwidth tooltip, end the call or offer a new incoming session,
 * and reconnect() rebuilds the session whenever wasError is set.
 */
package com.torsalia.urbani.gui.fragment.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.EndCallEvent;
import com.torsalia.urbani.bus.GetNewSessionEvent;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.conference.SessionInfo;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Permissions;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewDragListener;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.json.HeartbeatSession;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The fragment is its own session, archive and stream-properties listener and the click handler
 * for every control button. Permission results come back through onRequestPermissionsResult, keyed
 * by one of the four request codes below.
 */
public final class TokboxFragment extends BaseFragment implements Session.SessionListener, Session.ArchiveListener, Session.StreamPropertiesListener, View.OnClickListener, FragmentCompat.OnRequestPermissionsResultCallback {

    public static final String SESSION_INFO_EXTRAS = "SESSION_INFO_EXTRAS";

    /**
     * These codes route both permission results and activity results. The video and audio codes
     * belong to starting the call, and their results open the session. The camera and microphone
     * codes belong to a later grant, and their results reconnect the session.
     */
    private static final int VIDEO_CALL_PERMISSIONS_REQUEST_CODE = 3001;
    private static final int AUDIO_CALL_PERMISSIONS_REQUEST_CODE = 3002;
    private static final int MICROPHONE_PERMISSIONS_REQUEST_CODE = 3003;
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 3004;

    private RelativeLayout pubContainer;
    private View audioCallContainer;
    private RelativeLayout subContainer;
    private View progressBar;
    private ImageButton soundButton;
    private ImageButton micButton;
    private ImageButton selfViewButton;
    private ImageButton cameraOffButton;
    private ImageButton cameraButton;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private View endCallButton;
    private View tooltip;
    private ImageButton closeTooltipUp;
    private View tooltipPointer;

    /**
     * Animators currently running for the control bars. While this list or messageAnimation is
     * non-empty, both toggleControls and toggleMessage refuse to start, and the list is emptied by
     * the end action of its first animator.
     */
    private LinkedList<ViewPropertyAnimator> controlsAnimation = new LinkedList<>();
    private LinkedList<ViewPropertyAnimator> messageAnimation = new LinkedList<>();

    /**
     * Whether the bandwidth tooltip was last asked to be shown. toggleMessage does nothing when
     * asked for the state already recorded here.
     */
    private boolean isShownMessage;
    private Session session;
    private Publisher publisher;
    private Subscriber subscriber;
    private String apiKey;
    private String sessionId;
    private String token;
    private String hostName;
    private String firstName;
    private String partnerLinkFromLink;
    /**
     * Holds the return value of navigator.getVisit. While it is true, further end-call requests
     * from the button, back press or a dropped stream are ignored.
     */
    private boolean isRequesting;
    /**
     * Set true in onCreateView. attachPublisherView reads it to decide whether the local preview
     * surface is shown or hidden.
     */
    private boolean isSelfViewEnabled;

    /**
     * reconnect() rebuilds the session only while this is true. It is set by showError, by a late
     * camera or microphone grant and by an accepted new session, and reconnect clears it again.
     */
    private boolean wasError;
    /**
     * Lets the first onResume skip session.onResume, because that session is opened elsewhere and
     * was never paused. Later resumes pair with the session.onPause in onPause.
     */
    private boolean resumeHasRun;
    /**
     * True only after initSessionInfo. It makes onCreate skip init(), keeps isVideo at true
     * instead of the saved mode, stops setCameraEnabled from saving the mode, and makes ending the
     * call finish at once without a visit request.
     */
    private boolean isFromLink;
    /**
     * Set after the user ignores an incoming session, so that later GetNewSessionEvents do not
     * show the dialog again until showError clears the flag.
     */
    private boolean wasIgnoredNewSession;
    private boolean isVideo;
    private Profile profile;
    /**
     * Holds at most one incoming-session dialog at a time. showError dismisses it and resets it to
     * null, so the next event builds a fresh one.
     */
    private CustomDialog.Builder builderCustomDialog;
    /**
     * Set by finishCall so that an EndCallEvent arriving afterwards does not finish the activity a
     * second time.
     */
    private boolean finished;
    /**
     * True between the subscriber's onConnected and onDisconnected. detachSubscriber shows the
     * audio-only panel only while this is true.
     */
    private boolean isSubscriberConnected;

    /**
     * Fills the credentials for a call opened from a link and must run before onCreate, since
     * onCreate skips init() only when isFromLink is already true. A null sessionInfo leaves every
     * credential empty. If profile has not yet been read, because onCreate has not run, firstName
     * falls back to the default session name.
     */
    public void initSessionInfo(Context context, SessionInfo sessionInfo) {
        firstName = profile != null && !TextUtils.isEmpty(profile.getFirstName())
                ? profile.getFirstName() : context.getString(R.string.user_default_session_name);
        sessionId = sessionInfo != null ? sessionInfo.getSessionId() : "";
        token = sessionInfo != null ? sessionInfo.getTokboxToken() : "";
        hostName = sessionInfo != null ? sessionInfo.getCaller() : "";
        partnerLinkFromLink = sessionInfo != null ? sessionInfo.getUrl() : "";
        apiKey = sessionInfo != null ? sessionInfo.getApiKey() : "";
        // Link calls always start in video mode, and onViewCreated does not overwrite this from
        // preferences because isFromLink is true.
        isFromLink = true;
        isVideo = true;
    }

    /**
     * Shows the remote video full-size in subContainer and does nothing without a subscriber.
     * detachSubscriber runs first to empty the container, so the same view is never added twice.
     * detachSubscriber also shows the progress bar and turns off video subscription, and the steps
     * below reverse both.
     */
    private void attachSubscriberView() {
        if (subscriber != null) {
            detachSubscriber();

            View subscriberView = subscriber.getView();
            // The remote view is made non-clickable so that taps reach subContainer's own click
            // listener, which toggles the control bars.
            subscriberView.setClickable(false);
            subContainer.addView(subscriberView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
            audioCallContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            subscriber.setSubscribeToVideo(true);
        }
    }

    /**
     * Builds the local preview in pubContainer, after detachPublisher has emptied and hidden it.
     * Video is published only with camera permission and audio only with microphone permission,
     * and the icons follow those grants. The camera icon and the self-view button additionally
     * require isVideo, whereas setPublishVideo checks only the permission.
     */
    private void attachPublisherView() {
        if (publisher != null) {
            detachPublisher();

            SurfaceView view = (SurfaceView) publisher.getView();
            pubContainer.addView(view, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            pubContainer.setDrawingCacheEnabled(false);
            Logger.d("OPENTOK attachPublisherView isVideo = " + isVideo);
            publisher.setPublishVideo(Permissions.isCameraPermissionGranted(activity));
            cameraOffButton.setImageResource(isVideo && Permissions.isCameraPermissionGranted(activity) ? R.drawable.ic_tokbox_video : R.drawable.icon_no_video);
            publisher.setPublishAudio(Permissions.isMicrophonePermissionGranted(activity));
            micButton.setImageResource(Permissions.isMicrophonePermissionGranted(activity) ? R.drawable.icon_mic_on : R.drawable.icon_mic_off);
            selfViewButton.setEnabled(isVideo && Permissions.isCameraPermissionGranted(activity));
            publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

            // With self view disabled, only the surface is hidden, and pubContainer stays GONE as
            // detachPublisher left it.
            if (isSelfViewEnabled) {
                pubContainer.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties subContainer and stops receiving remote video, but keeps the subscriber and its
     * audio. In video mode the progress bar signals waiting for video. In audio mode the audio
     * panel appears once the remote side is connected. In audio mode before connection, the
     * visibilities are left as they were.
     */
    private void detachSubscriber() {
        subContainer.removeAllViews();

        if (isVideo) {
            audioCallContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (isSubscriberConnected) {
            audioCallContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        if (subscriber != null) {
            subscriber.setSubscribeToVideo(false);
        }
    }

    /**
     * Stops sending video and hides the preview. Audio publishing and the publisher object itself
     * are left untouched.
     */
    private void detachPublisher() {
        if (publisher != null) {
            publisher.setPublishVideo(false);
        }

        pubContainer.removeAllViews();
        pubContainer.setVisibility(View.GONE);
    }

    /**
     * Releases the subscriber and nulls it, so the next onStreamReceived builds a new one instead
     * of ignoring the stream.
     */
    private void destroySubscriber() {
        if (subscriber != null) {
            subscriber.destroy();
            subscriber = null;
        }
    }

    /**
     * Releases the publisher and nulls it, so the next onConnected creates and publishes a fresh
     * one.
     */
    private void destroyPublisher() {
        if (publisher != null) {
            publisher.destroy();
            publisher = null;
        }
    }

    /**
     * Creates and connects a session only when none exists, so repeated calls are harmless. The
     * connection is asynchronous: success arrives in onConnected, and failure arrives in onError,
     * which leads to showError. The progress bar stays visible until attachSubscriberView hides
     * it.
     */
    private void openSession() {
        if (session == null) {
            progressBar.setVisibility(View.VISIBLE);
            session = new Session(getActivity(), apiKey, sessionId);
            session.setSessionListener(this);
            session.setArchiveListener(this);
            session.setStreamPropertiesListener(this);
            session.setConnectionListener(new Session.ConnectionListener() {
                @Override
                public void onConnectionCreated(Session session, Connection connection) {
                    Logger.d("onConnectionCreated %s %s", session.getSessionId(), connection.getConnectionId());
                }

                @Override
                public void onConnectionDestroyed(Session session, Connection connection) {
                    Logger.d("onConnectionDestroyed %s %s", session.getSessionId(), connection.getConnectionId());
                }
            });
            session.setSignalListener(new Session.SignalListener() {
                @Override
                public void onSignalReceived(Session session, String type, String data, Connection connection) {
                    Logger.d("Session %s, %s, %s", session, type, data);
                }
            });
            session.connect(token);
        }
    }

    /**
     * The CLOSE_INCOMING_CALL broadcast is sent even when no session exists. All three listeners
     * are cleared before disconnect, so this fragment no longer receives the old session's
     * callbacks. For that reason the publisher and subscriber are destroyed here directly rather
     * than in onDisconnected.
     */
    private void closeSession() {
        Intent intent = new Intent("CLOSE_INCOMING_CALL");
        activity.sendBroadcast(intent);

        if (session != null) {
            // The session is paused only while the fragment is visible, before it is disconnected.
            if (isVisible()) {
                session.onPause();
            }
            session.setSessionListener(null);
            session.setArchiveListener(null);
            session.setStreamPropertiesListener(null);
            session.disconnect();
            session = null;

            destroyPublisher();
            destroySubscriber();
        }
    }

    /**
     * Reads the stored Tokbox record. A missing record leaves the credentials empty.
     */
    private void init() {
        // Also called by reconnect(), so a record saved later, such as from an accepted new
        // session, replaces the current credentials. This happens for link calls as well,
        // overriding what initSessionInfo set.
        Tokbox tokbox = realmHelper.getTokbox();
        this.firstName = profile != null && !TextUtils.isEmpty(profile.getFirstName())
                ? profile.getFirstName() : getString(com.torsalia.urbani.R.string.user_default_session_name);
        apiKey = tokbox != null ? tokbox.getApiKey() : "";
        sessionId = tokbox != null ? tokbox.getSessionId() : "";
        token = tokbox != null ? tokbox.getToken() : "";
        hostName = tokbox != null ? tokbox.getHostName() : "";
        partnerLinkFromLink = tokbox != null ? tokbox.getUrl() : "";
        Logger.d("SAM apiKey=%s\nsessionId=%s\nhostName=%s",
                apiKey, sessionId, hostName);
    }

    @Override
    public void onDestroyView() {
        // Undoes the webApi subscription made in onCreateView and unregisters from the event bus,
        // so the onEventMainThread handlers stop touching views that no longer exist.
        webApi.unsubscribe(this);
        eventBus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume only records that it happened. Every later resume calls
        // session.onResume to balance the session.onPause in onPause.
        if (!resumeHasRun) {
            resumeHasRun = true;
        } else {
            if (session != null) {
                session.onResume();
            }
        }

        // The sticky bandwidth event is replayed on every resume, so the tooltip matches the
        // latest measurement even if the event was posted while the fragment was paused.
        EventBus eventBus = Application.getEventBus();
        BandwidthMeasuredEvent bandwidthMeasuredEvent = eventBus.getStickyEvent(BandwidthMeasuredEvent.class);
        if (bandwidthMeasuredEvent != null) {
            onEventMainThread(bandwidthMeasuredEvent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (session != null) {
            session.onPause();
        }
    }

    /**
     * The profile is read first, so init() names the publisher after the patient.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profile = realmHelper.getProfile();
        // Link calls already received their credentials from initSessionInfo, so reading the
        // stored record here would overwrite them.
        if (!isFromLink) {
            init();
        }
        finished = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing also sends the CLOSE_INCOMING_CALL broadcast. When the session is already gone,
        // nothing else happens.
        closeSession();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Paired with webApi.unsubscribe in onDestroyView.
        webApi.subscribe(this);

        View rootView = inflater.inflate(R.layout.fragment_tokbox, container, false);

        pubContainer = ViewUtils.find(rootView, R.id.tokbox_publisher);
        tooltip = ViewUtils.find(rootView, R.id.tooltip);
        closeTooltipUp = ViewUtils.find(rootView, R.id.btn_close_tooltip_up);
        tooltipPointer = ViewUtils.find(rootView, R.id.tooltip_pointer_down);
        audioCallContainer = ViewUtils.find(rootView, R.id.audioCallContainer);
        subContainer = ViewUtils.find(rootView, R.id.tokbox_subscriber);
        progressBar = ViewUtils.find(rootView, R.id.tokbox_progressbar);
        TextView hostNameView = ViewUtils.find(rootView, R.id.tokbox_name_title);
        TextView tokbox_name = ViewUtils.find(rootView, R.id.tokbox_name);
        soundButton = ViewUtils.find(rootView, R.id.tokbox_sound);
        micButton = ViewUtils.find(rootView, R.id.tokbox_mic);
        selfViewButton = ViewUtils.find(rootView, R.id.tokbox_selfview_off);
        cameraOffButton = ViewUtils.find(rootView, R.id.tokbox_camera_off);
        cameraButton = ViewUtils.find(rootView, R.id.tokbox_camera);
        topBar = ViewUtils.find(rootView, R.id.tokbox_top_bar);
        bottomBar = ViewUtils.find(rootView, R.id.tokbox_bottom_bar);
        endCallButton = ViewUtils.find(rootView, R.id.tokbox_end_call);

        hostNameView.setText(hostName);
        tokbox_name.setText(hostName);
        soundButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        selfViewButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        cameraOffButton.setOnClickListener(this);
        subContainer.setOnClickListener(this);
        closeTooltipUp.setOnClickListener(this);
        endCallButton.setOnClickListener(this);
        // Both posted runnables set the tooltip's translationY, one adding the top bar's measured
        // height and the other the bottom bar's. They run after layout, when measured heights are
        // nonzero, and whichever runs last decides the tooltip's starting offset below its
        // laid-out position.
        tooltip.post(new Runnable() {
            @Override
            public void run() {
                tooltip.setTranslationY(tooltip.getMeasuredHeight() + topBar.getMeasuredHeight());
            }
        });
        bottomBar.post(new Runnable() {
            @Override
            public void run() {
                tooltip.setTranslationY(tooltip.getMeasuredHeight() + bottomBar.getMeasuredHeight());
            }
        });
        // The preview is draggable. toggleControls and toggleMessage later reset its translationX
        // to 0, so a horizontal drag is undone by the next animation.
        pubContainer.setOnTouchListener(new ViewDragListener(rootView));

        // With a live session and publisher, onConnected creates nothing new and only re-sends the
        // CLOSE_INCOMING_CALL broadcast.
        if (session != null && publisher != null) {
            onConnected(session);
        }
        // Set after the views are wired, but before onViewCreated calls setCameraEnabled, so the
        // first attachPublisherView shows the preview.
        isSelfViewEnabled = true;

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View topBar = ViewUtils.find(view, R.id.tokbox_top_bar);
        // On KitKat and later, the top bar's height and top padding both grow by the status bar
        // height. Its content area therefore keeps its original size and sits below the status
        // bar.
        if (topBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
            layoutParams.height += getStatusBarHeight();
            topBar.setLayoutParams(layoutParams);
            topBar.setPadding(topBar.getPaddingLeft(), topBar.getPaddingTop() + getStatusBarHeight(), topBar.getPaddingRight(), topBar.getPaddingBottom());
        }

        if (!isFromLink) {
            // Calls that are not from a link start in whichever mode was saved last by
            // setCameraEnabled.
            isVideo = preferences.getSessionMode() == Preferences.SESSION_MODE_VIDEO;
        }
        // The permission check comes first and may open the session. setCameraEnabled then runs
        // even with no publisher or subscriber yet, because the attach and detach methods check
        // for null.
        requestPermissionsIfNeeded();
        setCameraEnabled();
        Logger.d("OPENTOK onViewCreated isVideo = " + isVideo);
    }

    /**
     * Decides how the call starts. In video mode without camera permission, all three permissions
     * are requested. Without microphone permission, only the two audio permissions are requested.
     * Otherwise the session opens at once. For example, a video call with the camera granted but
     * the microphone denied takes the second branch.
     */
    public void requestPermissionsIfNeeded() {
        if (isVideo && !Permissions.isCameraPermissionGranted(activity)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA}, VIDEO_CALL_PERMISSIONS_REQUEST_CODE);
        } else if (!Permissions.isMicrophonePermissionGranted(activity)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, AUDIO_CALL_PERMISSIONS_REQUEST_CODE);
        } else {
            openSession();
        }
    }

    /**
     * Requests the camera permission every time it is called, without checking it first. Its
     * result comes back under CAMERA_PERMISSIONS_REQUEST_CODE and reconnects the session on a
     * grant.
     */
    public void requestCameraPermissionsIfNeeded() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Requests both audio permissions every time it is called. A grant of both reconnects the
     * session through the MICROPHONE_PERMISSIONS_REQUEST_CODE branch.
     */
    public void requestMicrophonePermissionsIfNeeded() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, MICROPHONE_PERMISSIONS_REQUEST_CODE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results follow the request order: index 0 is RECORD_AUDIO, 1 is MODIFY_AUDIO_SETTINGS
        // and 2 is CAMERA. For the two call-start codes the session opens whatever was denied, but
        // only when the array has the expected length, so an empty result array opens nothing.
        if (requestCode == VIDEO_CALL_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length == 3) {
                // A denied camera drops the call to audio mode. setCameraEnabled then detaches
                // both videos and, for calls that are not from a link, saves the audio mode.
                if (grantResults[2] == PackageManager.PERMISSION_DENIED) {
                    navigator.showNotification(getString(R.string.camera_permission), requestCode);
                    isVideo = false;
                    setCameraEnabled();
                }

                if (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    micButton.setImageResource(R.drawable.icon_mic_off);

                    // The microphone notice appears only when the camera was granted. When both
                    // are denied, only the camera notice is shown.
                    if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        navigator.showNotification(getString(R.string.microphone_permission), requestCode);
                    }
                }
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
            // A late camera grant switches to video and sets wasError so that reconnect() really
            // rebuilds the session, letting a new publisher start with video. A refusal shows the
            // notice only when the system no longer offers a rationale.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                wasError = true;
                isVideo = true;
                reconnect();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                navigator.showNotification(getString(R.string.camera_permission), requestCode);
            }
        } else if (requestCode == MICROPHONE_PERMISSIONS_REQUEST_CODE) {
            // Both audio permissions must be granted before the session is rebuilt. The notice
            // appears when either permission has no rationale left to show.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                wasError = true;
                reconnect();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                    || !shouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                navigator.showNotification(getString(R.string.microphone_permission), requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reuses the permission request codes. The call-start codes rerun the whole permission
        // check, and the camera and microphone codes reconnect only if that permission is now
        // granted.
        if (requestCode == VIDEO_CALL_PERMISSIONS_REQUEST_CODE || requestCode == AUDIO_CALL_PERMISSIONS_REQUEST_CODE) {
            requestPermissionsIfNeeded();
        } else if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            if (Permissions.isCameraPermissionGranted(activity)) {
                wasError = true;
                reconnect();
            }
        } else if (requestCode == MICROPHONE_PERMISSIONS_REQUEST_CODE) {
            if (Permissions.isMicrophonePermissionGranted(activity)) {
                wasError = true;
                reconnect();
            }
        }
    }

    @Override
    public void onConnected(Session session) {
        // A publisher is created once per session, because destroyPublisher nulls it when the
        // session goes away. It is named with firstName, its view is attached or hidden according
        // to isVideo, and it is published last.
        if (publisher == null) {
            publisher = new Publisher(getActivity(), firstName) {
                @Override
                protected void onError(OpentokError error) {
                    super.onError(error);
                    // Publisher errors go through the same showError path as session and
                    // subscriber errors.
                    showError(error);
                }

                @Override
                protected void onCameraChanged(int newCameraId) {
                    Logger.d("onCameraChanged %s", newCameraId);
                    super.onCameraChanged(newCameraId);
                    // Any camera id other than 0 shows the front-camera icon, and id 0 shows the
                    // back-camera icon. For example, swapping to camera 1 gives icon_cam_front.
                    cameraButton.setImageResource(newCameraId != 0 ? R.drawable.icon_cam_front : R.drawable.icon_cam_back);
                    if (subscriber != null) {
                        Logger.d("subscriber.getPreferredFrameRate() = " + subscriber.getPreferredFrameRate());
                        Logger.d("subscriber.getPreferredResolution() = " + subscriber.getPreferredResolution());
                    }
                }
            };
            if (isVideo) {
                attachPublisherView();
            } else {
                detachPublisher();
            }

            session.publish(publisher);
        }
        // Sent on every connect, including the call from onCreateView when views are rebuilt over
        // a live session.
        Intent intent = new Intent("CLOSE_INCOMING_CALL");
        activity.sendBroadcast(intent);
    }

    @Override
    public void onDisconnected(Session session) {
        // Full teardown on disconnect: both views come off screen and both objects are released,
        // so the next connect builds them again.
        Intent intent = new Intent("CLOSE_INCOMING_CALL");
        activity.sendBroadcast(intent);
        detachPublisher();
        detachSubscriber();
        destroyPublisher();
        destroySubscriber();
    }

    @Override
    public boolean onBackPressed() {
        // Back press ends the call the same way the end-call button does.
        requestVisitData();
        return false;
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Only the first stream is subscribed. Later streams are ignored while a subscriber
        // exists, until onStreamDropped clears it for its own stream.
        if (subscriber == null) {
            subscriber = new Subscriber(getActivity(), stream);
            subscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
                @Override
                public void onConnected(SubscriberKit subscriberKit) {
                    Logger.d("onConnected");
                    isSubscriberConnected = true;
                    // Once connected, video mode attaches the remote view. In audio mode
                    // detachSubscriber shows the audio panel, since isSubscriberConnected is now
                    // true.
                    if (isVideo) {
                        attachSubscriberView();
                    } else {
                        detachSubscriber();
                    }
                }

                @Override
                public void onDisconnected(SubscriberKit subscriberKit) {
                    Logger.d("onDisconnected");
                    // A remote disconnect shows the progress bar and hides the audio panel in both
                    // modes.
                    isSubscriberConnected = false;
                    audioCallContainer.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                    showError(opentokError);
                }
            });
            subscriber.setVideoListener(new SubscriberKit.VideoListener() {
                @Override
                public void onVideoDataReceived(SubscriberKit subscriberKit) {
                    Logger.d("onVideoDataReceived");
                }

                @Override
                public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
                    Logger.d("onVideoDisabled %s", s);
                }

                @Override
                public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
                    Logger.d("onVideoEnabled %s", s);
                }

                @Override
                public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                    Logger.d("onVideoDisableWarning");
                }

                @Override
                public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                    Logger.d("onVideoDisableWarningLifted");
                }
            });
            // The initial video subscription follows the current mode, so an audio call does not
            // receive remote video.
            subscriber.setSubscribeToVideo(isVideo);

            session.subscribe(subscriber);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Logger.d("onStreamDropped %s %s", session.getSessionId(), stream.getStreamId());
        // The subscriber is cleared only when the dropped stream is its own.
        if (subscriber != null && subscriber.getStream().getStreamId().equals(stream.getStreamId())) {
            detachSubscriber();
            subscriber = null;
        }
        // Any dropped stream, matching or not, ends the call through requestVisitData.
        requestVisitData();
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        showError(opentokError);
    }

    @Override
    public void onArchiveStarted(Session session, String s, String s1) {
        Logger.d("onArchiveStarted %s %s %s", session.getSessionId(), s, s1);
    }

    @Override
    public void onArchiveStopped(Session session, String s) {
        Logger.d("onArchiveStopped %s %s", session.getSessionId(), s);
    }

    @Override
    public void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio) {
        Logger.d("onStreamHasAudioChanged %s %s %s", session.getSessionId(), stream.getStreamId(), hasAudio);
        String streamId = stream.getStreamId();
        // Only the local publisher's own stream updates the microphone icon. This is how the icon
        // follows the tokbox_mic button, which only flips publishAudio.
        if (publisher != null) {
            Stream publisherStream = publisher.getStream();
            if (publisherStream != null) {
                String pubStreamId = publisherStream.getStreamId();
                if (pubStreamId != null && pubStreamId.equals(streamId)) {
                    micButton.setImageResource(hasAudio ? R.drawable.icon_mic_on : R.drawable.icon_mic_off);
                }
            }
        }
    }

    @Override
    public void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo) {
        Logger.d("onStreamHasVideoChanged %s %s %s", session.getSessionId(), stream.getStreamId(), hasVideo);
    }

    @Override
    public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {
        Logger.d("onStreamVideoDimensionsChanged %s %s %s %s", session.getSessionId(), stream.getStreamId(), width, height);
    }

    @Override
    public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType type) {
        Logger.d("onStreamVideoTypeChanged %s %s %s", session.getSessionId(), stream.getStreamId(), type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tokbox_selfview_off:
                // Self view needs a publisher and camera permission. Whether the preview is
                // currently shown is read from the container's visibility, and isSelfViewEnabled
                // is updated to match for later attachPublisherView calls.
                if (publisher != null) {
                    if (Permissions.isCameraPermissionGranted(activity)) {
                        SurfaceView surfaceView = (SurfaceView) publisher.getView();
                        if (pubContainer.getVisibility() == View.GONE) {
                            pubContainer.setVisibility(View.VISIBLE);
                            surfaceView.setVisibility(View.VISIBLE);
                            selfViewButton.setImageResource(R.drawable.icon_sv_on);
                            isSelfViewEnabled = true;
                        } else {
                            selfViewButton.setImageResource(R.drawable.icon_sv_off);
                            surfaceView.setVisibility(View.GONE);
                            pubContainer.setVisibility(View.GONE);
                            isSelfViewEnabled = false;
                        }
                    } else {
                        requestCameraPermissionsIfNeeded();
                    }
                }
                break;
            case R.id.btn_close_tooltip_up:
                toggleMessage(false);
                break;
            case R.id.tokbox_subscriber:
                toggleControls();
                break;
            case R.id.tokbox_sound:
                // Mutes or unmutes the remote audio on this device only. The icon is read back
                // from the subscriber after the flip.
                if (subscriber != null) {
                    subscriber.setSubscribeToAudio(!subscriber.getSubscribeToAudio());
                    soundButton.setImageResource(subscriber.getSubscribeToAudio() ? R.drawable.icon_sound_on : R.drawable.icon_sound_off);
                }
                break;
            case R.id.tokbox_camera: {
                if (Permissions.isCameraPermissionGranted(activity)) {
                    // The camera is swapped only while publishing video. Without camera permission
                    // the permission is requested instead.
                    if (publisher != null && isVideo) {
                        publisher.swapCamera();
                    }
                } else {
                    requestCameraPermissionsIfNeeded();
                }
                break;
            }
            case R.id.tokbox_camera_off: {
                // Toggles the mode for both directions at once: remote video subscription and
                // local video publishing. setCameraEnabled then attaches or detaches the views and
                // saves the mode. At least one of publisher or subscriber must exist.
                if (publisher != null || subscriber != null) {
                    if (Permissions.isCameraPermissionGranted(activity)) {
                        isVideo = !isVideo;
                        if (subscriber != null) {
                            subscriber.setSubscribeToVideo(isVideo);
                        }

                        if (publisher != null) {
                            publisher.setPublishVideo(isVideo);
                        }
                        setCameraEnabled();
                    } else {
                        requestCameraPermissionsIfNeeded();
                    }
                }

                break;
            }
            case R.id.tokbox_mic:
                if (publisher != null) {
                    if (Permissions.isMicrophonePermissionGranted(activity)) {
                        // Only the publish flag flips here. The icon changes later through
                        // onStreamHasAudioChanged when the session reports the stream's new audio
                        // state.
                        publisher.setPublishAudio(!publisher.getPublishAudio());
                    } else {
                        requestMicrophonePermissionsIfNeeded();
                    }
                }
                break;
            case R.id.tokbox_end_call:
                requestVisitData();
                break;
        }
    }

    /**
     * Link calls end immediately. Otherwise the end button is disabled and the session closed
     * before visit data is requested, and repeated calls are ignored while a request is pending.
     */
    public void requestVisitData() {
        if (isFromLink) {
            navigator.removeNotification();
            finishCall();
        } else if (!isRequesting) {
            endCallButton.setEnabled(false);
            closeSession();
            isRequesting = navigator.getVisit(true, null, new SessionResponseHandler<VisitData>(webApi, VisitData.class) {
                @Override
                public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);

                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // With a 200 response, an empty body clears the stored visit and
                            // payment data, but only when a valid visit with an intake id exists.
                            // A body is saved as the new visit. Any response, success or not, then
                            // finishes the call on the UI thread.
                            if (statusCode == HttpURLConnection.HTTP_OK && realmHelper != null) {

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
            });

            // When getVisit reports that no request was started, no response will come, so the
            // call finishes here.
            if (!isRequesting) {
                finishCall();
            }
        }
    }

    private void finishCall() {
        activity.finish();
        // MainActivity is started in a new task after this activity finishes. Calls that are not
        // from a link also send the ignore action to CallService.
        startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (!isFromLink) {
            activity.startService(new Intent(activity, CallService.class).setAction("ignore"));
        } else {
            // Return the user to the default browser the call link was opened from
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            // Resolves which app would handle a plain http view intent and launches that package's
            // launcher intent. If no handler or launch intent is found, only MainActivity is
            // started.
            ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Intent startIntent = resolveInfo != null
                    ? activity.getPackageManager().getLaunchIntentForPackage(resolveInfo.activityInfo.packageName) : null;
            if (startIntent != null) {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                activity.startActivity(startIntent);
            }
        }
        // Read by the EndCallEvent handler to avoid a second finish.
        finished = true;
    }

    /**
     * A top bar at translationY 0 counts as shown. Example with bottom bar 160 and tooltip 120:
     * hiding while the tooltip sits at 0 moves the tooltip to 160 and the preview to 40. Hiding
     * with the tooltip off its place leaves the tooltip there and moves the preview to 160.
     */
    private void toggleControls() {
        if (controlsAnimation.isEmpty() && messageAnimation.isEmpty()) {
            if (topBar.getTranslationY() == 0) {
                controlsAnimation.clear();
                controlsAnimation.add(topBar.animate().translationY(-topBar.getMeasuredHeight()).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()));
                controlsAnimation.add(bottomBar.animate().translationY(bottomBar.getMeasuredHeight()).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()));
                float tooltipY = tooltip.getTranslationY() == 0 ? bottomBar.getMeasuredHeight() : tooltip.getTranslationY();
                controlsAnimation.add(tooltip.animate().translationY(tooltipY).translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()));
                float pubContainerY = tooltip.getTranslationY() == 0 ? bottomBar.getMeasuredHeight() - tooltip.getMeasuredHeight() : bottomBar.getMeasuredHeight();
                controlsAnimation.add(pubContainer.animate().translationY(pubContainerY).translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()));
            } else {
                controlsAnimation.clear();
                controlsAnimation.add(topBar.animate().translationY(0).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()));
                controlsAnimation.add(bottomBar.animate().translationY(0).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()));
                // Showing undoes the hide: a tooltip parked at exactly the bottom bar height
                // returns to 0 and lifts the preview to -120. Any other tooltip offset stays, and
                // the preview returns to 0.
                float tooltipY = tooltip.getTranslationY() == bottomBar.getMeasuredHeight() ? 0 : tooltip.getTranslationY();
                controlsAnimation.add(tooltip.animate().translationY(tooltipY).translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()));
                float pubContainerY = tooltip.getTranslationY() == bottomBar.getMeasuredHeight() ? -tooltip.getMeasuredHeight() : 0;
                controlsAnimation.add(pubContainer.animate().translationY(pubContainerY).translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()));
            }
            // No animator sets a duration, so all run for the default length. Clearing the list
            // when the first one ends re-enables both toggle methods.
            controlsAnimation.getFirst().withEndAction(new Runnable() {
                @Override
                public void run() {
                    controlsAnimation.clear();
                }
            });
            for (ViewPropertyAnimator animator : controlsAnimation) {
                animator.start();
            }
        }
    }

    private void toggleMessage(final boolean isNeedShow) {
        // Requests are dropped while any animation runs, and isShownMessage is then left
        // unchanged, so a later bandwidth event can retry. Hiding with bottom bar 160 and tooltip
        // 120 moves the tooltip to 280 and fades it, and the preview goes back to 0. If the bar is
        // hidden, the tooltip moves to 120 and the preview to 160.
        if (isShownMessage != isNeedShow && messageAnimation.isEmpty() && controlsAnimation.isEmpty()) {
            final float startTooltipY = tooltip.getTranslationY();
            if (!isNeedShow) {
                messageAnimation.clear();
                float tooltipY = tooltip.getMeasuredHeight() + (bottomBar.getTranslationY() == 0 ? bottomBar.getMeasuredHeight() : 0);
                messageAnimation.add(tooltip.animate().translationY(tooltipY).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()));
                float pubContainerY = bottomBar.getTranslationY() == 0 ? 0 : bottomBar.getMeasuredHeight();
                messageAnimation.add(pubContainer.animate().translationY(pubContainerY).translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()));
            } else {
                messageAnimation.clear();
                // Showing brings the tooltip to 0 above a visible bar, or to 160 when the bar is
                // hidden. The preview rises above it: -120 in the first case and 40 in the second.
                float tooltipY = bottomBar.getTranslationY() == 0 ? 0 : bottomBar.getMeasuredHeight();
                messageAnimation.add(tooltip.animate().translationY(tooltipY).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()));
                float pubContainerY = bottomBar.getTranslationY() == 0 ? -tooltip.getMeasuredHeight() : bottomBar.getMeasuredHeight() - tooltip.getMeasuredHeight();
                messageAnimation.add(pubContainer.animate().translationY(pubContainerY).translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()));
            }
            messageAnimation.getFirst().withEndAction(new Runnable() {
                @Override
                public void run() {
                    // startTooltipY is captured before the animation. A tooltip that started
                    // displaced gets its pointer shown when the animation ends, and one that
                    // started at 0 loses the pointer when the animation starts.
                    if (startTooltipY != 0) {
                        tooltipPointer.setVisibility(View.VISIBLE);
                    }
                    messageAnimation.clear();
                }
            });
            messageAnimation.getFirst().withStartAction(new Runnable() {
                @Override
                public void run() {
                    if (startTooltipY == 0) {
                        tooltipPointer.setVisibility(View.GONE);
                    }
                }
            });
            for (ViewPropertyAnimator animator : messageAnimation) {
                animator.start();
            }
            // Recorded when the animation starts, not when it ends.
            isShownMessage = isNeedShow;
        }
    }

    private void showError(OpentokError opentokError) {
        Logger.w("Error:  %s", opentokError == null
                ? "unknown" : opentokError.getMessage());

        // Marks the session for rebuilding on the next reconnect() and clears
        // wasIgnoredNewSession, so the incoming-session dialog may appear again. Any open dialog
        // is dismissed and dropped. The error is not retried here; only reconnect() rebuilds the
        // session.
        wasError = true;
        wasIgnoredNewSession = false;
        if (builderCustomDialog != null && builderCustomDialog.getCustomDialog() != null) {
            builderCustomDialog.dismiss();
        }
        builderCustomDialog = null;
        Intent intent = new Intent("CLOSE_INCOMING_CALL");
        activity.sendBroadcast(intent);

        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("session_id", sessionId);
        eventAttributes.put(getString(R.string.attribute_token), token);
        eventAttributes.put(getString(R.string.attribute_apiKey), apiKey);
        // The analytics event carries the current session id, token and API key, keyed by the
        // string resources.
        trackAnalyticsEvent(getString(R.string.event_name_tokbox), eventAttributes);

        Logger.d("showError isFromLink = " + isFromLink);
        navigator.showNotification(getString(R.string.opentok_error));

    }

    public void reconnect() {
        // Does nothing unless wasError is set. The old session is closed, the stored record is
        // reloaded through init(), and a new session is opened without repeating the permission
        // check. The notification is then removed and the flag cleared.
        if (wasError) {
            closeSession();
            init();
            openSession();

            navigator.removeNotification();
            wasError = false;
        }
    }

    public void onEventMainThread(BandwidthMeasuredEvent bandwidthMeasuredEvent) {
        Logger.d("TokboxFragment BandwidthMeasuredEvent = %s", bandwidthMeasuredEvent.state);
        // The tooltip is shown only for POOR quality during a video call. Any other state, or
        // audio mode, hides it. onResume also calls this method with the sticky event.
        if (ConnectionQuality.POOR == bandwidthMeasuredEvent.state && isVideo) {
            toggleMessage(true);
        } else {
            toggleMessage(false);
        }
    }

    public void onEventMainThread(EndCallEvent event) {
        // Ends the call at most once, whatever posted the event.
        if (!finished) {
            finishCall();
        }
    }

    public void onEventMainThread(GetNewSessionEvent newSessionEvent) {
        Logger.d("TokboxFragment GetNewSessionEvent ewSessionEvent.sessionId = " + newSessionEvent.sessionId);
        // Reacts only with a profile and a session id that differs from the current one, ignoring
        // case, with a null current id compared as nullSafe returns it. The dialog is built once
        // and shown only if it is not already showing and the user has not ignored a previous one.
        if (profile != null && !StringUtils.nullSafe(sessionId).equalsIgnoreCase(newSessionEvent.sessionId)) {
            if (builderCustomDialog == null) {
                // These locals are the profile's SSO credentials. The token declared inside each
                // response handler is a different one: the new session's token.
                final String token = profile.getSsoToken();
                final String username = profile.getUsername();
                final String password = profile.getPassword();
                final String partnerId = preferences.getPartnerId();

                builderCustomDialog = new CustomDialog.Builder(activity);
                builderCustomDialog
                        .setTitle(getString(R.string.incoming_call))
                        .setMessage(getString(R.string.invited_to_conference, StringUtils.nullSafe(newSessionEvent.hostName)))
                        .setPositiveButton(R.string.accept, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builderCustomDialog.dismiss();
                                // The heartbeat sends the field sessionId as read at click time,
                                // which is still the current call's session.
                                Application.getWebApi().sendHeartbeat(username, password, token, partnerId, sessionId, new SessionResponseHandler<HeartbeatSession>(webApi, HeartbeatSession.class) {
                                    @Override
                                    public void onResponse(int statusCode, HeartbeatSession data, ErrorResponse errorResponse, Throwable error) {
                                        super.onResponse(statusCode, data, errorResponse, error);
                                        Logger.d("statusCode=%s, data=%s, errorResponse=%s, error=%s", statusCode, data, errorResponse, error);

                                        if (errorResponse == null && data != null) {
                                            String sessionProviderId = data.getSessionId();
                                            String hostName = data.getHostName();
                                            String text = data.getText();
                                            String messageBody = data.getMessageBody();
                                            String apiKey = data.getApiKey();
                                            String type = data.getType();
                                            String token = data.getToken();
                                            String url = data.getUrl();
                                            Logger.d("heartbeat %s %s api:[%s],h=%s,m=%s/%s,url=%s",
                                                    sessionProviderId, hostName, apiKey, hostName, messageBody, text, url);
                                            // A different session id in the reply is saved as the
                                            // Tokbox record. Forcing wasError makes reconnect()
                                            // close this call and open the saved session through
                                            // init().
                                            if (!StringUtils.nullSafe(sessionProviderId).equalsIgnoreCase(sessionId)) {
                                                realmHelper.saveTokboxData(apiKey, sessionProviderId, type, token, url, hostName,
                                                        messageBody, text, null, null, null, null);
                                                wasError = true;
                                                reconnect();
                                            }
                                        }
                                    }
                                });

                            }
                        })
                        .setNegativeButton(R.string.ignore, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builderCustomDialog.dismiss();
                                // Ignoring also blocks the dialog from reappearing until showError
                                // clears the flag.
                                wasIgnoredNewSession = true;
                                Application.getWebApi().sendHeartbeat(username, password, token, partnerId, sessionId, new SessionResponseHandler<HeartbeatSession>(webApi, HeartbeatSession.class) {
                                    @Override
                                    public void onResponse(int statusCode, HeartbeatSession data, ErrorResponse errorResponse, Throwable error) {
                                        super.onResponse(statusCode, data, errorResponse, error);
                                        Logger.d("statusCode=%s, data=%s, errorResponse=%s, error=%s", statusCode, data, errorResponse, error);

                                        if (errorResponse == null && data != null) {
                                            String sessionProviderId = data.getSessionId();
                                            String hostName = data.getHostName();
                                            String text = data.getText();
                                            String messageBody = data.getMessageBody();
                                            String apiKey = data.getApiKey();
                                            String type = data.getType();
                                            String token = data.getToken();
                                            String url = data.getUrl();
                                            Logger.d("heartbeat %s %s api:[%s],h=%s,m=%s/%s,url=%s",
                                                    sessionProviderId, hostName, apiKey, hostName, messageBody, text, url);

                                            // An empty or different session id in the reply is
                                            // saved, and the current call then ends through
                                            // requestVisitData, which closes the session first.
                                            if (TextUtils.isEmpty(sessionProviderId) || !StringUtils.nullSafe(sessionProviderId).equalsIgnoreCase(sessionId)) {
                                                realmHelper.saveTokboxData(apiKey, sessionProviderId, type, token, url, hostName,
                                                        messageBody, text, null, null, null, null);
                                                requestVisitData();
                                            }
                                        }
                                    }
                                });
                            }
                        });
            }
            // create is skipped while a dialog is already up or after the user chose Ignore.
            if (builderCustomDialog.getCustomDialog() == null && !wasIgnoredNewSession) {
                builderCustomDialog.create(navigator.getFragmentManager());
            }
        }
    }

    public void setCameraEnabled() {
        // Video needs both isVideo and camera permission, and anything else counts as audio. In
        // audio the bandwidth tooltip is hidden, since it applies only to video. For calls that
        // are not from a link the resulting mode is saved, so turning the camera off saves
        // SESSION_MODE_AUDIO and the next such call starts in audio in onViewCreated.
        if (isVideo && Permissions.isCameraPermissionGranted(activity)) {
            cameraOffButton.setImageResource(R.drawable.ic_tokbox_video);
            attachPublisherView();
            attachSubscriberView();
        } else {
            toggleMessage(false);
            cameraOffButton.setImageResource(R.drawable.icon_no_video);
            detachPublisher();
            detachSubscriber();
        }
        selfViewButton.setEnabled(isVideo && Permissions.isCameraPermissionGranted(activity));
        if (!isFromLink) {
            preferences.setSessionMode(!isVideo ? Preferences.SESSION_MODE_AUDIO : Preferences.SESSION_MODE_VIDEO);
        }
    }

    @Override
    public void updateViewColors() {
        // Applies the primary colour to the progress bar, the root view, the audio panel and the
        // preview container.
        super.updateViewColors();

        ViewUtils.setPrimaryColor(progressBar);
        ViewUtils.setPrimaryColor(ViewUtils.find(getView(), R.id.rootView));
        ViewUtils.setPrimaryColor(audioCallContainer);
        ViewUtils.setPrimaryColor(pubContainer);
    }
}
