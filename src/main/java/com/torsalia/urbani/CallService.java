/*
 * Runs as a started service that turns incoming-call signals into notifications, sticky
 * IncomingCallEvent posts and activity launches. Each start command carries an action. Answer
 * actions either send the user to MainActivity for approval or open the activity for the stored
 * call's type. Ignore and close actions post or clean up and then stop the service, and any other
 * action announces a ringing call. Call details come from the record held by realmHelper, and the
 * ring notification's button feeds back into onStartCommand as an answer_video start. onCreate
 * enters the foreground first, and every start command leaves it before deciding what to show.
 */
package com.torsalia.urbani;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.activity.PexipActivity;
import com.torsalia.urbani.activity.TokboxActivity;
import com.torsalia.urbani.activity.VidyoActivity;
import com.torsalia.urbani.bus.IncomingCallEvent;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.StringUtils;

import com.torsalia.urbani.web.WebApi;
import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Service for background listening to incoming calls and show notification with an "accept video" button.
 */
public final class CallService extends Service {
    /**
     * Intent actions handled by onStartCommand; answer_video and answer_audio also set the session
     * mode, while answer leaves it unchanged.
     */
    public static final String ANSWER_ACTION = "answer";
    public static final String ANSWER_VIDEO_ACTION = "answer_video";
    public static final String ANSWER_AUDIO_ACTION = "answer_audio";
    public static final String IGNORE_ACTION = "ignore";
    public static final String CLOSE_SELF = "close";

    /**
     * Byte extra key; only ANSWER_TYPE_APPROVED marks an answer as already approved, and a missing
     * extra reads as ANSWER_TYPE_DEFAULT.
     */
    public static final String ANSWER_TYPE = "com.torsalia.urbani.answer_type";
    public static final byte ANSWER_TYPE_DEFAULT = 0;
    public static final byte ANSWER_TYPE_APPROVED = 1;

    /**
     * Id for the ringing notification, distinct from the ids 1 and 2 used by the placeholder
     * foreground notifications set up in onCreate.
     */
    private static final int ONGOING_NOTIFICATION_ID = 6000;

    /**
     * Shared objects taken from Application when the service instance is constructed, which
     * happens before onCreate runs.
     */
    private final EventBus eventBus = Application.getEventBus();

    private final RealmHelper realmHelper = Application.getRealmHelper();
    private final Preferences preferences = Application.getPreferences();

