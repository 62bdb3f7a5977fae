/*
 * Process-wide application object that builds shared singletons in onCreate (preferences, web API,
 * Realm helper, image loader) and hands them out through static getters, alongside the default
 * EventBus. It tracks the activity last passed to setBaseActivity, reads connectivity from a
 * sticky event, and keeps a bounded history of measured connection qualities. Incoming call data
 * is validated per call type and then either refreshes the stored call record and posts a banner
 * event, asks an open session screen to switch, or is stored before CallService starts. A
 * self-rescheduling heartbeat runs on the UI handler while enabled, and logout ends the Primus
 * connection, stops the heartbeat and clears stored session preferences. Native methods drive a
 * video conference library, whose callbacks are forwarded as Messages to the handler given to
 * setHandler.
 */
package com.torsalia.urbani;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.activity.PexipActivity;
import com.torsalia.urbani.activity.TokboxActivity;
import com.torsalia.urbani.activity.VidyoActivity;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.ConnectivityEvent;
import com.torsalia.urbani.bus.GetNewSessionEvent;
import com.torsalia.urbani.bus.LoginSuccessEvent;
import com.torsalia.urbani.di.Injector;
import com.torsalia.urbani.gcm.UrbaniGcmTokenRegIntentService;
import com.torsalia.urbani.gui.fragment.call.VidyoFragment;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.persistence.FontCache;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.primus.Primus;
import com.torsalia.urbani.primus.PrimusDataCallbackImpl;
import com.torsalia.urbani.tasks.UnpackPhotoTask;
import com.torsalia.urbani.utils.FixedQueue;
import com.torsalia.urbani.utils.LocaleHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.web.WebApi;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;

public final class Application extends MultiDexApplication {
	/**
	 * Capacity of the connection-quality queue filled by addConnectionState and seeded with
	 * UNKNOWN in onCreate.
	 */
	public static final int TEST_CONNECTION_COUNTS = 10;

	private static final String TAG = "Application";
	/**
	 * First set to the raw base context in attachBaseContext, then replaced by the application
	 * itself in onCreate.
	 */
	private static Context context;
	private static Application instance;
	private static ImageLoader imageLoader;
	private static RealmHelper realmHelper;
	private static WebApi webApi;
	/**
	 * Activity last passed to setBaseActivity; while it is null, isMainActivity and
	 * isSessionActivity both return false.
	 */
	private static BaseActivity baseActivity;
	private static Preferences preferences;
	/**
	 * Created in onCreate, so it is bound to the main thread's Looper; heartbeat runnables
	 * therefore run on the UI thread.
	 */
	private static Handler uiHandler;
	private static String slt;
	private static String userNameFromSlt;
	private static Partner partnerForSlt;
	private static String partnerUrlForSlt;
	private static String authToken;
	private static String installationId;
	/**
	 * Lock held by addConnectionState and getConnectionStates around the shared queue.
	 */
	private static final Object syncObject = new Object();
	private static EventBus eventBus = EventBus.getDefault();
	private static FixedQueue<ConnectionQuality> fifoTestConnections = new FixedQueue<>(TEST_CONNECTION_COUNTS);

	/**
	 * Target of every Message built by the native callbacks below; setHandler must run before any
	 * callback fires, or sendToTarget has no handler to deliver to.
	 */
	static Handler hdlr;

	/**
	 * Delay in milliseconds between periodic heartbeats, so 30000 gives one every 30 seconds.
	 */
	private static final int HeartbeatTime = 30000;

