/*
 * Drives the profile screen and its list pickers through the whole app, logged in as the demo
 * account, and checks both the screen and the backend's stored JSON for that user. openProfile is
 * the shared entry point: it logs in, opens the profile from the dashboard and waits until the
 * form is filled. Most tests then edit fields, press the confirm button and wait for the
 * dashboard, whose return marks the end of the save. pick plays the host's part for every picker
 * activity, from the intent the screen starts to the result it gets back, while
 * datesAreWrittenInGmt tests the JSON date adapter on its own.
 */
package com.torsalia.urbani;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.torsalia.urbani.activity.CountryListActivity;
import com.torsalia.urbani.activity.InsurancePlanListActivity;
import com.torsalia.urbani.activity.LanguageListActivity;
import com.torsalia.urbani.activity.StateListActivity;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.ProfileFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CreditCardFragment;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.web.json.DateAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import javax.imageio.ImageIO;

/** Edit profile and its photo, the country, state and language pickers, and the payment screen's insurance picker. */
public class ProfileTest extends AppRun {

    /** Logged in as demo, opens the profile from the side menu. */
    protected ProfileFragment openProfile() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        click(R.id.nav_profile_btn);
        ProfileFragment profile = waitForScreen(ProfileFragment.class);
        // Both checks are needed: a non-empty first name shows the data arrived, and a progress
        // bar that is not visible shows the load finished. A test that read fields earlier could
        // see blank text.
        waitUntil("the profile loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.field_first_name).length() > 0 && find(R.id.progressbar).getVisibility() != View.VISIBLE;
            }
        });
        return profile;
    }

    @Test
    public void editedProfileIsSavedAndShownAgain() {
        openProfile();
        assertEquals("Dana", text(R.id.field_first_name));
        // The birthdate is split over three fields, so they are joined to compare it as one
        // month/day/year string.
        assertEquals("04/12/1985", text(R.id.field_month_number) + "/" + text(R.id.field_day_number) + "/" + text(R.id.field_year_field));
        assertEquals("Springfield", text(R.id.field_city));

        type(R.id.field_city, "Shelbyville");
        type(R.id.field_address1, "7 Oak Lane");
        click(R.id.btn_confirm_prof);
        // The dashboard coming back means the save call returned, so the backend state read next
        // already holds the new values.
        waitForScreen(DashboardFragment.class);
        String state = backend.Backend.provider().state("demo");
        // The state is raw JSON text, so these substring checks depend on the exact key names and
        // on no spaces around the colon.
        assertTrue(state, state.contains("\"city\":\"Shelbyville\"") && state.contains("\"address1\":\"7 Oak Lane\""));

        // The app started again, already logged in: the profile shows what was saved.
        controller.pause().stop().destroy();
        launch();
        waitForScreen(DashboardFragment.class);
        click(R.id.nav_profile_btn);
        waitForScreen(ProfileFragment.class);
        assertEquals("Shelbyville", text(R.id.field_city));
        assertEquals("7 Oak Lane", text(R.id.field_address1));
        // The day is still 12 after the restart, which shows that saving the address kept the
        // birthdate as loaded.
        assertEquals("12", text(R.id.field_day_number));
    }

    @Test
    public void invalidEmailIsRefused() {
        openProfile();
        type(R.id.field_email, "dana@example");
        click(R.id.btn_confirm_prof);
        // idle rather than waitForScreen, because the screen is expected to stay; running the
        // pending main-thread work gives any navigation the chance to happen before the check.
        idle();
        assertTrue(currentFragment() instanceof ProfileFragment);
        assertEquals(View.VISIBLE, find(R.id.field_email_error).getVisibility());
        String state = backend.Backend.provider().state("demo");
        // The server still holds the earlier address, so the refused one was never sent.
        assertTrue(state, state.contains("\"email\":\"demo@example.com\""));
    }

    /** Dates go out in GMT, as they are read, on a device west of GMT too. */
    @Test
    public void datesAreWrittenInGmt() {
        TimeZone zone = TimeZone.getDefault();
        // Chicago is behind GMT, so a formatter that used the default zone would print this
        // instant as an evening of the previous day instead of the expected midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
            assertEquals("\"04/12/1985 00:00:00\"", gson.toJson(new Date(482112000000L)));
        } finally {
            // The default zone is restored even when the assertion fails, so later tests in the
            // same JVM do not run on Chicago time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pickedPhotoIsShrunkUploadedAndShown() throws Exception {
        openProfile();
        // An 800 x 600 JPEG in the gallery, as its content provider describes it.
        File jpeg = new File(activity.getCacheDir(), "gallery.jpg");
        // Only the size of this blank image matters: the server is later expected to hold it at
        // 640 px wide instead of 800.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri picked = Uri.parse("content://gallery.example/images/42");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{jpeg.getAbsolutePath()}});
        // Registering the cursor for this URI makes any query on it return one row whose DATA
        // column is the JPEG's path.
        shadowOf(activity.getContentResolver()).setCursor(picked, cursor);

        click(R.id.foto_container);
        click(R.id.choose_photo);
        // No gallery runs, so the pick request is taken off the queue and answered by hand with
        // RESULT_OK and the content URI as its data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        click(R.id.btn_confirm_prof);
        waitForScreen(DashboardFragment.class);

        // The server holds the photo shrunk to 640 px wide.
        JsonObject user = new JsonParser().parse(backend.Backend.provider().state("demo")).getAsJsonObject()
                .getAsJsonObject("user");
        // The user object holds the photo as a Base64 string; decoding it and reading its width
        // checks the shrink from 800 to 640.
        byte[] uploaded = Base64.getDecoder().decode(user.get("photo").getAsString());
        assertEquals(640, ImageIO.read(new ByteArrayInputStream(uploaded)).getWidth());

        click(R.id.nav_profile_btn);
        waitForScreen(ProfileFragment.class);
        // The photo of the reopened profile is checked with waitUntil, not at once, as it may
        // become visible only after the screen opens.
        waitUntil("the photo shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.profile_foto).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void countryAndStatePickedFromTheListsAreSaved() {
        openProfile();
        click(R.id.field_country);
        pick(CountryListActivity.class, "Can", "Canada");
        assertEquals("Canada", text(R.id.field_country));
        // Changing the country is expected to empty the state field.
        assertEquals("", text(R.id.field_state));

        click(R.id.field_state);
        pick(StateListActivity.class, "Ont", "Ontario");
        assertEquals("Ontario", text(R.id.field_state));

        // The language section is hidden for every partner; its field still opens the picker.
        click(R.id.field_language);
        pick(LanguageListActivity.class, "Esp", "Español");
        assertEquals("Español", text(R.id.field_language));

        type(R.id.field_zip_code, "K1A 0B1");
        click(R.id.btn_confirm_prof);
        waitForScreen(DashboardFragment.class);
        String state = backend.Backend.provider().state("demo");
        // The language field shows the name, but the saved value is the code "es".
        assertTrue(state, state.contains("\"country\":\"Canada\"") && state.contains("\"state\":\"Ontario\"")
                && state.contains("\"prefered_language_code\":\"es\""));
    }

    /** The payment screen of a submitted General Medicine visit picks the insurance plan. */
    @Test
    public void insurancePlanPickedFromServerList() {
        // Instead of going through the visit wizard, the test sets the visit's service line and
        // insurance flag straight in Realm and then navigates to the payment screen.
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        RealmHelper realm = activity.getRealmHelper();
        realm.updateVisitServiceLine(realm.getVisit(), "General Medicine");
        realm.updateVisitInsuranceEnabled(realm.getVisit(), true);
        activity.getNavigator().gotoCreditCard();
        waitForScreen(CreditCardFragment.class);

        click(R.id.insurancePlan);
        pick(InsurancePlanListActivity.class, "Cig", "Cigna");
        assertEquals("Cigna", text(R.id.insurancePlan));
        // The picked plan must reach the stored visit, not only the text on the screen.
        assertEquals("Cigna", realm.getVisit().getInsurancePlan());
        assertEquals(View.VISIBLE, find(R.id.insuranceInfoSection).getVisibility());
    }

    /**
     * Starts the picker the screen asked for, as the host does, filters its list, taps the row and
     * hands the picker's result back to the screen.
     */
    protected void pick(Class<? extends Activity> pickerClass, String search, String row) {
        // The screen may start the picker a little later than the click, so the queue is peeked
        // until a request appears.
        waitUntil("the picker started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        // getNext removes the request that the peek only looked at; the same intent later matches
        // the result to it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(pickerClass.getName(), request.getComponent().getClassName());
        // Building the picker from the screen's own request passes its extras along; setup takes
        // it through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(pickerClass, request).setup();
        Activity picker = controller.get();
        idle();
        ((EditText) picker.findViewById(R.id.search_filter)).setText(search);
        idle();
        View item = null;
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the row text, so only hits with
        // the item_name id count, and their parent, the clickable row, is kept. When several rows
        // match, the last one wins.
        picker.getWindow().getDecorView().findViewsWithText(found, row, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() == R.id.item_name) {
                item = (View) view.getParent();
            }
        }
        assertTrue("no row " + row, item != null);
        item.performClick();
        idle();
        // The row click must finish the picker, or there is no result to hand back.
        assertTrue(picker.isFinishing());
        controller.pause().stop().destroy();
        // The result code and intent the picker set go back to the screen under the original
        // request, as the host would deliver them.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }
}
