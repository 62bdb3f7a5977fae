/*
 * Receives GCM push messages and, on the handler from Application.getUiHandler(), decides whether
 * to show a system notification, broadcast an in-app check-in, or pass the payload to PushUtils. A
 * message is handled only if notifications are allowed, a profile exists with terms of use agreed,
 * and no password reset is pending. When neither BaseActivity nor TooltipActivity reports itself
 * visible, showNotification chooses by bundle keys: one of three consult values in "new_status"
 * gives a notification that opens MainActivity, a "visit_status" type posts a sticky
 * VisitUpdateOnStartEvent, and an "AppointmentLinkID" gives a check-in notification with Check in
 * and Ignore actions. While the app is visible, appointment pushes are sent as a CHECK_IN_ACTION
 * broadcast carrying an Appointment instead.
 */
package com.torsalia.urbani.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.CallService;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.activity.TooltipActivity;
import com.torsalia.urbani.bus.VisitUpdateOnStartEvent;
import com.torsalia.urbani.model.json.Appointment;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.PushUtils;
import com.google.android.gms.gcm.GcmListenerService;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class UrbaniGcmListenerService extends GcmListenerService {

    /**
     * Serves three roles: the broadcast action in onMessageReceived, the intent action for
     * MainActivity in the check-in notification, and the tag under which that notification is
     * posted.
     */
    public static final String CHECK_IN_ACTION = "check_in";
    /**
     * Action delivered to CallService both by the Ignore button and when the check-in notification
     * is swiped away.
     */
    public static final String IGNORE_CHECK_IN_ACTION = "ignore_check_in";
    /**
     * onMessageReceived posts all of its work to this handler instead of doing it on the thread
     * that delivered the message.
     */
    private final Handler uiHandler = Application.getUiHandler();
    private final Preferences preferences = Application.getPreferences();
    private final RealmHelper realmHelper = Application.getRealmHelper();
    /**
     * Parses server start times; createCheckInNotification sets its zone to GMT before each parse,
     * so server times are read as GMT.
     */
    private SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * The embedded newline puts the date and the 12-hour time on separate lines; it uses the
     * default zone, so a GMT start time is shown as local time.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMMM dd, yyyy\nhh:mm aa", Locale.getDefault());

    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        Logger.d("Push %s", data);
        // The bundle is captured as a final local so the posted Runnable can read it later.
        uiHandler.post(new Runnable() {

            @Override
            public void run()  {
                Profile profile = realmHelper.getProfile();
                // All four conditions must hold; if any fails the push is dropped with no
                // notification, broadcast or PushUtils call.
                if (preferences.areNotifsAllowed() && profile != null &&
                        profile.isTermsOfUseAgreed() && !preferences.getResetPassword()) {
                    // Background case goes to showNotification; the two branches below handle
                    // pushes while an app screen is in front.
                    if (!BaseActivity.isActivityVisible() && !TooltipActivity.isVisible()) {
                        showNotification(data);
                    }  else if (data.get("AppointmentLinkID") != null && !preferences.isAppointmentsHidden()) {
                        Logger.d("Push bundle = " + data.toString());
                        // Built from the same bundle keys that createCheckInNotification reads, so
                        // both paths carry the same appointment fields.
                        Appointment appointment = new Appointment();
                        appointment.setServiceLine(data.getString("serviceline"));
                        appointment.setStartDate(data.getString("start_date"));
                        // Duration may arrive as text or as an int: a string "30" is parsed to 30;
                        // if getString gives null or empty, for example because the value is
                        // stored as the int 45, getInt reads 45, and a missing key yields 0.
                        String durationStr = data.getString("duration");
                        int duration;
                        if (TextUtils.isEmpty(durationStr)) {
                            duration = data.getInt("duration");
                        } else {
                            duration = Integer.parseInt(durationStr);
                        }
                        appointment.setDuration(duration);
                        String appointmentLinkId = data.getString("AppointmentLinkID");
                        appointment.setAppointmentLinkID(appointmentLinkId);
                        // Receivers registered for CHECK_IN_ACTION get the appointment under
                        // "APPOINTMENT_EXTRA"; no system notification is shown on this path.
                        Intent intent = new Intent(UrbaniGcmListenerService.CHECK_IN_ACTION);
                        intent.putExtra("APPOINTMENT_EXTRA", appointment);
                        sendBroadcast(intent);
                    } else {
                        // Every other foreground push, including status pushes, is left to
                        // PushUtils.
                        PushUtils.processPush(data);
                    }
                }
            }
        });
    }

    /**
     * Builds a notification whose tap reopens MainActivity with the intake id and visit status as
     * extras.
     */
    private Notification createNotification(String title, String text, String intakeId, String visitStatus) {
        Logger.d("createNotification title=%s, text=%s, intakeId=%s", title, text, intakeId);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity is brought forward and receives
        // the intent instead of a new copy being stacked, and activities above it are closed.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("IntakeID", intakeId);

        notificationIntent.putExtra("visit_status", visitStatus);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
        // PendingIntent whose extras are replaced by the latest call; FLAG_ONE_SHOT lets it fire
        // only once.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes it on tap, and setOnlyAlertOnce(false) makes each re-post under the
        // same id play the sound again.
        return new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.icon_my_care : R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentIntent(contentIntent)
                .build();
    }

    private Notification createCheckInNotification(String serviceLine, String startDate,
                                                   int duration, String appointmentLinkId) {

        // Extras reuse the push's own key names so MainActivity can read them the way the listener
        // reads the bundle.
        Intent checkInIntent = new Intent(this, MainActivity.class)
                .setAction(CHECK_IN_ACTION);
        checkInIntent.putExtra("serviceline", serviceLine);
        checkInIntent.putExtra("start_date", startDate);
        checkInIntent.putExtra("duration", duration);
        checkInIntent.putExtra("AppointmentLinkID", appointmentLinkId);
        dateFormatServer.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            // If parsing fails, date stays null and the message below shows only the service line.
            date = dateFormatServer.parse(startDate);
        } catch (ParseException e) {
            Logger.e(e);
        }
        Intent ignoreIntent = new Intent(this, CallService.class)
                .setAction(IGNORE_CHECK_IN_ACTION);
        // The check-in PendingIntent serves both the tap and the Check in action; the ignore one
        // serves the Ignore action and, through setDeleteIntent, a swipe-away.
        PendingIntent checkInPi = PendingIntent.getActivity(this, 0, checkInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent ignorePi = PendingIntent.getService(this, 0, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Gives the service line, then on a new line the start_date label followed by the two-line
        // local date and time from dateTimeFormat.
        String message =  serviceLine + (date != null ?
                "\n" + getString(R.string.start_date) + " " + dateTimeFormat.format(date) : "");
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Unlike createNotification, auto-cancel is not set here, so tapping the notification does
        // not remove it.
        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.appointments_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setOnlyAlertOnce(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(alarmSound)
                .setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.icon_my_care : R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentIntent(checkInPi)
                .setDeleteIntent(ignorePi)
                .addAction(R.color.transparent, getString(R.string.checkin), checkInPi)
                .addAction(R.color.transparent, getString(R.string.ignore), ignorePi)
                .build();
    }

    /**
     * Does nothing when data is null; otherwise the keys are checked in order: "new_status", then
     * "AppointmentLinkID", then the PushUtils fallback.
     */
    private void showNotification(Bundle data) {
        Logger.d("showNotification %s", data);
        Notification notification;
        if (data != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (data.getString("new_status") != null) {
                String visitStatus = data.getString("new_status");
                // Compared case-insensitively; any other status posts a notification only through
                // the visit_status branch below, or is dropped.
                if ("ConsultAssigned".equalsIgnoreCase(visitStatus) || "ConsultCancelled".equalsIgnoreCase(visitStatus) || "ConsultCompleted".equalsIgnoreCase(visitStatus)) {
                     notification = createNotification(data.getString("message"), data.getString("message_body"), data.getString("IntakeID"), visitStatus);
                    if (notificationManager != null && notification != null) {
                        // Posted with id 0 and no tag, so a new consult notification replaces the
                        // previous one; check-in notifications use the CHECK_IN_ACTION tag and do
                        // not collide with it.
                        notificationManager.notify(0, notification);
                    }
                } else if ("visit_status".equalsIgnoreCase(data.getString("type"))) {
                    VisitUpdateOnStartEvent visitUpdateOnStartEvent = new VisitUpdateOnStartEvent(data);
                    // Sticky posting keeps the latest event in EventBus, so a subscriber that
                    // registers later still receives it.
                    EventBus.getDefault().postSticky(visitUpdateOnStartEvent);
                }
            } else if (data.get("AppointmentLinkID") != null && !preferences.isAppointmentsHidden()) {
                // Same string-or-int duration handling as in onMessageReceived.
                String durationStr = data.getString("duration");
                int duration;
                if (TextUtils.isEmpty(durationStr)) {
                    duration = data.getInt("duration");
                } else {
                    duration = Integer.parseInt(durationStr);
                }
                // Appointment pushes are also dropped here when the user has hidden appointments,
                // because the branch condition checks isAppointmentsHidden.
                notification = createCheckInNotification(data.getString("serviceline"),
                        data.getString("start_date"), duration, data.getString("AppointmentLinkID"));
                if (notificationManager != null && notification != null) {
                    notificationManager.notify(CHECK_IN_ACTION, 0, notification);
                }
            } else {
                PushUtils.processPush(data);
            }
        }
    }
}
