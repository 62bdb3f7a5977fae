/*
 * Exercises the app's link handling under Robolectric. Each test sets up server state through
 * Backend.provider(), logs in or launches, and then hands a VIEW intent to the activity. The
 * intent goes either to the running activity through controller.newIntent or in as the launch
 * intent, and the test waits for the screen the link should open. Every link carries
 * partner_id=1001, the same partner logInToDashboard uses, so the app sees a link for the partner
 * already in use. The notification test stops the activity before the push arrives, replays the
 * saved intent of the notification's action, and then reads the visit the realm helper stored.
 */
package com.torsalia.urbani;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.LoginFragment;
import com.torsalia.urbani.gui.fragment.NotifRequestFragment;
import com.torsalia.urbani.gui.fragment.appointments.AppointmentFragment;
import com.torsalia.urbani.gui.fragment.history.HistorySummaryFragment;
import com.torsalia.urbani.gui.fragment.history.VisitCanceledHistoryDetailsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CurrentLocationFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Case and appointment links, and the Check in of an appointment notification. Links
 * are the manifest's VIEW intents with scheme "urbani"; GCM cannot run here, so the appointment
 * push is handed to the app's own listener service as Google's service would.
 */
public class CaseLinkTest extends AppRun {

    private static Intent link(String host, String key, String value) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("urbani://" + host + "?" + key + "=" + value + "&partner_id=1001"));
    }

    private static Intent caseLink(String intakeId) {
        return link("opencase", "case_id", intakeId);
    }

    /**
     * Uses partner 1001, matching the partner_id every link carries.
     */
    private void logInToDashboard() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
    }

    @Test
    public void caseLinksOpenTheCancelledAndTheCompletedVisit() {
        backend.Provider provider = backend.Backend.provider();
        String completed = provider.finishedVisit("demo");
        // cancelVisit below cancels this paid visit; the first link then expects it to open as a
        // cancelled visit, with the reason given here.
        String cancelled = provider.paidVisit("demo", "Urgent Care", "Cough");
        provider.cancelVisit("demo");
        logInToDashboard();

        // Delivered to the already running activity, as a link tapped while the app is open.
        controller.newIntent(caseLink(cancelled));
        waitForScreen(VisitCanceledHistoryDetailsFragment.class);
        assertEquals(cancelled, ((VisitCanceledHistoryDetailsFragment) currentFragment()).getVisitId());
        // The reason passed to paidVisit above shows on the cancelled-visit details.
        assertEquals("Cough", ((TextView) find(R.id.reason)).getText().toString());

        // The second link arrives while the cancelled-visit details are showing, so a link must
        // also replace a detail screen, not only the dashboard.
        controller.newIntent(caseLink(completed));
        assertEquals(completed, waitForScreen(HistorySummaryFragment.class).getVisitId());
    }

    @Test
    public void caseLinkBeforeLoginOpensTheVisitOnceLoggedIn() {
        String completed = backend.Backend.provider().finishedVisit("demo");
        grantStorage();
        // The link is the launch intent, before any session exists; the app must keep it until
        // login finishes.
        launch(caseLink(completed));
        waitForScreen(NotifRequestFragment.class);
        click(R.id.btnOk);
        // The link's partner is taken as the activation code.
        waitForScreen(LoginFragment.class);
        type(R.id.name_field, "demo");
        type(R.id.password_field, "demo1234");
        click(R.id.login_button);

        // After login the kept link wins over the default dashboard.
        assertEquals(completed, waitForScreen(HistorySummaryFragment.class).getVisitId());
    }

    @Test
    public void openLinkOfTheCurrentPartnerKeepsTheSession() {
        logInToDashboard();
        // Reads the session token before the activity is destroyed so that the relaunch can be
        // compared against it.
        String session = activity.getRealmHelper().getProfile().getSsoToken();
        controller.pause().stop().destroy();

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("urbani://open?partner_id=1001")));
        waitForScreen(DashboardFragment.class);
        // An unchanged token shows the open link reused the stored session instead of logging in
        // again.
        assertEquals(session, activity.getRealmHelper().getProfile().getSsoToken());
    }

    @Test
    public void appointmentLinkOpensThatAppointment() {
        logInToDashboard();
        // The appointment at index 1 from AppointmentsTest; its AppointmentLinkID goes into the
        // link.
        JsonObject tomorrow = AppointmentsTest.appointment(1);

        controller.newIntent(link("showappointment", "appointment_link_id", tomorrow.get("AppointmentLinkID").getAsString()));
        waitForScreen(AppointmentFragment.class);
        // AppointmentFragment shows before its data arrives, so the test polls until the service
        // name is filled in.
        waitUntil("the appointment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Urgent Care".equals(((TextView) find(R.id.service_name)).getText().toString());
            }
        });
        // When opened from a link, the screen hides its Back button and leaves Check in disabled
        // for this appointment.
        assertTrue(!find(R.id.btnBack).isShown());
        assertTrue(!find(R.id.btnCheckIn).isEnabled());
    }

    @Test
    public void linkToAnUnknownAppointmentShowsTheServerError() {
        logInToDashboard();

        // "AP-0" is an id the server does not know, so the app shows the server's error text in
        // the notice bar.
        controller.newIntent(link("showappointment", "appointment_link_id", "AP-0"));
        waitUntil("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView notice = (TextView) find(R.id.top_notif_text);
                return notice != null && notice.isShown() && "This appointment does not exist".equals(notice.getText().toString());
            }
        });
        // The failed link leaves the user on the dashboard.
        assertTrue(currentFragment() instanceof DashboardFragment);
    }

    @Test
    public void checkInFromTheAppointmentNotification() {
        logInToDashboard();
        JsonObject next = AppointmentsTest.appointment(0);
        // Pausing and stopping first puts the app in the background when the push arrives.
        controller.pause().stop();

        AppointmentsTest.pushAppointment(next);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag "check_in" and id 0.
        Notification notification = shadowOf(manager).getNotification("check_in", 0);

        // The user taps Check in: the activity comes back with the notification's intent.
        controller.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // The activity is restarted and resumed after newIntent, as the system does when it brings
        // a stopped activity back.
        controller.restart().resume();
        waitForScreen(CurrentLocationFragment.class);
        // The started visit is tied to the pushed appointment: its link id and its service line.
        assertEquals(next.get("AppointmentLinkID").getAsString(), activity.getRealmHelper().getVisit().getAppointmentId());
        assertEquals("General Medicine", activity.getRealmHelper().getVisit().getServiceLine());
    }
}
