/*
 * Tests the medical-history screens: the first-time wizard, the review, and each item editor, both
 * from the menu and within a visit. openWizard logs in and opens the wizard from the menu;
 * fillPages answers each ViewPager page and ends on the review. Editor tests then open one editor
 * from the review, save, and check both the review's text and the JSON the server keeps under
 * "medicalHistory", read through serverHistory. Partner 1001 is used with user demo and partner
 * 5001 with user demo2. Screens and lists fill in asynchronously, so page, tick and notice poll
 * with waitUntil, and pass or openMenu run the main looper so that slides and animations finish.
 */
package com.torsalia.urbani;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.MedicalHistoryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CurrentLocationFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.DetailsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.NewVisitFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitMedicalHistoryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryAlcoholFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryAllergiesFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryHeightFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Medical history: the first-time wizard, the review and its item editors, outside and
 * inside a visit, against the backend stand-in.
 */
public class MedicalHistoryTest extends AppRun {

    /**
     * With an empty history the menu opens the wizard; leaving it with an answer changed asks
     * first; its pages are saved to the server and shown in the review.
     */
    @Test
    public void firstTimeWizardSavesHistory() {
        openWizard("1001", "demo", "demo1234");
        // Changing one answer makes the wizard dirty, so leaving it by Home asks first.
        click(R.id.medications_yes);
        openMenu();
        click(R.id.nav_home_btn);
        pass(500);
        // The prompt is read from the fragment manager by Navigator.DIALOG_TAG, since no DashRun
        // helper is available here.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(Navigator.DIALOG_TAG);
        assertEquals("Your medical history is not complete.", ((TextView) dialog.getView().findViewById(R.id.content_text)).getText().toString());
        // first_btn keeps the user in the wizard, as the next assertion checks.
        dialog.getView().findViewById(R.id.first_btn).performClick();
        idle();
        assertTrue(currentFragment() instanceof MedicalHistoryFragment);

        fillPages();
        assertEquals("Ibuprofen 200 mg", text(R.id.medications_list));
        assertEquals("Penicillin", text(R.id.allergies_list));
        assertEquals("Asthma", text(R.id.patient_conditions_list));
        assertEquals("None", text(R.id.patient_family_conditions_list));
        assertEquals("Appendectomy", text(R.id.surgical_history_list));
        // The 180 cm typed in fillPages is 70.87 in, shown as 5 ft 11 in, so here the inches round
        // up.
        assertEquals("5 ft 11 in (180 cm)", text(R.id.patient_height));
        assertEquals("176 lbs", text(R.id.patient_weight));
        JsonObject saved = serverHistory("demo");
        assertEquals("yes", saved.get("currently_taking_medications").getAsString());
        // Ticking "None" is stored as the lowercase value "none" in a JSON array.
        assertEquals("[\"none\"]", saved.get("patient_family_conditions").toString());
        assertEquals(180, saved.get("height_in_cm").getAsInt());
    }

    /** Once a history is stored, the menu entry opens the review, without the visit's Back/Next bar. */
    @Test
    public void menuOpensReviewWhenHistoryExists() {
        // fillWizard leaves a saved history, so going Home and reopening the menu entry now opens
        // the review instead of the wizard.
        fillWizard("1001", "demo", "demo1234");
        openMenu();
        click(R.id.nav_home_btn);
        pass(500);
        waitForScreen(DashboardFragment.class);
        openMenu();
        click(R.id.nav_medical_history_btn);
        VisitMedicalHistoryFragment review = waitForScreen(VisitMedicalHistoryFragment.class);
        assertFalse(review.isFromVisit());
        // Outside a visit the review has no Next button, matching isFromVisit false.
        assertFalse(find(R.id.btnNext).isShown());
        assertEquals("Appendectomy", text(R.id.surgical_history_list));
    }

