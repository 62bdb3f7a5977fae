/*
 * Runs a guest video or audio conference inside a fragment. It takes the room URL, session ID and
 * display name either from a link session or from stored account data, asks for storage,
 * microphone and (for video) camera permissions, then writes a CA bundle to internal storage and
 * logs the shared Application call engine into the room. The engine reports progress through a
 * Handler keyed by the public message constants, and the LmiDeviceManagerView sends its render,
 * resize and touch callbacks to the same engine. Accelerometer and magnetometer readings become
 * one of four orientation codes for the engine, and a headset-plug receiver switches between
 * speakerphone and earpiece. When the call ends, on back press or on an end-call event, the
 * fragment may refresh visit data from the web API before it closes the activity. For a link
 * session, initSessionInfo must run before onCreate, because onCreate loads stored data only while
 * isFromLink is still false.
 */
package com.torsalia.urbani.gui.fragment.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.EndCallEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.conference.SessionInfo;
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
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * The class is its own render-view callback, sensor listener and permission-result callback, so
 * each of those paths lands in a method of this class.
 */
public final class VidyoFragment extends BaseFragment implements LmiDeviceManagerView.Callback, SensorEventListener,
        FragmentCompat.OnRequestPermissionsResultCallback {

    // CONSTANTS
    public static final int CALL_ENDED = 0;
    /**
     * These codes are compared with msg.what in the handler built in onCreate; a message matching
     * none of them falls to the default branch and is only logged.
     */
    public static final int MSG_BOX = 1;
    public static final int CALL_RECEIVED = 2;
    public static final int CALL_STARTED = 3;
    public static final int SWITCH_CAMERA = 4;
    public static final int LOGIN_SUCCESSFUL = 5;
    public static final int LIBRARY_STARTED = 6;
    /**
     * Used to request the video call permissions at runtime.
     */
    private static final int VIDEO_CALL_PERMISSIONS_REQUEST_CODE = 3001;
    /**
     * Used to request the audio call permissions at runtime.
     */
    private static final int AUDIO_CALL_PERMISSIONS_REQUEST_CODE = 3002;
    private static final String TAG = "VidyoFragment";
    private static final String VIDYO_SDK_VERSION = "3.5.2-0008";
    /**
     * Orientation codes that onSensorChanged sends to app.SetOrientation; currentOrientation holds
     * -1 until a first code has been sent.
     */
    final int ORIENTATION_UP = 0;
    final int ORIENTATION_DOWN = 1;
    final int ORIENTATION_LEFT = 2;
    final int ORIENTATION_RIGHT = 3;
    /**
     * Converts radians to degrees, about 57.2958, so an angle of 1.0 rad becomes 57 after the int
     * cast in onSensorChanged.
     */
    final float degreePerRadian = 180.0f / (float) Math.PI;
    private final long statusUpdateInterval = 10000L;
    // VIDYO VARIABLES
    protected Application app;
    /**
     * Camera index handed to app.SetCameraDevice on CALL_STARTED; startCall resets it to 1.
     */
    int usedCamera = 1;
    Timer engagementTimer;
    /**
     * Holds the text of the latest MSG_BOX message and is replaced on each one.
     */
    StringBuffer message;

    // LOCAL VARIABLES

    private Profile profile;

    private String apiKey;
    private String sessionId;
    private String firstName;
    private String url;
    private String hostName;

    private TextView hostNameView;

    /**
     * Set only by initSessionInfo. It decides whether stored account data is loaded, whether the
     * session mode is read from and written to preferences, and where finishCall sends the user.
     */
    private boolean isFromLink;
    private boolean isVideo;
    /**
     * Set by requestVisitData so its body runs once; while the flag stays set, later calls return
     * at once.
     */
    private boolean isRequesting;

    private RelativeLayout subContainer;
    private ProgressBar progressBar;
    private View audioCallContainer;
    private LmiDeviceManagerView renderView; // Main rendering view

    private Handler message_handler;
    private int currentOrientation;
    /**
     * Holds the return value of onResume's accelerometer registration, so onStop unregisters only
     * after a successful register.
     */
    private boolean sensorListenerStarted = false;
    /**
     * Guards unregisterReceiver in onStop, which throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    private boolean audioReceiverRegistered = false;
    /**
     * Set once the guest login has been issued, so a repeated startCall does not log in again.
     */
    private boolean loginStatus = false;
    private boolean engagementStarted = false;
    private boolean conferenceStarted = false;
    private boolean conferenceEnded = false;
    private boolean mIsOnPause = false;
    /**
     * Set in onPause to whether the camera was running when the pause happened.
     */
    private boolean cameraPaused = false;
    private boolean cameraStarted = false;
    private SensorManager sensorManager;
    private AudioManager audioManager;
    /**
     * Latest raw readings for each sensor type; each event overwrites one of them, and
     * getRotationMatrix needs both.
     */
    private float[] gravityData = new float[3];
    private float[] geomagneticData = new float[3];
    /**
     * The 16-element arrays let getRotationMatrix fill 4x4 matrices; getOrientation writes
     * azimuth, pitch and roll into mOrientation in that order.
     */
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] mOrientation = new float[3];
    /**
     * LmiDeviceManagerViewRender checks this gate on every frame; startDevices and stopDevices
     * flip it when the call starts and ends.
     */
    private boolean doRender = false;

    private int currentRotation;
    /**
     * Reroutes audio on wired-headset plug events while it is registered, from onResume to onStop.
     * It reads audioManager, which onStop clears only after unregistering this receiver.
     */
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The headset intent's "state" extra is 0 on unplug and 1 on plug; a missing extra
                // defaults to 0 and counts as unplugged.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    // Before engagement the music stream is set to half its maximum by integer
                    // division, so a maximum of 15 becomes 7; during engagement the voice-call
                    // stream goes to its full maximum.
                    if (!engagementStarted) {
                        // Set to half of the max stream volume
                        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    } else {
                        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
                    }
                    // With no headset, audio plays through the speakerphone in normal mode.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    // With a headset plugged in, in-call mode with the speakerphone off sends
                    // audio to the headset.
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                    // Make sure microphone is un-muted
                    audioManager.setMicrophoneMute(false);
                }
            }
        }
    };

    public VidyoFragment() {
    }

    /**
     * Initializes the call data from a VidyoLink session.
     *
     * @param sessionInfo VidyoLink session info.
     */
    public void initSessionInfo(Context context, SessionInfo sessionInfo) {
        Logger.d("initSessionInfo");
        // profile is loaded only by init, and onCreate skips init for link sessions, so while
        // profile is still null the default session name string is used.
        firstName = profile != null && !TextUtils.isEmpty(profile.getFirstName()) ? profile.getFirstName() : context.getString(R.string.user_default_session_name);
        // A null sessionInfo leaves sessionId, url and hostName empty, and they reach LoginGuest
        // as empty strings.
        sessionId = sessionInfo != null ? sessionInfo.getSessionId() : "";
        url = sessionInfo != null ? sessionInfo.getUrl() : "";
        hostName = sessionInfo != null ? sessionInfo.getCaller() : "";
        // Link sessions always start as video; because this flag is set, onViewCreated does not
        // read the mode from preferences.
        isFromLink = true;
        isVideo = true;
    }

    //
    // Apps will typically load/initialize all resources here. It could be network connections, etc.
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Load information required to log into the conference
        //
        if (!isFromLink) {
            // Loads connection fields from stored data; for link sessions initSessionInfo has
            // already filled them.
            init();
        }
        //
        // Create message listening handler. Receives messages from Application and takes action.
        //
        message_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b;
                b = msg.getData();
                switch (msg.what) {
                    case LOGIN_SUCCESSFUL:
                        Logger.e("VIDYO LOGIN_SUCCESSFUL");
                        break;
                    case LIBRARY_STARTED:
                        Logger.d("VIDYO LIBRARY_STARTED");
                        app.DisableAutoLogin();
                        break;
                    case CALL_ENDED:
                        // The spinner shows while visit data is fetched. Render forwarding stops,
                        // the engine's renderer is released, and requestVisitData then ends with
                        // finishCall.
                        Logger.d("VIDYO CALL_ENDED");
                        progressBar.setVisibility(View.VISIBLE);
                        // Stop rendering and reset the view
                        stopDevices();
                        app.RenderRelease();
                        requestVisitData();
                        break;
                    case CALL_STARTED:
                        Logger.d("VIDYO CALL_STARTED");
                        // Preview and camera mute follow isVideo, so an audio call keeps the
                        // camera muted and shows audioCallContainer; frames reach app.Render only
                        // after startDevices sets doRender.
                        app.StartConferenceMedia();
                        app.SetPreviewModeON(isVideo);
                        app.SetCameraDevice(usedCamera);
                        app.DisableShareEvents();
                        app.MuteCamera(!isVideo);
                        progressBar.setVisibility(View.GONE);
                        setCameraEnabled(isVideo);
                        startDevices();
                        break;
                    case MSG_BOX:
                        Logger.d("VIDYO MSG_BOX");
                        message = new StringBuffer(b.getString("text"));
                        break;
                    case SWITCH_CAMERA:
                        // msg.obj is cast to String, so this message must carry a String object.
                        String whichCamera = (String) msg.obj;
                        whichCamera.equals("FrontCamera");
                        Logger.d("VIDYO Got camera switch = " + whichCamera);
                        // Every switch message shows the video area again, whichever camera it
                        // names.
                        setCameraEnabled(true);
                        break;
                    default:
                        Logger.e("VIDYO UNKNOWN_MESSAGE msg.what = " + msg.what);
                }
            }
        };

        //
        // Get the Application class
        //
        app = Application.getInstance();
        // The Handler was built with no looper argument, so it is bound to the thread that ran
        // onCreate, and handleMessage runs there.
        app.setHandler(message_handler);

    }

    /**
     * doRender only gates app.Render; the view keeps calling LmiDeviceManagerViewRender while it
     * is false.
     */
    void startDevices() {
        // Render frames
        doRender = true;
    }

    void stopDevices() {
        doRender = false;
    }

    //
    // Apps will typically resume/show the UI and re-attach to loaded resources here
    //
    private void resumeCall() {
        renderView.onResume();
    }

    //
    // Apps will typically pause/hide the UI and release attached resources here.
    // It could be view rendering, audio, etc.
    //
    private void pauseCall() {
        renderView.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The webApi subscription made here is paired with the unsubscribe in onDestroyView.
        super.onCreateView(inflater, container, savedInstanceState);
        webApi.subscribe(this);
        View rootView = inflater.inflate(R.layout.fragment_vidyo, container, false);
        subContainer = (RelativeLayout) ViewUtils.find(rootView, R.id.subContainer);
        hostNameView = (TextView) ViewUtils.find(rootView, R.id.tokbox_name);
        progressBar = (ProgressBar) ViewUtils.find(rootView, R.id.vidyo_progressbar);
        audioCallContainer = ViewUtils.find(rootView, R.id.audioCallContainer);

        // An empty or null hostName leaves the layout's own text in place.
        if (!TextUtils.isEmpty(hostName)) {
            hostNameView.setText(hostName);
        }
        // instantiate the LmiDeviceManagerView
        // LmiDeviceManagerView is also part of LmiDeviceManager SDK
        renderView = new LmiDeviceManagerView(activity, this);
        // The layout placeholder is swapped for the rendering view at the same child index, so
        // renderView keeps its position and stacking order. The subContainer field still refers to
        // the removed placeholder.
        View subContainerView = ViewUtils.find(rootView, R.id.subContainer);
        ViewGroup parent = (ViewGroup) subContainerView.getParent();
        int index = parent.indexOfChild(subContainerView);
        parent.removeView(subContainerView);
        parent.addView(renderView, index);

        return rootView;
    }

    //
    // Initialize the call, application and log in.
    //
    private void startCall() {
        // Each call start resets the camera to 1 and the orientation to -1, so the first usable
        // sensor reading always reaches the engine.
        usedCamera = 1;
        // One of the Application arguments must be the location of information on the installed certificates.
        String caFileName = writeCaCertificates();

        // Set the speaker volume
        setupAudio();
        currentOrientation = -1;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // listener is the SensorEventListener that will receive events callbacks
        // sensor is the Sensor you wish to listen to
        // delay is one of the SENSOR_DELAY_* values
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);

        // Application level initialization. Requires the CA certificate
        app.initialize(caFileName, activity);

        //
        // Log into the guest conference room
        //
        if (!loginStatus) {
            Logger.d("LoginGuest url = " + url + ", sessionId = " + sessionId + ", firstName = " + firstName);
            app.LoginGuest(url, sessionId, firstName, "");
            loginStatus = true;
            // Helper functions:
            app.HideToolBar(false);
            app.SetEchoCancellation(true);
        }
    }

    /**
     * Checks if the user has granted the application permission to perform camera operations.
     */
    public boolean isCameraPermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if the user has granted the application permission to perform microphone operations.
     */
    public boolean isMicrophonePermissionGranted() {
        // Both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS must be granted for this to return true.
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if the user has granted the application permission to write and read from external storage.
     */
    public boolean isStoragePermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called from onViewCreated and onActivityResult. When nothing is missing it starts the call
     * at once; otherwise startCall waits for onRequestPermissionsResult.
     */
    public void requestPermissionsIfNeeded() {
        // The camera branch asks for five permissions under the video request code. The other
        // branch asks for the four storage and microphone permissions under the audio request code.
        if (isVideo && !isCameraPermissionGranted()) {
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    android.Manifest.permission.CAMERA
            }, VIDEO_CALL_PERMISSIONS_REQUEST_CODE);
        } else if (!isStoragePermissionGranted() || !isMicrophonePermissionGranted()) {
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.MODIFY_AUDIO_SETTINGS
            }, AUDIO_CALL_PERMISSIONS_REQUEST_CODE);
        } else {
            startCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result indices follow the request order: 0 and 1 are storage, 2 and 3 are
        // microphone, and 4 is camera.
        if (requestCode == VIDEO_CALL_PERMISSIONS_REQUEST_CODE) {
            // Verify if storage and camera permissions were granted
            if (grantResults.length == 5 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[4] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[2] == PackageManager.PERMISSION_DENIED || grantResults[3] == PackageManager.PERMISSION_DENIED) {
                    navigator.showNotification(getString(R.string.microphone_permission), requestCode);
                }
                startCall();
            } else if (grantResults.length == 0) {
                progressBar.setVisibility(View.GONE);
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                navigator.showNotification(getString(R.string.storage_permission), requestCode);
                progressBar.setVisibility(View.GONE);
            } else if (grantResults[4] == PackageManager.PERMISSION_DENIED) {
                navigator.showNotification(getString(R.string.camera_permission), requestCode);
                progressBar.setVisibility(View.GONE);
            }
        } else if (requestCode == AUDIO_CALL_PERMISSIONS_REQUEST_CODE) {
            // For audio, storage is required; a denied microphone still starts the call and shows
            // a notice.
            if (grantResults.length == 4 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[2] == PackageManager.PERMISSION_DENIED || grantResults[3] == PackageManager.PERMISSION_DENIED) {
                    navigator.showNotification(getString(R.string.microphone_permission), requestCode);
                }
                startCall();
            } else if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                navigator.showNotification(getString(R.string.storage_permission), requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same two codes are passed to navigator.showNotification above; an activity result
        // with either code runs the permission check again.
        if (requestCode == VIDEO_CALL_PERMISSIONS_REQUEST_CODE || requestCode == AUDIO_CALL_PERMISSIONS_REQUEST_CODE) {
            requestPermissionsIfNeeded();
        }
    }

    private void setupAudio() {

        app.SetSpeakerVolume(0x00FFFF);
    }

    /**
     * Copies the raw certificate resource to ca-certificates.crt in the app's files directory in
     * 1024-byte chunks, overwriting any earlier copy, and returns that file's path.
     */
    private String writeCaCertificates() {
        try {
            InputStream is = this.getResources().openRawResource(R.raw.ca_certificates);
            File cafile;
            try {
                // If getAndroidInternalMemDir returns null, new File with a null String throws
                // NullPointerException; the catch below closes the stream and returns null.
                String pathDir = getAndroidInternalMemDir();
                File ifile = new File(pathDir);
                cafile = new File(ifile, "ca-certificates.crt");
            } catch (Exception e) {
                Logger.e(TAG, "Something went wrong getting the pathDir");
                is.close();
                return null;
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cafile);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, and each pass writes only the len
                // bytes actually read.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            } finally {
                // Both streams are closed whether or not the copy fails; the outer catch turns any
                // IOException into a null return.
                is.close();
                if (fos != null) {
                    fos.close();
                }
            }

            return cafile.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the files directory with a trailing slash, or null when getFilesDir gives null.
     */
    private String getAndroidInternalMemDir() throws IOException {
        String filedir;
        File filesDir = activity.getFilesDir();

        if (filesDir != null) {
            filedir = filesDir.toString() + "/";
            Logger.d("file directory = " + filedir);
        } else {
            Logger.e("Something went wrong, filesDir is null");
            return null;
        }
        return filedir;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View topBarView = ViewUtils.find(view, R.id.middle_notification);
        if (topBarView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The status bar height is added to the existing top padding, so content starts below
            // the status bar on KitKat and later.
            topBarView.setPadding(topBarView.getPaddingLeft(), topBarView.getPaddingTop() + getStatusBarHeight(), topBarView.getPaddingRight(), topBarView.getPaddingBottom());
        }
        if (!isFromLink) {
            // Session mode 0 is video, 1 is audio
            isVideo = preferences.getSessionMode() == Preferences.SESSION_MODE_VIDEO;
        }
        // Runs after the views exist, because the permission-result handlers touch progressBar.
        requestPermissionsIfNeeded();
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume called");
        super.onResume();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Only the accelerometer is registered again on each resume; the return value tells onStop
        // whether to unregister.
        sensorListenerStarted = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // register audio receiver intent filter for handling audio output route change when call is
        // in progress
        audioReceiverRegistered = true;
        activity.registerReceiver(audioReceiver, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));
        audioManager = (AudioManager) activity.getSystemService(
                Context.AUDIO_SERVICE);
        EventBus eventBus = Application.getEventBus();
        // A sticky bandwidth event posted earlier is replayed here, so the weak-connection banner
        // reflects the last measurement even if it arrived during a pause.
        BandwidthMeasuredEvent bandwidthMeasuredEvent = eventBus.getStickyEvent(BandwidthMeasuredEvent.class);
        if (bandwidthMeasuredEvent != null) {
            onEventMainThread(bandwidthMeasuredEvent);
        }

        mIsOnPause = false;

        Logger.d("onResume Begin");
        // renderView resumes before the engine enables all video streams again.
        resumeCall();
        // We must enable all video streams whenever the app enters onResume state.
        app.EnableAllVideoStreams();
        Logger.d("onResume End");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The video capturer learns of the pause before the render view pauses and the streams are
        // disabled.
        LmiVideoCapturer.onActivityPause();
        mIsOnPause = true;
        pauseCall();
        if (cameraStarted) {
            cameraPaused = true;
            cameraStarted = false;
        } else {
            cameraPaused = false;
        }
        // We must disable all video streams whenever the app enters onPause state.
        app.DisableAllVideoStreams();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop called");
        if (sensorListenerStarted) {
            sensorManager.unregisterListener(this);
            sensorListenerStarted = false;
        }
        if (audioReceiverRegistered) {
            activity.unregisterReceiver(audioReceiver);
            audioReceiverRegistered = false;
            // audioManager is cleared only after the receiver is unregistered, and onResume
            // fetches it again.
            audioManager = null;
        }
    }

    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        eventBus.unregister(this);
        // Stop rendering
        stopDevices();
        // Shut everything down (on exit)
        app.uninitialize();
        progressBar.setVisibility(View.GONE);

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // ignore orientation/keyboard change
        super.onConfigurationChanged(newConfig);
        Logger.d(TAG, "Configuration changed being handled.");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive while the fragment has no activity are ignored.
        if (activity != null) {
            int newOrientation = currentOrientation;
            float[] data;

            // acquire data according to sensor type
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER: {
                    // data points at the stored array for this sensor, so the copy below updates
                    // gravityData or geomagneticData in place.
                    data = gravityData;
                    break;
                }
                case Sensor.TYPE_MAGNETIC_FIELD: {
                    data = geomagneticData;
                    break;
                }
                default: {
                    return;
                }
            }

            // store data in device coordinate system
            for (int i = 0; i < 3; i++) {
                data[i] = event.values[i];
            }

            // getRotationMatrix combines both stored readings and returns false when they give no
            // usable matrix, as in free fall; such an event is dropped.
            Boolean ret = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityData, geomagneticData);
            if (!ret) {
                return;
            }

            SensorManager.getOrientation(rotationMatrix, mOrientation);

            // get orientation according to device's default orientation
            Configuration config = getResources().getConfiguration();
            // A visible hard keyboard shifts the mapping by a quarter turn, so a pitch below -45
            // gives LEFT instead of UP.
            boolean hardKeyboardOrientFix =
                    (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);

            // For example, mOrientation[1] = -1.0 rad gives a pitch of -57, which is below -45, so
            // the result is UP without a hard keyboard; when no range matches, as with pitch 10
            // and roll 0, the previous value is kept.
            int pitch = ((int) (mOrientation[1] * degreePerRadian));
            int roll = ((int) (mOrientation[2] * degreePerRadian));
            if (pitch < -45) {
                newOrientation = hardKeyboardOrientFix ? ORIENTATION_LEFT : ORIENTATION_UP;
            } else if (pitch > 45) {
                newOrientation = hardKeyboardOrientFix ? ORIENTATION_RIGHT :
                        ORIENTATION_DOWN;
            } else if (roll < -45 && roll > -135) {
                newOrientation = hardKeyboardOrientFix ? ORIENTATION_UP : ORIENTATION_RIGHT;
            } else if (roll > 45 && roll < 135) {
                newOrientation = hardKeyboardOrientFix ? ORIENTATION_DOWN : ORIENTATION_LEFT;
            }

            // Only a change reaches the engine, so repeated readings in the same quadrant make no
            // calls.
            if (newOrientation != currentOrientation) {
                currentOrientation = newOrientation;
                app.SetOrientation(newOrientation);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore change in Sensor accuracy
    }

    /**
     * Routes the hardware volume keys to the voice-call stream. Normal mode gets full voice volume
     * on the speaker, and any other mode switches to in-call mode with the speaker off and the
     * microphone unmuted; audioManager must already be set by onResume.
     */
    private void setupAudioForEngagement() {

        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        int mode = audioManager.getMode();
        if (mode == AudioManager.MODE_NORMAL) {
            int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(false);
            // Make sure microphone is un-muted
            audioManager.setMicrophoneMute(false);
        }
    }

    /**
     * Route all events from the view to the SDK controller
     */
    @Override
    public void LmiDeviceManagerViewRender() {
        // Called once per frame by the view; frames are forwarded only between CALL_STARTED and
        // CALL_ENDED or onDestroyView.
        if (doRender) {
            app.Render();
        }
    }

    @Override
    public void LmiDeviceManagerViewResize(int width, int height) {
        app.Resize(width, height);
    }

    @Override
    public void LmiDeviceManagerViewRenderRelease() {
        app.RenderRelease();
    }

    @Override
    public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {
        app.TouchEvent(id, type, x, y);
    }


    private void init() {
        // Reads stored data through realmHelper; each missing value becomes an empty string, and
        // the name falls back to the default session name string.
        Tokbox tokbox = realmHelper.getTokbox();
        profile = realmHelper.getProfile();
        firstName = profile != null && !TextUtils.isEmpty(profile.getFirstName()) ? profile.getFirstName() : getString(R.string.user_default_session_name);
        apiKey = tokbox != null ? tokbox.getApiKey() : "";
        sessionId = tokbox != null ? tokbox.getSessionId() : "";
        url = tokbox != null ? tokbox.getUrl() : "";
        hostName = tokbox != null ? tokbox.getHostName() : "";
        Logger.d("MAX apiKey=%s\nsessionId=%s\nurl=%s\nhostName=%s", apiKey, sessionId, url, hostName);
    }

    @Override
    public boolean onBackPressed() {
        // Back press starts the same end-of-call flow as CALL_ENDED.
        requestVisitData();
        return false;
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    /**
     * Ends the call screen, first trying to refresh the visit record when a profile with full
     * credentials, a partner id and a network connection are all present; otherwise it goes
     * straight to finishCall.
     */
    public void requestVisitData() {
        if (!isRequesting) {
            isRequesting = true;
            Intent intent = new Intent("CLOSE_INCOMING_CALL");
            activity.sendBroadcast(intent);
            String partnerId = preferences.getPartnerId();
            if (profile != null && !TextUtils.isEmpty(partnerId) && Application.hasInetConnection()) {
                String username = profile.getUsername();
                String password = profile.getPassword();
                String ssoToken = profile.getSsoToken();

                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)
                        && !TextUtils.isEmpty(partnerId) && !TextUtils.isEmpty(ssoToken)) {
                    isRequesting = true;

                    Visit visit = realmHelper.getVisit();
                    String couponCode = visit != null ? visit.getCouponCode() : null;
                    // couponCode is null when no visit is stored.
                    webApi.requestGetVisit(username, password, partnerId, ssoToken, couponCode, new SessionResponseHandler<VisitData>(webApi, VisitData.class) {
                        @Override
                        public void onResponse(final int statusCode, final VisitData data, ErrorResponse errorResponse, Throwable error) {
                            super.onResponse(statusCode, data, errorResponse, error);
                            // The result is posted to the UI handler so that the Realm access and
                            // finishCall run there.
                            Application.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // A status other than 200 skips the Realm update but still
                                    // finishes the call.
                                    if (statusCode == HttpURLConnection.HTTP_OK && realmHelper != null) {
                                        // A 200 response with no body clears stored visit and
                                        // payment data only when the stored visit is valid and has
                                        // an intake id.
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
                } else {
                    finishCall();
                }
            } else {
                finishCall();
            }
        }
    }

    private void onErrorOccurred(String message) {
        // Collects the session id, host URL and api key under resource-named keys and tracks them
        // as one analytics event.
        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("session_id", sessionId);
        eventAttributes.put(getString(R.string.attribute_host_url), url);
        eventAttributes.put(getString(R.string.attribute_apiKey), apiKey);
        trackAnalyticsEvent(getString(R.string.event_name_vidyo), eventAttributes);
    }

    /**
     * Closes the incoming-call screen, starts MainActivity in a new task and finishes this
     * activity; stored sessions then send CallService the "ignore" action.
     */
    private void finishCall() {
        Intent intent = new Intent("CLOSE_INCOMING_CALL");
        activity.sendBroadcast(intent);
        startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
        if (!isFromLink) {
            activity.startService(new Intent(activity, CallService.class).setAction("ignore"));
        } else {
            // Return to the default browser
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Intent startIntent = resolveInfo != null
                    ? activity.getPackageManager().getLaunchIntentForPackage(resolveInfo.activityInfo.packageName) : null;
            if (startIntent != null) {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

                activity.startActivity(startIntent);
            }
        }
    }


    /**
     * POOR quality shows the low-signal banner, and any other quality removes the notification.
     */
    public void onEventMainThread(BandwidthMeasuredEvent bandwidthMeasuredEvent) {
        Logger.d("VidyoFragment BandwidthMeasuredEvent = %s", bandwidthMeasuredEvent.state);
        if (bandwidthMeasuredEvent.state == ConnectionQuality.POOR) {
            navigator.showWeakConnection(getString(R.string.low_signal_message));
        } else {
            navigator.removeNotification();
        }
    }

    public void onEventMainThread(EndCallEvent event) {
        // An end-call event finishes at once, without the visit data request.
        finishCall();
    }

    public void setCameraEnabled(boolean cameraEnabled) {

        // The audio placeholder covers the video area when the camera is off; for stored sessions
        // the mode is also saved, so the next call starts in it.
        if (cameraEnabled) {
            audioCallContainer.setVisibility(View.GONE);
        } else {
            audioCallContainer.setVisibility(View.VISIBLE);
        }
        if (!isFromLink) {
            preferences.setSessionMode(cameraEnabled ? Preferences.SESSION_MODE_VIDEO : Preferences.SESSION_MODE_AUDIO);
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // The primary color is applied to the spinner again after the base class updates its
        // colors.
        ViewUtils.setPrimaryColor(progressBar);
    }
}
