/*
 * These tests drive the appointments feature through the app's own screens. Each test logs in as
 * demo, reaches an appointment on one of four routes (the list, the detail pager, the dashboard
 * widget or the push dialog), taps check-in and then reads what the app stored. appointment(i)
 * reads the server's record, so the expected values come from the same data the app received.
 * assertCheckedIn is the shared end check for most tests. A push is delivered by calling the
 * listener service's onMessageReceived directly and then letting the app idle.
 */
package com.torsalia.urbani;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsalia.urbani.gcm.UrbaniGcmListenerService;
import com.torsalia.urbani.gui.dialog.AppointmentDialog;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.appointments.AppointmentFragment;
import com.torsalia.urbani.gui.fragment.appointments.AppointmentsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CurrentLocationFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.WaitingRoomFragment;
import com.torsalia.urbani.model.realm.Visit;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The appointments list and detail pager, check-in from the list, the detail, the dashboard
 * and the appointment dialog. The backend stand-in gives the user two appointments at each login:
 * General Medicine in 10 minutes (check-in open) and Urgent Care tomorrow (without notes).
 * Appointment pushes come by GCM, which cannot run here: the push is handed to the app's own
 * listener service as Google's service would.
 */
public class AppointmentsTest extends AppRun {

    /** The user's appointment as the server holds it (0: in 10 minutes, 1: tomorrow). */
    static JsonObject appointment(int index) {
        // The backend state is parsed again on each call, so any change made at the backend after
        // login is seen. An index past the end of the array fails inside Gson rather than
        // returning null.
        return new JsonParser().parse(backend.Backend.provider().state("demo")).getAsJsonObject()
                .getAsJsonArray("appointments").get(index).getAsJsonObject();
    }

