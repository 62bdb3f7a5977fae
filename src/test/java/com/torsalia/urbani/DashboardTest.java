/*
 * UI tests of the logged-in dashboard, built on DashRun's toDashboard, dialog, press and pass
 * helpers. Server-side state is changed through Backend.provider() between steps. Time is then
 * advanced on the main looper with pass or nextHeartbeat, so the app's minute poll or heartbeat
 * picks up the change before waitUntil checks the screen. Activities the app starts do not run by
 * themselves; tests read them with getNextStartedActivity, and where the started screen itself is
 * under test they build it with Robolectric.buildActivity. The private openMenu taps the menu
 * toggle, lets the slide run and asserts that the actions panel is shown.
 */
package com.torsalia.urbani;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torsalia.urbani.activity.DashShowCaseActivity;
import com.torsalia.urbani.activity.TooltipActivity;
import com.torsalia.urbani.gui.dialog.DialEmergencyDialog;
import com.torsalia.urbani.gui.dialog.EmergencyQuestionDialog;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.ProfileFragment;
import com.torsalia.urbani.gui.fragment.RegisterFragment;
import com.torsalia.urbani.gui.fragment.SupportFragment;
import com.torsalia.urbani.gui.fragment.TermOfServiceFragment;
import com.torsalia.urbani.gui.fragment.appointments.AppointmentsFragment;
import com.torsalia.urbani.gui.fragment.history.VisitHistoryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CurrentLocationFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.WaitingRoomFragment;
import com.torsalia.urbani.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.Backend;
import shared.ui.actionscontentview.ActionsContentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dashboard, side menu, support, and the start or resume of a visit. */
public class DashboardTest extends DashRun {

    // ----------------------------------------------------------------------------- dashboard

    /** The next appointment (in 10 minutes) is shown with check-in open; check-in starts its visit. */
    @Test
    public void nextAppointmentIsShownAndCheckedIn() {
        // toDashboard returns only once the system widget shows and the progress bar is gone, so
        // the widget reads below see loaded data.
        toDashboard();
        View widget = find(R.id.appointmentWidget);
        assertTrue(widget.isShown());
        assertEquals("General Medicine", text(widget, R.id.service_name));
        View checkIn = widget.findViewById(R.id.btnCheckIn);
        assertTrue(checkIn.isEnabled());
        // Check-in starts a visit whose service line and appointment id come from this
        // appointment.
        checkIn.performClick();
        waitForScreen(CurrentLocationFragment.class);
        assertEquals("General Medicine", visit().getServiceLine());
        // Appointment ids from the server take the "AP-" form, as in the "AP-0" used for an
        // unknown one.
        assertTrue(visit().getAppointmentId().startsWith("AP-"));
    }

    /** Without a visit the new-visit widget is offered, with no error notice. */
    @Test
    public void userWithoutVisitIsOfferedNewVisit() {
        toDashboard();
        assertTrue(find(R.id.newVisitWidget).isShown());
        assertFalse(find(R.id.recentVisitWidget).isShown());
        // find gives null when no notice bar is attached, so null means no error was shown.
        assertNull(find(R.id.top_notif_text));
    }

    /** The minute poll shows what the server says: appointments the clinic cancelled go away. */
    @Test
    public void appointmentsArePolledEveryMinute() {
        toDashboard();
        assertTrue(find(R.id.appointmentWidget).isShown());
        // Nothing on screen changes yet; the cancellation is seen only when the next poll runs.
        Backend.provider().cancelAppointments("demo");
        // Sixty seconds on the main looper fires the poll; waitUntil then lets its reply land.
        pass(Duration.ofSeconds(60));
        waitUntil("appointment widget hidden", () -> !find(R.id.appointmentWidget).isShown());
    }