	/**
	 * Guards the heartbeat loop so at most one copy of heartBeat is queued; start and stop flip it
	 * with compareAndSet.
	 */
	private AtomicBoolean isHeartBeating = new AtomicBoolean(false);
	/**
	 * Reads the stored profile on every run, so credential changes are picked up without
	 * restarting the loop. A request goes out only with a username, an SSO token and either a
	 * password or an auth token; for example, a profile with username and token but empty password
	 * and empty auth token sends nothing and simply waits another 30 seconds.
	 */
	private Runnable heartBeat = new Runnable() {
		@Override
		public void run() {
			Profile profile = realmHelper.getProfile();
			if (profile != null) {
				String token = profile.getSsoToken();
				String username = profile.getUsername();
				String password = profile.getPassword();
				String partnerId = preferences.getPartnerId();
				String authToken = preferences.getAuthToken();
				if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(authToken)) && !TextUtils.isEmpty(token)) {
					getWebApi().sendHeartbeat(username, password, token, partnerId, null, false);
				}
			}
			// Reschedules unconditionally, even with no profile, so the loop keeps going until
			// removeCallbacks is called by stop, restart or logout.
			uiHandler.postDelayed(this, getHeartbeatTime());
		}
	};

	//region///////////////////////////// Vidyo ///////////////////////////////////
	public enum CallType {
		UNKNOWNTYPE,
		OPENTOK,
		VIDYO,
		PEXIP
	}

	static {
		// Runs once when the class is loaded. A load failure is only printed, so the app still
		// starts, but calling any native method afterwards throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("VidyoClientApp");
			System.loadLibrary("ndkVidyoSample");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The context returned by LocaleHelper.onAttach becomes the real base, while the static
		// field keeps the unwrapped base until onCreate overwrites it.
		super.attachBaseContext(LocaleHelper.onAttach(base));
		context = base;
	}

	public int getHeartbeatTime() {
		return HeartbeatTime;
	}

	public static WebApi getWebApi() {
		return webApi;
	}

	public static Application getInstance() {
		return instance;
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	public static Preferences getPreferences() {
		return preferences;
	}

	public static Context getContext() {
		return context;
	}

	public static RealmHelper getRealmHelper() {
		return realmHelper;
	}

	public static boolean isMainActivity() {
		Logger.d("isMainActivity %s/%s", baseActivity, baseActivity instanceof MainActivity);
		return baseActivity instanceof MainActivity;
	}

	public static boolean isSessionActivity() {
		boolean ret = baseActivity instanceof TokboxActivity || baseActivity instanceof VidyoActivity
				|| baseActivity instanceof PexipActivity;

		Logger.d("isSessionActivity %s/ %s", baseActivity, ret);
		return ret;
	}

	public static void setBaseActivity(BaseActivity baseActivity) {
		Logger.d("setBaseActivity %s", baseActivity);
		Application.baseActivity = baseActivity;
	}

	public static BaseActivity getActivity() {
		Logger.d("getActivity %s", baseActivity);
		return baseActivity;
	}

	/**
	 * Resolves the id lazily: in-memory cache first, then preferences, and only when both are
	 * empty a new InstanceID id, which is persisted so later launches reuse it. Needs preferences,
	 * so it must not run before onCreate.
	 */
	public static String getAppInstallId() {
		if (installationId == null) {
			installationId = preferences.getInstallationId();
			if (TextUtils.isEmpty(installationId)) {
				InstanceID instanceId = InstanceID.getInstance(getContext());
				installationId = instanceId.getId();
				preferences.setInstallationId(installationId);
			}
		}
		return installationId;
	}

	/**
	 * False until some ConnectivityEvent has been posted as sticky; otherwise it reflects the last
	 * posted state.
	 */
	public static boolean hasInetConnection() {
		ConnectivityEvent cEvent = eventBus.getStickyEvent(ConnectivityEvent.class);
		return cEvent != null && cEvent.isConnected;
	}

	public static Handler getUiHandler() {
		return uiHandler;
	}

	/**
	 * Case-insensitive match, so "vidyo" gives VIDYO, "TOKRTC" gives OPENTOK and "PEXIP" gives
	 * PEXIP; null, empty or any other text gives UNKNOWNTYPE.
	 */
	public static CallType callTypeByName(String typeName) {
		CallType callType = CallType.UNKNOWNTYPE;
		if (!TextUtils.isEmpty(typeName)) {
			if (typeName.equalsIgnoreCase("Vidyo")) {
				callType = CallType.VIDYO;
			} else if (typeName.equalsIgnoreCase("TokRTC")) {
				callType = CallType.OPENTOK;
			} else if (typeName.equalsIgnoreCase("Pexip")) {
				callType = CallType.PEXIP;
			}
		}
		return callType;
	}

	/**
	 * Each type needs its own fields: OPENTOK needs apiKey, sessionId and token; VIDYO needs
	 * apiKey, sessionId and videoUrl; PEXIP needs only apiKey and videoUrl. For example, a "Pexip"
	 * call with an empty sessionId stays PEXIP, but the same data typed "Vidyo" becomes
	 * UNKNOWNTYPE.
	 */
	public static CallType isValidCall(String apiKey, String sessionId, String type, String openTokToken, String videoUrl) {
		boolean isValid = false;
		CallType callType = callTypeByName(type);
		switch (callType) {
			case OPENTOK:
				isValid = !(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(openTokToken));
				break;
			case VIDYO:
				isValid = !(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(videoUrl));
				break;
			case PEXIP:
				isValid = !(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(videoUrl));
				break;
			default:
				break;
		}
		return isValid ? callType : CallType.UNKNOWNTYPE;
	}


	public static void showCallNotification(String apiKey, String sessionId, String type, String token, String url, String hostName, String title, String notifText,
											Long timestamp, String iceUrl, String iceUsername,
											String iceCredentials, List<Partner> partnersConfigHashes) {

		// The per-session notification count is reset before any branch runs, whichever outcome
		// follows.
		preferences.resetCallNotifCount(sessionId);
		Tokbox tokbox = realmHelper.getTokbox();
		Logger.d("showCallNotification tokbox=%s\nsessionId=%s\ntype=%s\ntimestamp=%s", tokbox, sessionId, type, timestamp);
		// With no stored call record, the new data is not saved at all; only a banner event is
		// posted.
		if (tokbox != null) {
			if (StringUtils.nullSafe(sessionId).equals(tokbox.getSessionId())) {
				// Here we have new call data, but sessionIds are equals (repeating of event for example) => update notif data, for user banner
				Logger.d("showCallNotification new CallBannerEvent");
				realmHelper.saveTokboxData(apiKey, sessionId, type, token, url, hostName, title, notifText, timestamp, iceUrl, iceUsername, iceCredentials);
				// The banner kind depends only on whether sessionId is empty, and the partner
				// config hashes travel with the event.
				getEventBus().post(new CallBannerEvent(TextUtils.isEmpty(sessionId) ? CallBannerEvent.CallSession.NOSESSION : CallBannerEvent.CallSession.HASSESSION, partnersConfigHashes));
			} else {
				// A different session arriving while a call screen is open is only announced
				// through GetNewSessionEvent and is not written to Realm here.
				if (isSessionActivity()) {
					getEventBus().post(new GetNewSessionEvent(sessionId, hostName));
				} else {
					realmHelper.saveTokboxData(apiKey, sessionId, type, token, url, hostName, title, notifText, timestamp, iceUrl, iceUsername, iceCredentials);
					Intent intent = new Intent(context, CallService.class);
					// From Android O on, a service started from the background must be started as
					// a foreground service, which then has to call startForeground promptly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						ContextCompat.startForegroundService(context, intent);
					} else {
						context.startService(intent);
					}
				}
			}
		} else {
			Logger.d("showCallNotification new CallBannerEvent");
			getEventBus().post(new CallBannerEvent(TextUtils.isEmpty(sessionId) ? CallBannerEvent.CallSession.NOSESSION : CallBannerEvent.CallSession.HASSESSION, partnersConfigHashes));
		}
	}

	public static EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Adds are serialised because quality measurements can arrive from threads other than the UI
	 * thread.
	 */
	public static void addConnectionState(ConnectionQuality quality) {
		synchronized (syncObject) {
			fifoTestConnections.add(quality);
		}
	}

	public static FixedQueue getConnectionStates() {
		synchronized (syncObject) {
			return fifoTestConnections;
		}
	}


	/**
	 * All native methods are bound to the libraries loaded in the static block.
	 */
	public native void MuteCamera(boolean newstate);

	public native void SetSpeakerVolume(int volume);

	public native void DisableShareEvents();

	public native void AutoStartCamera(boolean prevstate);

	public native void AutoStartMicrophone(boolean prevstate);

	public native void AutoStartSpeaker(boolean prevstate);

	public native void Login(String portalUri, String passCode, String displayName);

	public native void LoginGuest(String portalUri, String displayName, String roomKey, String meetingPin);

	/**
	 * Returns the cache path with a trailing slash, or null when the platform reports no cache
	 * directory.
	 */
	private String getAndroidCacheDir() throws IOException {
		File cacheDir = getCacheDir();
		if (cacheDir != null) {
			return cacheDir.toString() + "/";
		} else
			return null;
	}

	/**
	 * Same as the cache variant but for the internal files directory.
	 */
	private String getAndroidInternalMemDir() throws IOException {
		File fileDir = getFilesDir();
		if (fileDir != null) {
			return fileDir.toString() + "/";
		} else
			return null;
	}

	private String getAndroidSDcardMemDir() throws IOException {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/VidyoMobile");
		dir.mkdirs();
		return dir.toString() + "/";
	}

	/**
	 * Uses the files directory as the data path and the cache directory as the log path; if either
	 * lookup throws, it falls back to getFilesDir().getPath(), which has no trailing slash.
	 * Construct's returned handle is kept in address, and 0 means the native side failed, giving
	 * false.
	 */
	public boolean initialize(String appPlatformInfo, Activity mContext) {
		String pathDir;
		try {
			pathDir = getAndroidInternalMemDir();
		} catch (Exception e) {
			pathDir = getFilesDir().getPath();
		}
		String logDir;
		try {
			logDir = getAndroidCacheDir();
		} catch (Exception e) {
			logDir = getFilesDir().getPath();
		}
		address = Construct(appPlatformInfo, logDir, pathDir, mContext);
		if (address == 0)
			return false;
		return true;
	}

	/**
	 * Releases what Construct created; only meaningful after a successful initialize.
	 */
	public void uninitialize() {
		Dispose();
	}

	public native long Construct(String appPlatformInfo, String logDir, String pathDir, Activity mContext);

	public native void Render();

	public native void RenderRelease();

	public native int SendAudioFrame(byte[] audioBuffer, int frameSize, int channels, int sampleRate, int bitsPerSam);

	public native int SendVideoFrame(byte[] frameBuffer, String format, int frameSize, int width, int height, boolean bitVal);

	public native int GetAudioFrame(byte[] audioBuffer, int frameSize, int channels, int sampleRate, int bitsPerSam);

	public native void TouchEvent(int type, int x, int y, int pointerId);

	public native void Resize(int width, int height);

	public native void StartConferenceMedia();

	public native void SetCameraDevice(int deviceIndex);

	public native void SetOrientation(int rotation);

	public native void SetPreviewModeON(boolean on);

	public native void DisableAutoLogin();

	public native void DisableAllVideoStreams();

	public native void EnableAllVideoStreams();

	public native void HideToolBar(boolean bHide);

	public native void Dispose();

	public native void SetEchoCancellation(boolean nflag);

	/**
	 * Invoked from native code; the camera name rides in msg.obj and VidyoFragment.SWITCH_CAMERA
	 * tells the handler what to do with it.
	 */
	public void cameraSwitchCallback(String cameraName) {
		Logger.d("cameraSwitchCallback = " + cameraName);
		Message msg = Message.obtain();
		msg.obj = cameraName;
		msg.setTarget(hdlr);
		msg.what = VidyoFragment.SWITCH_CAMERA;
		msg.sendToTarget();
	}

	/**
	 * The text is carried in the Message's Bundle under the key "text", not in obj.
	 */
	public void messageBox(String sMsg) {
		Bundle b = new Bundle();
		b.putString("text", sMsg);
		Message m = Message.obtain();
		m.what = VidyoFragment.MSG_BOX;
		m.setData(b);
		m.setTarget(hdlr);
		m.sendToTarget();
		return;
	}

	public void callEndedCallback() {
		Log.d(TAG, "Call ended received!");
		Message msg = Message.obtain();
		msg.setTarget(hdlr);
		msg.what = VidyoFragment.CALL_ENDED;
		msg.sendToTarget();
	}

	public void callStartedCallback() {
		Log.d(TAG, "Call started received!");
		Message msg = Message.obtain();
		msg.setTarget(hdlr);
		msg.what = VidyoFragment.CALL_STARTED;
		msg.sendToTarget();
	}

	public void loginSuccessfulCallback() {
		Log.d(TAG, "Login Successful received!");
		Message msg = Message.obtain();
		msg.setTarget(hdlr);
		msg.what = VidyoFragment.LOGIN_SUCCESSFUL;
		msg.sendToTarget();
	}

	public void libraryStartedCallback() {
		Log.d(TAG, "Library started received!");
		Message msg = Message.obtain();
		msg.setTarget(hdlr);
		msg.what = VidyoFragment.LIBRARY_STARTED;
		msg.sendToTarget();
	}

	public void setHandler(Handler h) {
		hdlr = h;
	}

	/**
	 * Native handle from Construct; 0 means construction failed.
	 */
	long address;

	//endregion


	private Primus primus;
	/**
	 * Created lazily in getTracker and then reused.
	 */
	private Tracker mPiwikTracker;

	/**
	 * Passes a null sltLogin, so the realm id is derived from the username.
	 */
	public void performLogin(String username, String password, String ssoToken, UserData userData, Runnable runnable) {
		performLogin(username, password, ssoToken, userData, null, runnable);
	}

	/**
	 * A non-empty username in userData overrides the argument. The realm id is the SHA-512 of the
	 * username, or of the password when sltLogin is non-empty, and it is stored before openRealm
	 * runs; RealmHelper was given the same Preferences in its constructor. userData and runnable
	 * must be non-null.
	 */
	public void performLogin(String username, final String password, final String ssoToken, final UserData userData, String sltLogin, final Runnable runnable) {
		if (TextUtils.isEmpty(userData.getUserName())) {
			preferences.setUsername(username);
		} else {
			preferences.setUsername(userData.getUserName());
			username = userData.getUserName();
		}
		preferences.setUserId(userData.getUserId());
		preferences.setRealmId(TextUtils.isEmpty(sltLogin) ? StringUtils.toSha512(username) : StringUtils.toSha512(password));
		Crashlytics.setUserIdentifier(preferences.getPartnerId());
		Crashlytics.setString(getString(R.string.support_tag_user_hash), StringUtils.toSha256Str(username));
		realmHelper.openRealm(true);

		// The reassigned username cannot be captured by the anonymous task, so a final copy is
		// taken.
		final String finalUsername = username;
		new UnpackPhotoTask(userData) {
			@Override
			protected void onPostExecute(String path) {
				userData.setPhotoUrl(path);
				realmHelper.performLogin(finalUsername, password, ssoToken, userData);
				Logger.d("Login performed");

				Intent intent = new Intent(context, UrbaniGcmTokenRegIntentService.class);
				context.startService(intent);

				eventBus.post(new LoginSuccessEvent(finalUsername));
				runnable.run();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Images default to both memory and disk caching; crash reporting is wired up through Fabric.
	 */
	private void initThirdPartyLibs() {
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
				.build();
		imageLoader.init(config);

		Fabric.with(this, new Crashlytics());
	}

	/**
	 * Ends the Primus connection first, sends CallService the "ignore" action, then stops the
	 * heartbeat. Clearing realm id, Primus URL, intake id and auth token before openRealm means
	 * the Realm is reopened without the logged-out user's id.
	 */
	public void performLogout() {
		primusUnsubscribe();

		startService(new Intent(this, CallService.class).setAction("ignore"));

		if (isHeartBeating.compareAndSet(true, false)) {
			uiHandler.removeCallbacks(heartBeat);
		}
		preferences.resetCallNotifCount(null);

		preferences.setRealmId(null);
		preferences.setPrimusUrl(null);
		preferences.setIntakeId(null);
		preferences.setAuthToken(null);

		realmHelper.openRealm(true);
		Logger.d("Logout performed");
	}


	/**
	 * Only the false-to-true transition posts the runnable, so repeated calls never queue two
	 * loops, and the first beat runs right away.
	 */
	public void startHeartBeating() {
		Logger.d("startHeartBeating");
		if (isHeartBeating.compareAndSet(false, true)) {
			uiHandler.post(heartBeat);
		}
	}

	/**
	 * Does nothing when stopped; otherwise drops the pending beat and runs one now, which also
	 * restarts the 30-second timer.
	 */
	public void restartHeartBeating() {
		Logger.d("restartHeartBeating");
		if (isHeartBeating.get()) {
			uiHandler.removeCallbacks(heartBeat);
			uiHandler.post(heartBeat);
		}
	}

	public void stopHeartBeating() {
		if (isHeartBeating.compareAndSet(true, false)) {
			uiHandler.removeCallbacks(heartBeat);
		}
	}

	public void sendHeartBeat(final String notifyId) {
		sendHeartBeat(notifyId, false);
	}

	/**
	 * A one-off beat posted to the UI thread; it does not reschedule itself and uses the same
	 * credential check as the periodic loop, but also passes notifyId and the ignore-response
	 * flag.
	 */
	public void sendHeartBeat(final String notifyId, final boolean shouldIgnoreResponse) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Profile profile = realmHelper.getProfile();
				if (profile != null) {
					String token = profile.getSsoToken();
					String username = profile.getUsername();
					String password = profile.getPassword();
					String partnerId = preferences.getPartnerId();
					String authToken = preferences.getAuthToken();
					if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(authToken)) && !TextUtils.isEmpty(token)) {
						Logger.d("sendHeartbeat2 notify_id=%s", notifyId);
						getWebApi().sendHeartbeat(username, password, token, partnerId, notifyId, false, shouldIgnoreResponse);
					}
				}
			}
		});
	}

	/**
	 * Order matters: Realm.init comes before RealmHelper is built, and the statics are set before
	 * anything can call the getters. A sticky UNKNOWN bandwidth event and an UNKNOWN queue entry
	 * give readers a starting value, and stale call data and counters are cleared before Primus
	 * subscribes using the stored URL and profile.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Realm.init(this);
		instance = this;
		context = this;
		uiHandler = new Handler();
		preferences = new Preferences(this);
		webApi = new WebApi(this);
		realmHelper = new RealmHelper(preferences);
		initThirdPartyLibs();
		FontCache.cacheFonts();
		eventBus.postSticky(new BandwidthMeasuredEvent(ConnectionQuality.UNKNOWN));

		// From Android N, CONNECTIVITY_ACTION is delivered only to receivers registered at
		// runtime, so the receiver is registered here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		ConnectivityReceiver.postConnectivityEvent(this);
		fifoTestConnections.add(ConnectionQuality.UNKNOWN);
		preferences.resetCallNotifCount(null);
		realmHelper.clearTokboxData();
		primusSubscribe();
		Injector.init(this);
	}

	/**
	 * The platform does not call this on production devices, so this cleanup cannot be relied on
	 * there.
	 */
	@Override
	public void onTerminate() {
		Logger.d("!!!!!onTerminate!!!!!");
		primusUnsubscribe();
		realmHelper.closeRealm();
		super.onTerminate();
	}

	/**
	 * Synchronized so concurrent first calls build just one tracker; its URL, site id and dispatch
	 * interval come from resources.
	 */
	public synchronized Tracker getTracker() {
		if (null == mPiwikTracker) {
			mPiwikTracker = Piwik.getInstance(this).newTracker(new TrackerConfig(getString(R.string.piwik_url),
					getResources().getInteger(R.integer.piwik_site_id), getString(R.string.app_name)));
			mPiwikTracker.setDispatchInterval(getResources().getInteger(R.integer.piwik_dispatch_period));
		}
		return mPiwikTracker;
	}

	/**
	 * Always ends any existing connection first, so at most one Primus connection exists. It
	 * connects only when both a Primus URL and an SSO token are stored, and the callback receives
	 * the installation id.
	 */
	public void primusSubscribe() {
		primusUnsubscribe();
		String primusUrl = preferences.getPrimusUrl();
		Profile profile = realmHelper.getProfile();
		String ssoToken = profile == null ? null : profile.getSsoToken();
		if (!TextUtils.isEmpty(primusUrl) && !TextUtils.isEmpty(ssoToken)) {
			Logger.d("Primus %s", Thread.currentThread().getName());
			primus = Primus.connect(primusUrl);
			primus.setDataCallback(new PrimusDataCallbackImpl(primus, ssoToken, getAppInstallId()));
		}
	}

	public void primusUnsubscribe() {
		if (primus != null) {
			primus.end();
			primus = null;
		}
	}

	/**
	 * isValid excludes Realm objects that were deleted or whose Realm is closed, so stale profiles
	 * trigger no request.
	 */
	public void renewProfile() {
		Profile profile = realmHelper.getProfile();
		if (profile != null && profile.isValid()) {
			String username = profile.getUsername();
			String password = profile.getPassword();
			String ssoToken = profile.getSsoToken();
			String partnerId = preferences.getPartnerId();
			webApi.requestProfile(username, password, partnerId, ssoToken);
		}
	}

	/**
	 * The SLT-related values and authToken below live only in static memory, not in preferences,
	 * so they are gone after the process restarts.
	 */
	public static String getSlt() {
		return slt;
	}

	public static void setSlt(String slt) {
		Application.slt = slt;
	}

	public static String getPartnerUrlForSlt() {
		return partnerUrlForSlt;
	}

	public static void setPartnerUrlForSlt(String partnerUrlForSlt) {
		Application.partnerUrlForSlt = partnerUrlForSlt;
	}

	public static void setAuthToken(String authToken) {
		Application.authToken = authToken;
	}

	public static String getAuthToken() {
		return authToken;
	}

	public static Partner getPartnerForSlt() {
		return partnerForSlt;
	}

	public static void setPartnerForSlt(Partner partnerForSlt) {
		Application.partnerForSlt = partnerForSlt;
	}

	public static String getUserNameFromSlt() {
		return userNameFromSlt;
	}

	public static void setUserNameFromSlt(String userNameFromSlt) {
		Application.userNameFromSlt = userNameFromSlt;
	}
}