    /** The checklist editors' shared path: an item typed in the search field is added, saved and listed. */
    @Test
    public void listEditorSavesTypedAllergy() {
        fillWizard("1001", "demo", "demo1234");
        click(R.id.edit_allergies);
        waitForScreen(MedicalHistoryAllergiesFragment.class);
        type(R.id.search_item, "Cats");
        click(R.id.btnAdd);
        click(R.id.btnSave);
        waitForScreen(VisitMedicalHistoryFragment.class);
        // The review lists the typed item after the one ticked in the wizard.
        assertEquals("Penicillin, Cats", text(R.id.allergies_list));
        // Typed items are kept apart from the ticked ones, in allergies_other.
        assertEquals("[\"Cats\"]", serverHistory("demo").get("allergies_other").toString());
    }

    /** Height editor: inches of 12 or more carry into feet, and centimetres follow. */
    @Test
    public void heightEditorCarriesInchesIntoFeet() {
        fillWizard("1001", "demo", "demo1234");
        click(R.id.edit_patient_height);
        waitForScreen(MedicalHistoryHeightFragment.class);
        type(R.id.etFeets, "5");
        // 14 inches is 12 or more, so 12 of them carry into feet: 5 ft 14 in becomes 6 ft 2 in.
        type(R.id.etInches, "14");
        assertEquals("6", text(R.id.etFeets));
        // 6 ft 2 in is 74 in, or 187.96 cm, shown as 187, so centimetres drop the fraction.
        assertEquals("187", text(R.id.etCentimeters));
        click(R.id.btnSave);
        waitForScreen(VisitMedicalHistoryFragment.class);
        assertEquals("6 ft 2 in (187 cm)", text(R.id.patient_height));
        assertEquals(187, serverHistory("demo").get("height_in_cm").getAsInt());
    }

    /** Weight editor, new-API partner (full request form): kilos typed give pounds, both saved. */
    @Test
    public void weightEditorConvertsKilosToPounds() {
        fillWizard("5001", "demo2", "demo12345");
        click(R.id.edit_patient_weight);
        waitForScreen(MedicalHistoryWeightFragment.class);
        type(R.id.etWeightKilos, "90");
        // 90 kg times about 2.2046 is 198.4 lb, shown as 198.
        assertEquals("198", text(R.id.etWeightPounds));
        click(R.id.btnSave);
        waitForScreen(VisitMedicalHistoryFragment.class);
        assertEquals("198 lbs (90 kg)", text(R.id.patient_weight));
        // Partner 5001's request form saves the kilograms as well.
        assertEquals(90, serverHistory("demo2").get("kilograms").getAsInt());
    }

    /** Smoker editor: "yes" without an amount is refused and nothing is sent; amounts, however long, are capped at 10000. */
    @Test
    public void smokerEditorRefusesMissingAmount() {
        fillWizard("5001", "demo2", "demo12345");
        click(R.id.edit_current_smoker);
        waitForScreen(MedicalHistorySmokerFragment.class);
        click(R.id.smoker_yes);
        click(R.id.btnSave);
        // Saving "yes" with no amount sets the error on the amount's TextInputLayout and keeps the
        // editor open.
        assertEquals("Cigarettes per week is required.", ((TextInputLayout) find(R.id.vSmokerContainer)).getError().toString());
        assertTrue(currentFragment() instanceof MedicalHistorySmokerFragment);
        // The server still holds "no", so the refused save sent nothing.
        assertEquals("no", serverHistory("demo2").get("current_smoker").getAsString());

        // An 11-digit entry and 20000 both end as 10000: the field caps whatever is typed.
        type(R.id.etSmokerAmount, "99999999999");
        assertEquals("10000", text(R.id.etSmokerAmount));
        type(R.id.etSmokerAmount, "20000");
        assertEquals("10000", text(R.id.etSmokerAmount));
        click(R.id.btnSave);
        waitForScreen(VisitMedicalHistoryFragment.class);
        assertEquals("10000", text(R.id.patient_current_smoker));
        assertEquals(10000, serverHistory("demo2").get("smoke_weekly_amount").getAsInt());
    }

