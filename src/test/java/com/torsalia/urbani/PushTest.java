/*
 * Checks push registration, push messages and the realtime channel, each test starting from the
 * demo login CallRun provides and reading the backend's per-user state as JSON. The token test
 * compares the token in the app's preferences with the one the server holds, before and after a
 * refresh. The message tests hand bundles to the app's listener service, with the activity stopped
 * or in front, and look at what the notification manager or the screen shows. The last test sends
 * a message over the WebSocket and follows the logout it causes until the server counts no open
 * connection.
 */
package com.torsalia.urbani;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.torsalia.urbani.gcm.UrbaniGcmListenerService;
import com.torsalia.urbani.gcm.UrbaniInstanceIDListenerService;
import com.torsalia.urbani.gui.fragment.LoginFragment;
import com.torsalia.urbani.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and push messages. GCM itself cannot run here: its stand-in gives tokens from
 * the install's id, and a push message is delivered by starting the app's listener service as
 * Google's service does. The Primus channel is real: a WebSocket to the backend stand-in.
 */
public class PushTest extends CallRun {

    @Test
    public void loginRegistersThePushTokenAndARefreshRegistersTheNewOne() {
        logInAsDemo();
        Preferences preferences = Application.getPreferences();
        final String token = preferences.getGcmToken();
        // Login has already sent the token, so the one saved on the device and the one at the
        // server must be equal.
        assertEquals(token, state("demo").get("pushToken").getAsString());
        assertEquals("http://127.0.0.1:18080/primus", preferences.getPrimusUrl());

        // Play services drop the install's id: its tokens change and the app is told to refresh.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        // Starting the listener with the instance-id action is how the app learns that its token
        // must be fetched and registered again.
        app.startService(new Intent(app, UrbaniInstanceIDListenerService.class)
                .setAction(InstanceIDListenerService.ACTION_INSTANCE_ID));
        // The new registration reaches the server asynchronously, so the test waits for the stored
        // token to change.
        waitFor("the new token at the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !token.equals(state("demo").get("pushToken").getAsString());
            }
        });
        assertEquals(Application.getPreferences().getGcmToken(), state("demo").get("pushToken").getAsString());
    }

    @Test
    public void pushesInTheBackgroundBecomeNotifications() {
        logInAsDemo();
        // Pausing and stopping the activity puts the app in the background, where pushes are
        // expected to become system notifications instead of in-app notices.
        controller.pause().stop();

        Bundle status = new Bundle();
        status.putString("type", "visit_status");
        status.putString("new_status", "ConsultCompleted");
        status.putString("IntakeID", "4711");
        status.putString("message", "Your visit is complete");
        status.putString("message_body", "Your care plan is ready.");
        receivePush(status);
        // This bundle has no type key; it is told apart only by its appointment fields.
        Bundle appointment = new Bundle();
        appointment.putString("AppointmentLinkID", "AP-77");
        appointment.putString("serviceline", "General Medicine");
        appointment.putString("start_date", "2030-01-02 15:30:00");
        appointment.putString("duration", "20");
        receivePush(appointment);

        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("two notifications", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).size() == 2;
            }
        });
        // The visit notification is posted with no tag and the check-in one with the tag
        // "check_in", both with id 0; the tag alone tells them apart.
        Notification visit = shadowOf(manager).getNotification(null, 0);
        assertEquals("Your visit is complete", shadowOf(visit).getContentTitle().toString());
        // The saved intent of the content intent carries the intake id and the new status, so a
        // tap opens that visit.
        Intent open = shadowOf(visit.contentIntent).getSavedIntent();
        assertEquals("4711", open.getStringExtra("IntakeID"));
        assertEquals("ConsultCompleted", open.getStringExtra("visit_status"));

        Notification checkIn = shadowOf(manager).getNotification("check_in", 0);
        assertEquals(2, checkIn.actions.length);
        // The first action's intent must carry the appointment link id.
        assertEquals("AP-77", shadowOf(checkIn.actions[0].actionIntent).getSavedIntent().getStringExtra("AppointmentLinkID"));
    }

    /** A cancellation of another visit with its message suppressed shows no notice. */
    @Test
    public void aSuppressedCancellationShowsNoNotice() {
        logInAsDemo();
        Bundle cancelled = new Bundle();
        cancelled.putString("type", "visit_status");
        cancelled.putString("new_status", "ConsultCancelled");
        cancelled.putString("IntakeID", "4711");
        cancelled.putString("suppress_message", "1");
        // Here the activity is in front and the service's handler is called directly; the null
        // view shows that no in-app notice was put on screen.
        Robolectric.setupService(UrbaniGcmListenerService.class).onMessageReceived("gcm", cancelled);
        idle();
        assertNull(find(R.id.top_notif_text));
    }

    @Test
    public void aPasswordChangeOnTheRealtimeChannelLogsOutAndClosesIt() {
        logInAsDemo();
        // sendPush is expected to return 1; the message goes over the realtime channel, not GCM,
        // and its suppress_message of 0 leaves it shown.
        assertEquals(1, backend.Backend.provider().sendPush("demo",
                "{\"type\":\"password_changed\",\"message\":\"Password changed\",\"message_body\":\"Please log in again.\",\"suppress_message\":0}"));

        waitForScreen(LoginFragment.class);
        // The logout is not enough: the server must also count zero open connections for the user,
        // and the stored channel URL must be empty.
        waitFor("the channel to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state("demo").get("primusConnections").getAsInt() == 0;
            }
        });
        assertTrue(TextUtils.isEmpty(Application.getPreferences().getPrimusUrl()));
    }
}