    /** The help overlay and a tooltip open over the dashboard and close on a tap. */
    @Test
    public void helpOverlayAndTooltipCloseOnTap() {
        toDashboard();
        click(R.id.nav_help);
        // getNextStartedActivity takes the intent the help button started, which the test checks
        // and then runs itself.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashShowCaseActivity.class.getName(), help.getComponent().getClassName());
        // Building the overlay from that same intent runs it as the app would have started it.
        ActivityController<DashShowCaseActivity> overlay = Robolectric.buildActivity(DashShowCaseActivity.class, help).setup();
        overlay.get().findViewById(R.id.showCaseContainer).performClick();
        // A tap anywhere on the container finishes the overlay.
        assertTrue(overlay.get().isFinishing());

        click(R.id.btnWidgetCamera);
        Intent tip = shadowOf(activity).getNextStartedActivity();
        // The camera button tells the tooltip which icon was picked through the SELECTED_ICON
        // extra; the tooltip text follows from it.
        assertEquals(TooltipActivity.IC_CAMERA_STATE, tip.getStringExtra("SELECTED_ICON"));
        ActivityController<TooltipActivity> tooltip = Robolectric.buildActivity(TooltipActivity.class, tip).setup();
        assertEquals(activity.getString(R.string.tooltip_camera), text(tooltip.get().getWindow().getDecorView(), R.id.tooltip_text));
        tooltip.get().findViewById(R.id.tooltip_container).performClick();
        assertTrue(tooltip.get().isFinishing());
        tooltip.pause().stop().destroy();
        // Only after pause, stop and destroy does the static isCreated flag read false.
        assertFalse(TooltipActivity.isCreated());
    }

    // ----------------------------------------------------------------------------- side menu

    /** Each menu entry opens its section and is marked; Home returns to the dashboard. */
    @Test
    public void menuEntriesOpenTheirSections() {
        toDashboard();
        openMenu();
        click(R.id.nav_appointments_btn);
        waitForScreen(AppointmentsFragment.class);
        assertTrue(((RadioButton) find(R.id.nav_appointments)).isChecked());
        openMenu();
        click(R.id.nav_visits_btn);
        waitForScreen(VisitHistoryFragment.class);
        assertTrue(((RadioButton) find(R.id.nav_visits)).isChecked());
        openMenu();
        click(R.id.nav_home_btn);
        // Half a second lets the menu's slide and the screen change finish before the dashboard is
        // expected.
        pass(Duration.ofMillis(500));
        waitForScreen(DashboardFragment.class);
        assertTrue(((RadioButton) find(R.id.nav_home)).isChecked());
        // Choosing Home moves the mark; the previously checked Visits entry is cleared.
        assertFalse(((RadioButton) find(R.id.nav_visits)).isChecked());
    }

    /** A partner that now takes no booked appointments hides the entry at the next heartbeat. */
    @Test
    public void partnerConfigChangeHidesMenuEntry() {
        toDashboard();
        assertEquals(View.VISIBLE, find(R.id.nav_appointments_btn).getVisibility());
        // Leaves partner 1001 with only "adhoc" visits allowed; the app learns of this only at the
        // next heartbeat, 30 seconds of looper time later.
        Backend.provider().setAllowedVisits("1001", "adhoc");
        nextHeartbeat();
        waitUntil("appointments entry hidden", () -> find(R.id.nav_appointments_btn).getVisibility() == View.GONE);
        // After the change the app is back on, or stays on, the dashboard, with the appointment
        // widget hidden too, while the visit entry is still offered.
        waitForScreen(DashboardFragment.class);
        waitUntil("appointment widget hidden", () -> !find(R.id.appointmentWidget).isShown());
        assertEquals(View.VISIBLE, find(R.id.nav_visit_btn).getVisibility());
    }

    /** Until the profile is filled, the visit entries stay disabled; the profile entry does not. */
    @Test
    public void visitEntriesDisabledUntilProfileIsFilled() {
        // A fresh session on the login screen of partner 1001, for a user who will register and so
        // has no profile yet.
        launchToLogin("1001");
        // The register link is a ClickableSpan inside the label's text; calling the first span's
        // onClick stands for a tap on it.
        TextView register = (TextView) find(R.id.register_label);
        ((Spanned) register.getText()).getSpans(0, register.length(), ClickableSpan.class)[0].onClick(register);
        waitForScreen(RegisterFragment.class);
        type(R.id.name_field, "newbie");
        type(R.id.email_field, "newbie@example.com");
        type(R.id.password_field, "Secret123");
        type(R.id.password_confirm_field, "Secret123");
        ((CheckBox) find(R.id.terms_of_service_checkbox)).setChecked(true);
        click(R.id.register_button);
        waitForScreen(TermOfServiceFragment.class);
        // The terms' OK button turns on only once the page reports loaded, which LoadedPageShadow
        // triggers for pages given as data.
        waitUntil("terms loaded", () -> find(R.id.btnOk).isEnabled());
        click(R.id.btnOk);
        // A newly registered user is sent to the profile, with the visit, appointment and home
        // entries disabled until it is filled.
        waitForScreen(ProfileFragment.class);
        assertFalse(find(R.id.nav_visit_btn).isEnabled());
        assertFalse(find(R.id.nav_appointments_btn).isEnabled());
        assertFalse(find(R.id.nav_home_btn).isEnabled());
        assertTrue(find(R.id.nav_profile_btn).isEnabled());
    }