    /** Alcohol editor: the third answer is stored as "notnow" and shown with the server's label. */
    @Test
    public void alcoholEditorSavesNotNow() {
        fillWizard("5001", "demo2", "demo12345");
        click(R.id.edit_consume_alcohol);
        waitForScreen(MedicalHistoryAlcoholFragment.class);
        // The third choice of the alcohol editor.
        click(R.id.alcohol_notnow);
        click(R.id.btnSave);
        waitForScreen(VisitMedicalHistoryFragment.class);
        // The review shows the label "Not now" for the stored value "notnow".
        assertEquals("Not now", text(R.id.patient_consume_alcohol));
        assertEquals("notnow", serverHistory("demo2").get("alcohol_consumption").getAsString());
    }

    /**
     * In a visit (checked in from the dashboard's appointment, whose service line has medical
     * history on): Next needs medications and allergies; editors opened here keep the menu's
     * visit item; once filled, Next goes on to the details step.
     */
    @Test
    public void visitReviewNeedsMedicationsAndAllergies() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        // The appointment and its enabled Check in button arrive after the dashboard appears, so
        // the test polls before tapping.
        waitUntil("the appointment on the dashboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.appointmentWidget).isShown() && find(R.id.btnCheckIn).isEnabled();
            }
        });
        click(R.id.btnCheckIn);
        waitForScreen(CurrentLocationFragment.class);
        // Confirming the location leads to the new-visit step, whose Next opens the review in
        // visit mode.
        click(R.id.btnConfirm);
        waitForScreen(NewVisitFragment.class);
        click(R.id.btnNext);
        VisitMedicalHistoryFragment review = waitForScreen(VisitMedicalHistoryFragment.class);
        assertTrue(review.isFromVisit());

        // Inside a visit the review checks medications before going on; the refusal shows in the
        // notice bar and as an error icon beside the item.
        click(R.id.btnNext);
        assertEquals("Medications is required.", notice());
        assertTrue(find(R.id.ic_error_medications).isShown());

        click(R.id.edit_medications);
        waitForScreen(MedicalHistoryMedicationsFragment.class);
        // The editor keeps the menu's Visit item checked while opened from a visit.
        assertTrue(((CompoundButton) find(R.id.nav_visit)).isChecked());
        click(R.id.medications_yes);
        type(R.id.etMedications, "Aspirin");
        click(R.id.btnSave);
        waitForScreen(VisitMedicalHistoryFragment.class);
        assertEquals("Aspirin", text(R.id.medications_list));

        click(R.id.btnNext);
        // Allergies are checked next, with their own message.
        assertEquals("Please add your allergies or select none.", notice());
        click(R.id.edit_allergies);
        waitForScreen(MedicalHistoryAllergiesFragment.class);
        // Here the checklist is found by listContainer in the editor, not by the wizard page's id.
        tick(find(R.id.listContainer), "None");
        click(R.id.btnSave);
        waitForScreen(VisitMedicalHistoryFragment.class);
        click(R.id.btnNext);
        // With both items filled in, Next moves on to the details step.
        waitForScreen(DetailsFragment.class);
        assertEquals("[\"none\"]", serverHistory("demo").get("allergies").toString());
    }

    /** Logs in, opens the wizard from the menu, fills it in and saves; ends on the review. */
    private void fillWizard(String partner, String user, String password) {
        // Ends on the review with a saved history, the starting point of each editor test.
        openWizard(partner, user, password);
        fillPages();
    }

    private void openWizard(String partner, String user, String password) {
        logIn(partner, user, password);
        waitForScreen(DashboardFragment.class);
        openMenu();
        click(R.id.nav_medical_history_btn);
        waitForScreen(MedicalHistoryFragment.class);
    }

    /** Fills each wizard page (trying Next on the empty allergies page first, which is refused) and saves. */
    private void fillPages() {
        View page = page(0);
        // Page 0 is answered through its own views, so no click goes to another page's button of
        // the same id.
        page.findViewById(R.id.medications_yes).performClick();
        ((EditText) page.findViewById(R.id.etMedications)).setText("Ibuprofen 200 mg");
        click(R.id.btnNext);
        page = page(1);
        // Next on an empty allergies page is refused; the pager stays at position 1.
        click(R.id.btnNext);
        assertEquals("Select at least one item.", notice());
        assertEquals(1, ((ViewPager) find(R.id.viewPager)).getCurrentItem());
        tick(page.findViewById(R.id.allergiesList), "Penicillin");
        // Ticking an item removes the notice bar, so find gives null again.
        assertNull(find(R.id.top_notif_text));
        click(R.id.btnNext);
        tick(page(2).findViewById(R.id.conditionsList), "Asthma");
        click(R.id.btnNext);
        tick(page(3).findViewById(R.id.conditionsList), "None");
        click(R.id.btnNext);
        tick(page(4).findViewById(R.id.surgeriesList), "Appendectomy");
        click(R.id.btnNext);
        page = page(5);
        ((EditText) page.findViewById(R.id.tvHeight)).setText("180");
        assertEquals("5", ((EditText) page.findViewById(R.id.etFeets)).getText().toString());
        assertEquals("11", ((EditText) page.findViewById(R.id.etInches)).getText().toString());
        ((EditText) page.findViewById(R.id.tvWeightPounds)).setText("176");
        // Next on the last page saves the history and opens the review.
        click(R.id.btnNext);
        waitForScreen(VisitMedicalHistoryFragment.class);
    }

    /** Opens the side menu with the current screen's menu button. */
    private void openMenu() {
        // The toggle is looked up in the current fragment's view rather than in the whole
        // activity.
        currentFragment().getView().findViewById(R.id.nav_toggle_menu).performClick();
        pass(500);
    }

    /** Lets the menu's slide and the screen animations run. */
    private static void pass(long millis) {
        // idleFor runs the main-looper tasks that fall due within the given span, which includes
        // delayed ones such as animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View page(final int position) {
        final ViewPager pager = (ViewPager) find(R.id.viewPager);
        waitUntil("wizard page " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A ViewPager keeps neighbouring pages built, so the tagged view can exist before
                // its page is current; both checks are needed. For position 2 the tag is
                // "VIEW_PAGER_TAG2".
                return pager.getCurrentItem() == position && pager.findViewWithTag("VIEW_PAGER_TAG" + position) != null;
            }
        });
        return pager.findViewWithTag("VIEW_PAGER_TAG" + position);
    }

    /** Ticks the row with this name in a checklist once the list's filter has shown it. */
    private void tick(final View list, final String name) {
        waitUntil("row " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row may be added only after the list's filter runs, so the test waits for it
                // to appear.
                return row(list, name) != null;
            }
        });
        row(list, name).performClick();
        // Runs the work the click posted, such as the removal of the notice bar.
        idle();
    }

    private static CheckBox row(View list, String name) {
        ViewGroup rows = (ViewGroup) list;
        // Scans only the list's direct children and matches item_name by exact text; the first
        // match wins.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
                return (CheckBox) row.findViewById(R.id.checkbox);
            }
        }
        // Null when no row matches, which keeps tick's waitUntil polling.
        return null;
    }

    /** The message of the notice bar shown over the current screen. */
    private String notice() {
        waitUntil("a notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notice bar is attached asynchronously after a refused step.
                return find(R.id.top_notif_text) != null;
            }
        });
        return text(R.id.top_notif_text);
    }

    private static JsonObject serverHistory(String user) {
        // Parses the user's state JSON from the provider and returns its "medicalHistory" object,
        // where each saved answer can be read.
        return new JsonParser().parse(backend.Backend.provider().state(user)).getAsJsonObject()
                .getAsJsonObject("medicalHistory");
    }
}