    /**
     * Started-only service: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the ringing notification, whose single action restarts this service with
     * ANSWER_VIDEO_ACTION; title and text come from the stored call record and are empty when
     * there is none.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Notification createNotification() {
        Tokbox tokbox = realmHelper.getTokbox();
        Intent answerVideoIntent = new Intent(this, CallService.class).setAction(CallService.ANSWER_VIDEO_ACTION);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every ring. The
        // start command it sends has no ANSWER_TYPE extra, so whether that answer counts as
        // approved rests on isPexipCallApproved.
        PendingIntent answerVideoPi = PendingIntent.getService(this, 0, answerVideoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "mycare_channel_01debug";
            String channelName = "MyCare Channel";
            // IMPORTANCE_HIGH lets the ring appear as a heads-up alert on O and above; creating a
            // channel whose id already exists does not add a second one, so repeating this on each
            // ring does not duplicate it.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(tokbox != null ? tokbox.getTitle() : "")
                    .setContentText(tokbox != null ? tokbox.getNotifText() : "")
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setSound(Settings.System.DEFAULT_RINGTONE_URI, AudioManager.STREAM_RING)
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_my_care : R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .addAction(R.drawable.ic_accept_video, getString(R.string.accept_video), answerVideoPi);
            return builder.build();
        } else {
            // Before O there are no notification channels, so PRIORITY_MAX carries the urgency
            // instead.
            return new NotificationCompat.Builder(this)
                    .setContentTitle(tokbox != null ? tokbox.getTitle() : "")
                    .setContentText(tokbox != null ? tokbox.getNotifText() : "")
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSound(Settings.System.DEFAULT_RINGTONE_URI, AudioManager.STREAM_RING)
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_my_care : R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .addAction(R.drawable.ic_accept_video, getString(R.string.accept_video), answerVideoPi)
                    .build();
        }
    }

    /**
     * Enters the foreground as soon as the service is created; on O and above the notification
     * needs a channel, so a separate helper builds one, while older versions use an empty
     * Notification with id 1.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.torsalia.urbani.debug";
        String channelName = "MyCare Background Service";
        // IMPORTANCE_NONE makes this placeholder channel silent and keeps its notifications out of
        // view; it lasts only until onStartCommand calls stopForeground.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.icon_my_care)
                .setContentTitle("App is running in background")
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, as when the system recreates the sticky service, leaves the action null
        // and the call unapproved.
        String action = null;
        boolean isApprovedCall = false;

        if (intent != null) {
            action = intent.getAction();
            isApprovedCall = intent.getByteExtra(ANSWER_TYPE, ANSWER_TYPE_DEFAULT) == ANSWER_TYPE_APPROVED;
        }
        Logger.d("onStartCommand intent = %s, isApprovedCall = %s", intent, isApprovedCall);
        // Drops the placeholder foreground state from onCreate, or a previous ring notification,
        // before handling this action; only the default branch may enter the foreground again.
        stopForeground(true);
        // A switch on a null String throws NullPointerException, so the action goes through
        // StringUtils.nullSafe first.
        switch (StringUtils.nullSafe(action)) {
            case ANSWER_ACTION:
            case ANSWER_AUDIO_ACTION:
            case ANSWER_VIDEO_ACTION:
                Tokbox tokbox = realmHelper.getTokbox();
                boolean isPexipCallApproved = isPexipCallApproved(tokbox);
                Logger.d("onStartCommand isPexipCallApproved = %s", isPexipCallApproved);
                // Without the approved extra and without a recent qualifying call record, the
                // answer only posts APPROVING and brings up MainActivity.
                if (!isApprovedCall && !isPexipCallApproved) {  // incoming call
                    eventBus.postSticky(new IncomingCallEvent(IncomingCallEvent.State.APPROVING));

                    Intent intentStartApp = new Intent(CallService.this, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    intentStartApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentStartApp);
                } else {        // approved call accepted
                    Logger.d("onStartCommand tokbox=%s", tokbox);
                    // With no stored call record nothing is launched, but the service is still
                    // stopped below.
                    if (tokbox != null) {
                        Application.CallType callType = Application.callTypeByName(tokbox.getType());
                        // Only the explicit audio or video answer changes the session mode; a
                        // plain answer keeps whatever mode was set before.
                        if(!TextUtils.isEmpty(action) && !action.equals(ANSWER_ACTION)){
                            Preferences preferences = Application.getPreferences();
                            if(preferences != null){
                                preferences.setSessionMode(action.equals(ANSWER_VIDEO_ACTION) ? Preferences.SESSION_MODE_VIDEO : Preferences.SESSION_MODE_AUDIO);
                                Logger.d("onStartCommand setSessionMode action = %s", action);
                            }
                        }

                        Logger.d("onStartCommand callType=%s", callType);
                        // Each call type opens its own activity and then posts ANSWERED; a value
                        // matching none of these cases launches nothing.
                        switch (callType) {
                            case OPENTOK:
                                Intent opentokIntent = new Intent(CallService.this, TokboxActivity.class);
                                opentokIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(opentokIntent);
                                eventBus.postSticky(new IncomingCallEvent(IncomingCallEvent.State.ANSWERED));
                                break;
                            case VIDYO:
                                Intent vidyoIntent = new Intent(CallService.this, VidyoActivity.class);
                                vidyoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(vidyoIntent);
                                eventBus.postSticky(new IncomingCallEvent(IncomingCallEvent.State.ANSWERED));
                                break;
                            case PEXIP:
                                Intent pexipIntent = new Intent(CallService.this, PexipActivity.class);
                                pexipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(pexipIntent);
                                eventBus.postSticky(new IncomingCallEvent(IncomingCallEvent.State.ANSWERED));
                                break;
                        }
                    }
                }
                // Stops the service and closes the notification shade so the launched activity is
                // not hidden behind it.
                stopSelf();
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            case IGNORE_ACTION:
                // Declining posts ENDED as a sticky event, so subscribers that register later
                // still see that the call ended.
                eventBus.postSticky(new IncomingCallEvent(IncomingCallEvent.State.ENDED));
                stopSelf();
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            // Removes the notification posted with tag check_in and id 0, then shares the
            // CLOSE_SELF cleanup.
            case "ignore_check_in":
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel("check_in", 0);
                // - fall through
            case CLOSE_SELF:
                stopSelf();
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            default:
                // Any other action signals a ringing call. The counter is incremented on every
                // such start, and only a result of 1 or less rings: a first signal raising it to 1
                // shows the ring, a second raising it to 2 is ignored.
                if (preferences.incAndGetCallNotifCount() <= 1) {
                    Application.getActivity();
                    // display the notification only in the background
                    if (!BaseActivity.isActivityVisible()) {
                        Notification notification = createNotification();
                        // Re-enters the foreground with the ring notification so it persists while
                        // ringing; when an activity is visible no notification is shown, but
                        // CALLING is still posted.
                        startForeground(ONGOING_NOTIFICATION_ID, notification);
                    }

                    eventBus.postSticky(new IncomingCallEvent(IncomingCallEvent.State.CALLING));
                }
                break;
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Treats the stored call as already approved when its timestamp is positive and within the
     * heartbeat period of now, and the saved partner id parses to at least
     * WebApi.BASE_URL_SWITCHER; a missing record or timestamp returns false.
     */
    private boolean isPexipCallApproved(Tokbox tokbox) {
        if (tokbox != null) {
            long tokboxTime = -1;
            if (tokbox.getTimestamp() != null) {
                tokboxTime = tokbox.getTimestamp();
            }
            // getTimeInMillis is epoch milliseconds whatever the time zone, so the GMT calendar
            // only supplies the current instant.
            Calendar curTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            int heartBeatPeriod = Application.getInstance().getHeartbeatTime();
            // Example: with heartBeatPeriod 30000 and a timestamp 12000 ms old, the difference is
            // 12000 and passes; a null timestamp stays -1 and fails. The absolute value also
            // accepts timestamps slightly in the future.
            if (tokboxTime > 0 && Math.abs(curTime.getTimeInMillis() - tokboxTime) <= heartBeatPeriod) {
                Preferences preference = Application.getPreferences();
                String partnerId = preference.getPartnerId();
                // A blank or non-numeric partner id leaves partnerNumber at 0; a parse error is
                // logged, not thrown.
                int partnerNumber = 0;
                if (!TextUtils.isEmpty(partnerId)) {
                    try {
                        partnerNumber = Integer.parseInt(partnerId);
                    } catch (NumberFormatException e) {
                        Logger.e(e);
                    }
                }
                return partnerNumber >= WebApi.BASE_URL_SWITCHER;
            }
        }
        return false;
    }
}