    // ------------------------------------------------------------------------------- support

    /** Support opens the partner's support page and a filled-in e-mail to the support address. */
    @Test
    public void supportOpensPartnerPageAndEmail() {
        toDashboard();
        openMenu();
        click(R.id.nav_support_btn);
        waitForScreen(SupportFragment.class);
        assertTrue(((RadioButton) find(R.id.nav_support)).isChecked());

        click(R.id.go_to_support);
        // The support button starts a VIEW intent for the partner's support page.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://partner-a.example/support"), page.getData());

        click(R.id.email_support);
        // The started intent carries the mail intent in its EXTRA_INTENT extra, as a chooser does,
        // so the SENDTO intent is taken from there.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@example.com"), mail.getData());
        // The subject starts with the app name, its version string and "Android ", then further
        // text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Urbani v.10.18.1245-dev, Android "));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body holds the partner's name, a "<label>: demo" line and the SHA-256 string of the
        // user name from StringUtils.
        assertTrue(body, body.contains("Riverside Health"));
        assertTrue(body, body.contains(": demo\n"));
        assertTrue(body, body.contains(StringUtils.toSha256Str("demo")));
    }

    // ----------------------------------------------------------------------------- new visit

    /** New visit from the dashboard: "not an emergency" goes on to the visit's first step. */
    @Test
    public void newVisitAsksEmergencyThenStartsWizard() {
        toDashboard();
        click(R.id.newVisitWidget);
        // The emergency question appears under Navigator.DIALOG_TAG; answering no continues to the
        // visit's first step.
        press(waitForDialog(Navigator.DIALOG_TAG), R.id.no_btn);
        waitForScreen(CurrentLocationFragment.class);
        // The visit records that it is not an emergency, and the Visit menu item is marked.
        assertTrue(visit().isNotEmergencyVisit());
        assertTrue(((RadioButton) find(R.id.nav_visit)).isChecked());
    }

    /** An emergency is sent to the emergency number instead of a visit. */
    @Test
    public void emergencyOffersToDialEmergencyNumber() {
        toDashboard();
        openMenu();
        // The menu's visit entry asks the same emergency question as the dashboard widget.
        click(R.id.nav_visit_btn);
        DialogFragment question = waitForDialog(Navigator.DIALOG_TAG);
        assertTrue(question instanceof EmergencyQuestionDialog);
        press(question, R.id.yes_btn);
        // The dial offer replaces the question under the same tag.
        DialogFragment dial = waitForDialog(Navigator.DIALOG_TAG);
        assertTrue(dial instanceof DialEmergencyDialog);
        press(dial, R.id.positive_button);
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialer with the number and does not call; the app stays on
        // the dashboard.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:911"), call.getData());
        assertTrue(currentFragment() instanceof DashboardFragment);
    }

    /** A paid visit shows its status on the dashboard and resumes in the waiting room, unasked. */
    @Test
    public void paidVisitResumesInWaitingRoom() {
        // The visit is paid before login, so the dashboard shows the recent-visit widget on its
        // first load.
        Backend.provider().paidVisit("demo", "Urgent Care", "Sore throat");
        toDashboard();
        View recent = find(R.id.recentVisitWidget);
        assertTrue(recent.isShown());
        assertEquals("Urgent Care", text(recent, R.id.service_name));
        assertEquals(activity.getString(R.string.waiting_room_title), text(recent, R.id.status));
        recent.performClick();
        waitForScreen(WaitingRoomFragment.class);
        // dialog() is null when nothing is shown, and instanceof is false for null, so this passes
        // both with no dialog and with a dialog of another kind.
        assertFalse(dialog(Navigator.DIALOG_TAG) instanceof EmergencyQuestionDialog);
    }

    // ------------------------------------------------------------------------------------------

    private void openMenu() {
        // Tapping the toggle starts the menu slide, and 500 ms on the looper lets it finish before
        // isActionsShown is checked.
        click(R.id.nav_toggle_menu);
        pass(Duration.ofMillis(500));
        assertTrue(((ActionsContentView) find(R.id.actionsContentView)).isActionsShown());
    }
}