    /**
     * Every test starts here; the method returns only once the dashboard fragment is the current
     * screen.
     */
    private void logInToDashboard() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
    }

    /**
     * The wait requires exactly two bound row views, one for each appointment the backend gives.
     * Once it passes, getChildAt(0) and getChildAt(1) in the tests both return rows.
     */
    private RecyclerView openAppointments() {
        logInToDashboard();
        click(R.id.nav_appointments_btn);
        waitForScreen(AppointmentsFragment.class);
        final RecyclerView list = (RecyclerView) find(R.id.appointments_list);
        waitUntil("the appointment rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        return list;
    }

    /** The wizard opened on its first step with the visit seeded from the appointment. */
    private void assertCheckedIn(JsonObject appointment) {
        waitForScreen(CurrentLocationFragment.class);
        Visit visit = activity.getRealmHelper().getVisit();
        // An empty intake id shows that check-in seeded a fresh visit and did not reuse a
        // submitted one. The three feature flags are checked in one assertion, so any single flag
        // that is off fails it.
        assertTrue(TextUtils.isEmpty(visit.getIntakeId()));
        assertEquals(appointment.get("AppointmentLinkID").getAsString(), visit.getAppointmentId());
        assertEquals(appointment.get("serviceline").getAsString(), visit.getServiceLine());
        assertEquals(appointment.get("FormType").getAsString(), visit.getFormType());
        assertEquals(appointment.get("customContent").getAsString(), visit.getCustomContent());
        assertTrue(visit.isInsuranceEnabled() && visit.isPharmacyEnabled() && visit.isMedicalHistoryFormEnabled());
    }

    /**
     * The one-element array lets the anonymous Callable pass its find back out, because captured
     * locals must be final. The slot is cleared on each poll, and only a dialog whose view exists
     * counts. A dismissed dialog the fragment manager still lists is therefore skipped, and when
     * several match, the last one listed wins.
     */
    private AppointmentDialog shownDialog() {
        final AppointmentDialog[] dialog = new AppointmentDialog[1];
        waitUntil("the appointment dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                dialog[0] = null;
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof AppointmentDialog && f.getView() != null) {
                        dialog[0] = (AppointmentDialog) f;
                    }
                }
                return dialog[0] != null;
            }
        });
        return dialog[0];
    }

    /**
     * Four fields of the server record are copied into the Bundle as strings. The message goes to
     * a newly set-up service instance with "gcm" as the sender. idle() lets the app act on the
     * push before callers look for the dialog.
     */
    static void pushAppointment(JsonObject appointment) {
        Bundle push = new Bundle();
        push.putString("AppointmentLinkID", appointment.get("AppointmentLinkID").getAsString());
        push.putString("serviceline", appointment.get("serviceline").getAsString());
        push.putString("start_date", appointment.get("start_date").getAsString());
        push.putString("duration", appointment.get("duration").getAsString());
        Robolectric.setupService(UrbaniGcmListenerService.class).onMessageReceived("gcm", push);
        idle();
    }

    /**
     * Rows follow time order: the appointment due in 10 minutes comes first, and only that row is
     * expected to show a visible check-in container.
     */
    @Test
    public void appointmentsMenuListsTheNextOneWithCheckIn() {
        RecyclerView list = openAppointments();
        View next = list.getChildAt(0);
        assertEquals("General Medicine", text(next, R.id.service_name));
        assertEquals(View.VISIBLE, next.findViewById(R.id.btnCheckInContainer).getVisibility());
        assertEquals("Urgent Care", text(list.getChildAt(1), R.id.service_name));

        next.findViewById(R.id.btnCheckIn).performClick();
        assertCheckedIn(appointment(0));
    }

    /**
     * Both pages are read through find(), and the check-in button is enabled only for the
     * appointment inside its check-in window.
     */
    @Test
    public void appointmentPagerShowsEachAndChecksInOnlyInItsWindow() {
        openAppointments().getChildAt(0).performClick();
        waitForScreen(AppointmentFragment.class);
        assertEquals("General Medicine", text(activity.getWindow().getDecorView(), R.id.service_name));
        assertEquals("Follow-up on your last visit", ((TextView) find(R.id.notes)).getText().toString());
        assertTrue(find(R.id.btnCheckIn).isEnabled());

        // After paging right, the wait polls the service name instead of reading it at once, so
        // the assertions below see tomorrow's page.
        click(R.id.btn_right);
        waitUntil("tomorrow's appointment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Urgent Care".equals(((TextView) find(R.id.service_name)).getText().toString());
            }
        });
        // Tomorrow's appointment has no notes, so the field is empty, and it lies outside the
        // window, so check-in is disabled.
        assertEquals("", ((TextView) find(R.id.notes)).getText().toString());
        assertFalse(find(R.id.btnCheckIn).isEnabled());

        // The wait for an enabled button confirms the pager is back on the first page before the
        // click.
        click(R.id.btn_left);
        waitUntil("the next appointment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.btnCheckIn).isEnabled();
            }
        });
        click(R.id.btnCheckIn);
        assertCheckedIn(appointment(0));
    }

    /**
     * Both conditions must hold together: the widget is visible and its check-in button is
     * enabled, because the widget can show before check-in opens.
     */
    @Test
    public void checkInFromTheDashboardSeedsTheVisitAndOpensTheWizard() {
        logInToDashboard();
        waitUntil("the appointment on the dashboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.appointmentWidget).getVisibility() == View.VISIBLE && find(R.id.btnCheckIn).isEnabled();
            }
        });
        click(R.id.btnCheckIn);
        assertCheckedIn(appointment(0));
    }

    @Test
    public void checkInKeepsAVisitInProgress() {
        // The paid visit is put in place before login, so the app loads it as the visit in
        // progress; the wait below confirms its intake id was stored.
        final String intakeId = backend.Backend.provider().paidVisit("demo", "Urgent Care", "Cough");
        logInToDashboard();
        waitUntil("the visit in progress to be stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return intakeId.equals(activity.getRealmHelper().getVisit().getIntakeId());
            }
        });

        // Checking in from the push dialog must not replace the running visit. The app goes to its
        // waiting room, and the stored visit keeps the earlier intake id and service line with no
        // appointment id.
        pushAppointment(appointment(0));
        shownDialog().getView().findViewById(R.id.check_in_btn).performClick();
        idle();
        waitForScreen(WaitingRoomFragment.class);
        Visit visit = activity.getRealmHelper().getVisit();
        assertEquals(intakeId, visit.getIntakeId());
        assertEquals("Urgent Care", visit.getServiceLine());
        assertTrue(TextUtils.isEmpty(visit.getAppointmentId()));
    }

    @Test
    public void appointmentPushAsksToCheckIn() {
        logInToDashboard();
        JsonObject appointment = appointment(0);

        pushAppointment(appointment);
        AppointmentDialog dialog = shownDialog();
        assertEquals("General Medicine", text(dialog.getView(), R.id.service_name));
        // Cancel closes the dialog (getDialog() returns null afterwards) and leaves the dashboard
        // in place.
        dialog.getView().findViewById(R.id.cancel_btn).performClick();
        idle();
        assertNull(dialog.getDialog());
        assertTrue(currentFragment() instanceof DashboardFragment);

        // Pushing the same appointment again shows the dialog again, so a cancelled appointment is
        // not suppressed; this time check-in goes through.
        pushAppointment(appointment);
        shownDialog().getView().findViewById(R.id.check_in_btn).performClick();
        assertCheckedIn(appointment);
    }
}
