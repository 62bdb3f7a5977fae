package com.torsalia.urbani;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.activity.CountryListActivity;
import com.torsalia.urbani.activity.FacilityListActivity;
import com.torsalia.urbani.activity.StateListActivity;
import com.torsalia.urbani.gui.dialog.EmergencyQuestionDialog;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CurrentLocationFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.DetailsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.LocationBlackwellFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.NewVisitFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.PharmacyListFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.PharmacySearchFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.ServiceLinesFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitMedicalHistoryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitReasonsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitSummaryFragment;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.model.realm.Visit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The visit wizard from the side menu's visit entry up to the medical history and the
 * summary, which are left to their own tests: location, facility, step 1, service line,
 * reason and attachments, chief complaint, pharmacy. The pickers the app starts for a result run
 * as activities built from the started intent.
 */
public class VisitWizardFirstHalfTest extends AppRun {

    /** Logs in and opens the visit from the side menu, answering "no" to the emergency question. */
    private void openVisit(String code, String user, String pass) {
        logIn(code, user, pass);
        waitForScreen(DashboardFragment.class);
        click(R.id.nav_visit_btn);
        waitUntil("emergency question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() instanceof EmergencyQuestionDialog && dialog().getView() != null;
            }
        });
        dialog().getView().findViewById(R.id.no_btn).performClick();
        idle();
    }

    private DialogFragment dialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
    }

    /**
     * Answers the picker the screen has just started: the picker activity is built from the
     * started intent, the row named {@code name} is found through the picker's search field and
     * tapped, and the picker's result goes back to the app as Android hands it in.
     */
    private void pick(final Class<? extends Activity> picker, int listId, final String name) {
        waitUntil(picker.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                        : shadowOf(activity).peekNextStartedActivityForResult().intent;
                return next != null && picker.getName().equals(next.getComponent().getClassName());
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        ActivityController<? extends Activity> pickerController = Robolectric.buildActivity(picker, started.intent).setup();
        Activity pickerActivity = pickerController.get();
        idle();
        ((EditText) pickerActivity.findViewById(R.id.search_filter)).setText(name);
        waitForRow((RecyclerView) pickerActivity.findViewById(listId), name).performClick();
        idle();
        assertTrue(pickerActivity.isFinishing());
        int resultCode = shadowOf(pickerActivity).getResultCode();
        Intent data = shadowOf(pickerActivity).getResultIntent();
        pickerController.pause().stop().destroy();
        handBack(started, resultCode, data);
    }

    /** The app comes back to the front and gets the result of the activity it started. */
    private void handBack(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        controller.restart();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        controller.resume();
        idle();
    }

    /** The shown row of the list whose name is {@code name}, once the list shows it. */
    private static View waitForRow(final RecyclerView list, final String name) {
        waitUntil("row " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownRow(list, name) != null;
            }
        });
        return shownRow(list, name);
    }

    /** The visit's country and state are picked from the lists and stored on Confirm. */
    @Test
    public void visitLocationPickedFromLists() {
        openVisit("1001", "demo", "demo1234");
        waitForScreen(CurrentLocationFragment.class);
        assertEquals("United States", text(R.id.field_country));
        assertEquals("Illinois", text(R.id.field_state));

        click(R.id.field_country);
        pick(CountryListActivity.class, R.id.countriesList, "Canada");
        assertEquals("Canada", text(R.id.field_country));
        assertEquals("", text(R.id.field_state));
        click(R.id.field_state);
        pick(StateListActivity.class, R.id.statesList, "Ontario");
        assertEquals("Ontario", text(R.id.field_state));

        click(R.id.btnConfirm);
        waitForScreen(NewVisitFragment.class);
        assertEquals("Canada", visit().getCountry());
        assertEquals("Ontario", visit().getState());
    }

    /** Refused: a country with states and no state picked keeps Confirm off. */
    @Test
    public void visitLocationWithoutStateRefused() {
        openVisit("1001", "demo", "demo1234");
        waitForScreen(CurrentLocationFragment.class);
        click(R.id.field_country);
        pick(CountryListActivity.class, R.id.countriesList, "Mexico");
        assertFalse(find(R.id.btnConfirm).isEnabled());
        assertTrue(find(R.id.field_state_error).isShown());
        assertTrue(currentFragment() instanceof CurrentLocationFragment);
    }

    /** Opens the new-API partner's facility location step once its facilities have arrived. */
    private void openFacilityLocation() {
        openVisit("5001", "demo2", "demo12345");
        waitForScreen(LocationBlackwellFragment.class);
        // The field is in the layout from the start; the profile's address gives way to it once
        // the partner's facilities are in, which makes it required.
        waitUntil("facility field", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.etLocation).isShown() && !find(R.id.vProfileAddress).isShown();
            }
        });
    }

    /** The picked facility's address becomes the visit's, its country and state locked. */
    @Test
    public void facilityPickedForVisit() {
        openFacilityLocation();
        click(R.id.etLocation);
        pick(FacilityListActivity.class, R.id.locationsList, "Northwind Eastside Clinic");
        assertEquals("Northwind Eastside Clinic", text(R.id.etLocation));
        assertEquals("450 Bellevue Way", text(R.id.field_address1));
        assertEquals("Washington", text(R.id.field_state));
        assertFalse(find(R.id.field_country).hasOnClickListeners());

        click(R.id.btnNext);
        waitForScreen(NewVisitFragment.class);
        Visit visit = visit();
        assertEquals("F-52", visit.getFacilityId());
        assertEquals("Bellevue", visit.getCity());
        assertEquals("98004", visit.getZipCode());
        assertEquals("US", visit.getCountry());
        assertTrue(visit.isUsedFacilityCountry());
    }

    /** Picking the same facility again keeps the user's edits to its address. */
    @Test
    public void sameFacilityPickedAgainKeepsEdits() {
        openFacilityLocation();
        click(R.id.etLocation);
        pick(FacilityListActivity.class, R.id.locationsList, "Northwind Tacoma Office");
        type(R.id.field_address2, "Suite 4");
        click(R.id.etLocation);
        pick(FacilityListActivity.class, R.id.locationsList, "Northwind Tacoma Office");
        click(R.id.btnNext);
        waitForScreen(NewVisitFragment.class);
        assertEquals("Suite 4", visit().getFacilityAddress2());
    }

    /** Refused: with several facilities, Next without one picked stays on the step. */
    @Test
    public void facilityLocationWithoutFacilityRefused() {
        openFacilityLocation();
        click(R.id.btnNext);
        assertTrue(find(R.id.field_location_error).isShown());
        assertTrue(currentFragment() instanceof LocationBlackwellFragment);
        assertTrue(TextUtils.isEmpty(visit().getFacilityId()));
    }

    /** From the launcher to step 1 of the visit of partner 1001, at the profile's location. */
    private void openStep1() {
        openVisit("1001", "demo", "demo1234");
        waitForScreen(CurrentLocationFragment.class);
        click(R.id.btnConfirm);
        waitForScreen(NewVisitFragment.class);
    }

    /** Step 1's service-line field opens the list; the tapped line is chosen. */
    private void chooseServiceLine(String name) {
        click(R.id.select_doctor);
        waitForScreen(ServiceLinesFragment.class);
        waitForRow((RecyclerView) find(R.id.serviceList), name).performClick();
        waitForScreen(NewVisitFragment.class);
    }

    /** Service line and a typed callback phone; with medical history on, Next opens it. */
    @Test
    public void step1GoesOnToMedicalHistory() {
        openStep1();
        chooseServiceLine("General Medicine");
        type(R.id.cell_phone, "3125550142");
        click(R.id.btnNext);
        waitForScreen(VisitMedicalHistoryFragment.class);
        assertEquals("+13125550142", visit().getCallBackPhone());
    }

    /** A line without medical history asks the copay, then goes on to the pharmacy. */
    @Test
    public void step1GoesOnThroughCopay() {
        openStep1();
        chooseServiceLine("Counseling");
        click(R.id.btnNext);
        waitForScreen(PharmacySearchFragment.class);
        assertEquals(0f, visit().getCoPayAmount(), 0f);
        assertEquals("+12175550123", visit().getCallBackPhone());
    }

    /** Refused: a number too short for its country keeps the user on step 1. */
    @Test
    public void step1WithShortPhoneRefused() {
        openStep1();
        chooseServiceLine("General Medicine");
        type(R.id.cell_phone, "31255");
        click(R.id.btnNext);
        assertTrue(find(R.id.contact_phone_error).isShown());
        assertTrue(currentFragment() instanceof NewVisitFragment);
        assertEquals("", visit().getCallBackPhone());
    }

    /** The partner's service lines are listed; the chosen one's settings go to the visit. */
    @Test
    public void serviceLineChosenFromPartnerList() {
        openStep1();
        chooseServiceLine("Urgent Care");
        assertEquals("Urgent Care", text(R.id.select_doctor));
        Visit visit = visit();
        assertEquals("Urgent Care", visit.getServiceLine());
        assertEquals("Urgent Care", visit.getFormType());
        assertTrue(visit.isPharmacyEnabled());
        assertTrue(visit.isMedicalHistoryFormEnabled());
    }

    /**
     * Step 2 as the medical history step leads to it once the copay is known
     * (VisitMedicalHistoryFragment.goNextStep): that step is MedicalHistoryTest's and is passed
     * here by the Navigator call it makes.
     */
    private void openDetails() {
        click(R.id.btnNext);
        waitForScreen(VisitMedicalHistoryFragment.class);
        activity.getNavigator().gotoDetails();
        waitForScreen(DetailsFragment.class);
    }

    /** The file picker the details step starts, answered with {@code file}. */
    private void attachFile(File file) {
        click(R.id.btnAddFile);
        waitUntil("add-file sheet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("AddFileBottomSheet");
                return sheet != null && sheet.getView() != null && sheet.getView().isShown();
            }
        });
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddFileBottomSheet"))
                .getView().findViewById(R.id.choose_file).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        controller.pause().stop();
        handBack(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File writeFile(String name, long size) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        data.setLength(size);
        data.close();
        return file;
    }

    /** Reason and comments typed and a picked file listed in the visit; Next goes on. */
    @Test
    public void detailsWithAttachment() throws IOException {
        openStep1();
        chooseServiceLine("General Medicine");
        openDetails();
        type(R.id.field_reason, "Sore throat");
        type(R.id.field_comments, "Since Monday");
        attachFile(writeFile("throat.jpg", 2048));
        assertEquals("throat.jpg", ((TextView) ((ViewGroup) find(R.id.filesContainer)).getChildAt(0)
                .findViewById(R.id.item_name)).getText().toString());
        RealmFileEntry entry = visit().getFiles().first();
        assertEquals("throat.jpg", entry.getFileName());
        assertTrue(entry.getLocalFileUrl().endsWith("/throat.jpg"));

        click(R.id.btnNext);
        waitForScreen(PharmacySearchFragment.class);
        assertEquals("Sore throat", visit().getReason());
        assertEquals("Since Monday", visit().getComments());
        assertEquals(1, visit().getFiles().size());
    }

    /** Refused: no reason keeps the user on the step; a file over the size limit is not listed. */
    @Test
    public void detailsWithoutReasonOrWithLargeFileRefused() throws IOException {
        openStep1();
        chooseServiceLine("General Medicine");
        openDetails();
        attachFile(writeFile("scan.pdf", 11L * 1024 * 1024));
        assertEquals(0, ((ViewGroup) find(R.id.filesContainer)).getChildCount());
        assertEquals(0, visit().getFiles().size());
        click(R.id.btnNext);
        assertTrue(find(R.id.field_reason_error).isShown());
        assertTrue(currentFragment() instanceof DetailsFragment);
    }

    /** For a new-API partner the urgent-care reason is picked from the server's complaints. */
    @Test
    public void chiefComplaintPickedFromServerList() {
        openFacilityLocation();
        click(R.id.etLocation);
        pick(FacilityListActivity.class, R.id.locationsList, "Northwind Medical Center");
        click(R.id.btnNext);
        waitForScreen(NewVisitFragment.class);
        chooseServiceLine("Urgent Care");
        openDetails();
        click(R.id.field_reason);
        waitForScreen(VisitReasonsFragment.class);
        waitForRow((RecyclerView) find(R.id.reasonList), "Burn").performClick();
        waitForScreen(DetailsFragment.class);
        assertEquals("Burn", text(R.id.field_reason));
        assertEquals("Burn", visit().getReason());
        assertTrue(visit().getChiefComplaintCode().startsWith("CC-"));
    }

    /** From step 1 with a line that goes straight to the pharmacy search. */
    private void openPharmacySearch() {
        openStep1();
        chooseServiceLine("Counseling");
        click(R.id.btnNext);
        waitForScreen(PharmacySearchFragment.class);
    }

    /** Pharmacies found in the visit's city, their rows on one screen; the picked one is stored. */
    @Test
    public void pharmacySearchedAndPicked() {
        openPharmacySearch();
        assertFalse(find(R.id.recent_pharmacy_section).isShown());
        assertEquals("Springfield", text(R.id.pharmacy_city));
        type(R.id.field_zip_code, "");
        click(R.id.button_search);
        waitForScreen(PharmacyListFragment.class);
        RecyclerView found = (RecyclerView) find(R.id.pharmaciesList);
        View picked = waitForRow(found, "Lincoln Drugs");
        assertNotNull(shownRow(found, "Main Street Pharmacy"));
        picked.performClick();
        waitForScreen(VisitSummaryFragment.class);
        assertEquals("PH-1002", visit().getPharmacyId());
        assertEquals("Lincoln Drugs", visit().getPharmacy());
    }

    /** Refused: a malformed ZIP code starts no search. */
    @Test
    public void pharmacySearchWithBadZipRefused() {
        openPharmacySearch();
        type(R.id.field_zip_code, "627");
        click(R.id.button_search);
        assertTrue(find(R.id.field_zip_code_error).isShown());
        assertTrue(currentFragment() instanceof PharmacySearchFragment);
    }
}
