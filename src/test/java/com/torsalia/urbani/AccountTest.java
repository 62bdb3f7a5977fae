/*
 * Robolectric tests that drive the account screens through the activity from the inherited AppRun
 * helpers: first-run permission screen, activation code, partner switching, login, login links,
 * registration, password restore and change, terms acceptance and logout. Each test walks the UI
 * with click, type and waitForScreen, then checks the stored preferences, the profile from
 * Application.getRealmHelper() and the account state Backend.provider() reports. The private
 * helpers at the end chain the recurring steps: reaching activation or registration, filling the
 * sign-up form, tapping text links through their ClickableSpan, moving the main looper past one
 * heartbeat, and finding the logout dialog's buttons once it exists.
 */
package com.torsalia.urbani;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.gcm.UrbaniGcmListenerService;
import com.torsalia.urbani.gcm.UrbaniGcmTokenRegIntentService;
import com.torsalia.urbani.gui.fragment.ActivationFragment;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.LoginFragment;
import com.torsalia.urbani.gui.fragment.NotifRequestFragment;
import com.torsalia.urbani.gui.fragment.PartnersFragment;
import com.torsalia.urbani.gui.fragment.PlaneFragment;
import com.torsalia.urbani.gui.fragment.ProfileFragment;
import com.torsalia.urbani.gui.fragment.RegisterFragment;
import com.torsalia.urbani.gui.fragment.ResetPasswordFragment;
import com.torsalia.urbani.gui.fragment.RestorePasswordFragment;
import com.torsalia.urbani.gui.fragment.TermOfServiceFragment;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run, partners, login, registration, passwords, terms and logout. */
public class AccountTest extends AppRun {

    // ----------------------------------------------------------------------------- first run

    @Test
    public void permissionScreenGoesOnToActivationWhenStorageIsDenied() {
        // Storage is not granted here, so the OK tap leaves a permission request that the test
        // answers by hand.
        launch();
        waitForScreen(NotifRequestFragment.class);
        click(R.id.btnOk);
        // Robolectric records the request instead of showing a system dialog; reading it back both
        // proves storage was asked for and gives the request code to answer with.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Both results are denied; even so the flow must move on to activation, and notifications
        // must still be marked allowed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitForScreen(ActivationFragment.class);
        assertTrue(prefs().areNotifsAllowed());
    }

    /** With storage granted the partner file an earlier installation left in DCIM is taken over. */
    @Test
    public void permissionScreenTakesPartnerOfEarlierInstallation() throws IOException {
        // Storage is granted before launch so the OK tap can read the DCIM file without waiting on
        // a permission answer.
        grantStorage();
        // The file name comes from the file_provider_name string and lies in public DCIM, where
        // the app is to look for an earlier installation's partner data.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                RuntimeEnvironment.getApplication().getString(R.string.file_provider_name));
        file.getParentFile().mkdirs();
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Current partner 1001 in a one-entry list; taking it over lets the app skip
                // activation and land on login with 1001 stored.
                out.write("{\"partners\":{\"current\":\"1001\",\"list\":[\"1001\"]}}".getBytes(StandardCharsets.UTF_8));
            }
            launch();
            waitForScreen(NotifRequestFragment.class);
            click(R.id.btnOk);
            waitForScreen(LoginFragment.class);
            assertEquals("1001", prefs().getPartnerId());
        } finally {
            // Removed in finally so a failing assertion cannot leave the file behind for tests
            // that expect the activation screen.
            file.delete();
        }
    }

    // ---------------------------------------------------------------------------- activation

    @Test
    public void activationCodeOfNewApiPartnerLeadsToEmailLogin() {
        // Code 5001 must resolve to Northwind Care and turn the name field into an email field.
        launchToLogin("5001");
        assertEquals("Northwind Care", prefs().getPartnerName());
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the check ignores the
        // input class and any flags the field also carries.
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) find(R.id.name_field)).getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void unknownActivationCodeMarksTheField() {
        toActivation();
        // 4242 is four digits, so submitting is allowed, but no partner answers to it: the field
        // error must show, the screen stay and no partner id be saved.
        type(R.id.activation_code, "4242");
        click(R.id.btnSubmit);
        waitUntilShown(R.id.activation_code_error, activity.getString(R.string.acivation_code_validation_error));
        assertTrue(currentFragment() instanceof ActivationFragment);
        assertTrue(android.text.TextUtils.isEmpty(prefs().getPartnerId()));
    }

    @Test
    public void activationRefusesCodeThatIsNotFourDigits() {
        toActivation();
        // Submit stays disabled for a letter ("10a1") and for a fifth digit ("10011") and becomes
        // enabled for the four digits "1001".
        type(R.id.activation_code, "10a1");
        assertFalse(find(R.id.btnSubmit).isEnabled());
        type(R.id.activation_code, "10011");
        assertFalse(find(R.id.btnSubmit).isEnabled());
        type(R.id.activation_code, "1001");
        assertTrue(find(R.id.btnSubmit).isEnabled());
    }

    // ------------------------------------------------------------------------------ partners

    /** Partners activated on both APIs are listed together; a pick switches the login partner. */
    @Test
    public void partnerIsChosenFromBothLists() {
        // Start on partner 5001, then activate 1001 from the partners screen, so both codes are
        // active before the list is checked.
        launchToLogin("5001");
        click(R.id.change_provider);
        waitForScreen(PartnersFragment.class);
        click(R.id.activation_code_btn);
        waitForScreen(ActivationFragment.class);
        type(R.id.activation_code, "1001");
        click(R.id.btnSubmit);
        waitForScreen(LoginFragment.class);

        click(R.id.change_provider);
        waitForScreen(PartnersFragment.class);
        // The list fills asynchronously, so the test waits for two rows before reading names or
        // clicking.
        waitUntil("both partners listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return partnerRows().size() == 2;
            }
        });
        // Row 0 must be Northwind Care (5001); picking it switches the stored partner back from
        // the just activated 1001.
        assertEquals("Northwind Care", partnerRows().get(0).getText().toString());
        partnerRows().get(0).performClick();
        waitForScreen(LoginFragment.class);
        assertEquals("5001", prefs().getPartnerId());
        assertEquals("Northwind Care", prefs().getPartnerName());
    }

    // --------------------------------------------------------------------------------- login

    @Test
    public void loginStoresProfileAndStartsPushRegistration() {
        // demo with demo1234 on partner 1001 is the account the other login-based tests use as
        // well.
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        Profile profile = Application.getRealmHelper().getProfile();
        assertEquals("demo", profile.getUsername());
        assertEquals("Dana", profile.getFirstName());
        assertTrue(Profile.isFilled(profile));
        // A non-empty realm id marks a logged-in session; the failing login tests check that it
        // stays at length 0.
        assertTrue(prefs().getRealmId().length > 0);
        // startedServices drains Robolectric's queue of started services, so it can be read only
        // once per test.
        assertTrue(startedServices().contains(UrbaniGcmTokenRegIntentService.class.getName()));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        logIn("1001", "demo", "wrong-pass");
        // The notice must show the server's message text as sent, not a local string.
        waitUntilShown(R.id.top_notif_text, "Wrong username or password");
        assertTrue(currentFragment() instanceof LoginFragment);
        assertEquals(0, prefs().getRealmId().length);
    }

    @Test
    public void loginRefusesTooShortPassword() {
        // Four characters fail the local length rule: the error shows under the password, the
        // login button stays, and no realm id is stored.
        logIn("1001", "demo", "demo");
        assertEquals(activity.getString(R.string.password_length_error), shownText(R.id.password_error));
        assertTrue(find(R.id.login_button).isShown());
        assertEquals(0, prefs().getRealmId().length);
    }

    // ---------------------------------------------------------------------------- login link

    @Test
    public void linkWithLoginTokenLogsInWithoutTyping() {
        String slt = Backend.provider().silentLoginToken("demo");
        grantStorage();
        // Launching with the VIEW intent still goes through the permission screen; after OK the
        // app must log in and reach the dashboard without the login form.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("urbani://login?slt=" + slt + "&partner_id=1001")));
        waitForScreen(NotifRequestFragment.class);
        click(R.id.btnOk);
        waitForScreen(DashboardFragment.class);
        assertEquals("demo", prefs().getUsername());
        // Riverside Health is the name for code 1001, which here can only come from the link's
        // partner_id.
        assertEquals("Riverside Health", prefs().getPartnerName());
        assertEquals("Dana", Application.getRealmHelper().getProfile().getFirstName());
    }

    // -------------------------------------------------------------------------- registration

    /** A new account is logged in at once and must accept the terms first. */
    @Test
    public void registeredUserIsLoggedInAndAskedForTerms() {
        // Partner 1001 logs a new account in at once, so the terms screen follows and the backend
        // state must hold the given email.
        toRegister("1001");
        fillRegistration("newbie", "newbie@example.com", "Secret123");
        ((CheckBox) find(R.id.terms_of_service_checkbox)).setChecked(true);
        click(R.id.register_button);
        waitForScreen(TermOfServiceFragment.class);
        assertEquals("newbie", Application.getRealmHelper().getProfile().getUsername());
        assertTrue(Backend.provider().state("newbie").contains("\"email\":\"newbie@example.com\""));
    }

    /** The terms link of the sign-up screen shows the partner's terms before any account exists. */
    @Test
    public void termsLinkShowsThePartnersTermsBeforeSignUp() {
        toRegister("1002");
        clickLink(R.id.terms_of_service_link);
        waitForTerms();
        // The terms are loaded into the WebView through loadDataWithBaseURL and read back from its
        // shadow; partner 1002's text names Lakeside Clinics.
        assertTrue(shadowOf((WebView) find(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Lakeside Clinics Terms of Use"));
        assertTrue(find(R.id.btnOk).isShown());
        // Accepting here only returns to the sign-up form, since no account exists yet to store
        // the acceptance on.
        click(R.id.btnOk);
        waitForScreen(RegisterFragment.class);
    }

    @Test
    public void registrationAwaitingMailConfirmationShowsMessageSent() {
        // Partner 1002 asks for mail confirmation: instead of logging in the app shows the
        // message-sent screen and a mail with "confirm" is recorded.
        toRegister("1002");
        fillRegistration("lake", "lake@example.com", "Secret123");
        ((CheckBox) find(R.id.terms_of_service_checkbox)).setChecked(true);
        click(R.id.register_button);
        waitForScreen(PlaneFragment.class);
        assertTrue(Backend.provider().lastMail("lake@example.com").contains("confirm"));
        // The back button on the message-sent screen leads to login, not back to the sign-up form.
        click(R.id.back_button);
        waitForScreen(LoginFragment.class);
    }

    @Test
    public void registrationRefusesWeakPasswordAndUncheckedTerms() {
        toRegister("1001");
        // secret123 lacks an upper-case letter, so the local rule rejects it with the matching
        // password error.
        fillRegistration("newbie", "newbie@example.com", "secret123");
        click(R.id.register_button);
        assertEquals(activity.getString(R.string.password_standard_one_upper_case_letter), shownText(R.id.password_error));

        // A valid password with the terms box left unchecked must be refused with a notice, keep
        // the form, and send no mail to newbie.
        fillRegistration("newbie", "newbie@example.com", "Secret123");
        click(R.id.register_button);
        waitUntilShown(R.id.top_notif_text, activity.getString(R.string.must_accept_terms));
        assertTrue(currentFragment() instanceof RegisterFragment);
        assertNull(Backend.provider().lastMail("newbie@example.com"));
    }

    // ---------------------------------------------------------------------- password restore

    @Test
    public void passwordRestoreSendsMailAndReturnsToLogin() {
        launchToLogin("1001");
        // The forgot-password label is a link inside text, so it is tapped through its span, not
        // as a button.
        clickLink(R.id.forgot_password_label);
        waitForScreen(RestorePasswordFragment.class);
        type(R.id.email_field, "demo@example.com");
        click(R.id.reset_password_button);
        waitForScreen(PlaneFragment.class);
        assertTrue(Backend.provider().lastMail("demo@example.com").contains("temporary password"));
        click(R.id.back_button);
        waitForScreen(LoginFragment.class);
    }

    @Test
    public void passwordRestoreRefusesInvalidEmail() {
        launchToLogin("1001");
        clickLink(R.id.forgot_password_label);
        waitForScreen(RestorePasswordFragment.class);
        // No @ sign, so the email check fails locally and the restore screen stays.
        type(R.id.email_field, "demo.example.com");
        click(R.id.reset_password_button);
        assertEquals(activity.getString(R.string.email_error), shownText(R.id.email_error));
        assertTrue(currentFragment() instanceof RestorePasswordFragment);
    }

    // ----------------------------------------------------------------------- password change

    @Test
    public void passwordChangeAskedAtLoginIsDoneBeforeGoingOn() {
        // The change is demanded before login, so the login answer itself sends the user to the
        // reset screen instead of the dashboard.
        Backend.provider().requirePasswordChange("demo");
        logIn("1001", "demo", "demo1234");
        waitForScreen(ResetPasswordFragment.class);
        // The username label shows the name with a leading space, hence the expected " demo".
        assertEquals(" demo", ((TextView) find(R.id.username)).getText().toString());
        type(R.id.password_field, "Fresh2024");
        type(R.id.password_confirm_field, "Fresh2024");
        click(R.id.register_button);
        waitForScreen(DashboardFragment.class);
        // After the change the reset flag is cleared and the stored profile holds the new
        // password.
        assertFalse(prefs().getResetPassword());
        assertEquals("Fresh2024", Application.getRealmHelper().getProfile().getPassword());
    }

    @Test
    public void passwordChangeAskedByHeartbeat() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        // The change is demanded only after login, so only the next heartbeat can bring the reset
        // screen.
        Backend.provider().requirePasswordChange("demo");
        nextHeartbeat();
        waitForScreen(ResetPasswordFragment.class);
        type(R.id.password_field, "Fresh2024");
        type(R.id.password_confirm_field, "Fresh2024");
        click(R.id.register_button);
        waitForScreen(DashboardFragment.class);
        assertEquals("Fresh2024", Application.getRealmHelper().getProfile().getPassword());
    }

    @Test
    public void passwordChangeRefusesPasswordWithoutDigit() {
        Backend.provider().requirePasswordChange("demo");
        logIn("1001", "demo", "demo1234");
        waitForScreen(ResetPasswordFragment.class);
        // Freshpass has an upper-case letter but no digit, so the digit rule rejects it and the
        // reset flag stays set.
        type(R.id.password_field, "Freshpass");
        type(R.id.password_confirm_field, "Freshpass");
        click(R.id.register_button);
        assertEquals(activity.getString(R.string.password_standard_one_number), shownText(R.id.password_error));
        assertTrue(currentFragment() instanceof ResetPasswordFragment);
        assertTrue(prefs().getResetPassword());
    }

    // --------------------------------------------------------------------------------- terms

    @Test
    public void acceptedTermsAreStoredAndTheProfileIsAskedFor() {
        registerNewbie();
        waitForTerms();
        // Partner 1001's terms name Riverside Health; waitForTerms already ensured Accept is
        // enabled.
        assertTrue(shadowOf((WebView) find(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Riverside Health Terms of Use"));
        // Accepting must mark the profile as agreed both locally and in the backend state, then
        // ask for the profile.
        click(R.id.btnOk);
        waitForScreen(ProfileFragment.class);
        assertTrue(Application.getRealmHelper().getProfile().isTermsOfUseAgreed());
        assertTrue(Backend.provider().state("newbie").contains("\"terms_of_use_agreed\":true"));
    }

    /** A failed load must not leave a blank page with Accept enabled. */
    @Test
    public void termsThatFailToLoadCannotBeAccepted() {
        registerNewbie();
        final TermOfServiceFragment terms = waitForTerms();
        // The outage starts only after the first load succeeded, so the refresh is what fails;
        // Accept must turn disabled again rather than stay enabled over an empty page.
        Backend.provider().setOutage(true);
        terms.onRefresh();
        waitUntilShown(R.id.top_notif_text, activity.getString(R.string.invalid_response_from_server));
        assertFalse(find(R.id.btnOk).isEnabled());
    }

    // -------------------------------------------------------------------------------- logout

    @Test
    public void logoutFromMenuEndsTheSession() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        click(R.id.nav_logout_btn);
        // The confirm dialog is found through its DIALOG_TAG; its positive button ends the
        // session.
        dialogButton(R.id.positive_button).performClick();
        waitForScreen(LoginFragment.class);
        assertEquals(0, prefs().getRealmId().length);
        // The backend must count no sessions left for demo, not just a cleared local id.
        assertTrue(Backend.provider().state("demo").contains("\"sessions\":0"));
    }

    @Test
    public void expiredSessionLogsOut() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        // After Backend.provider().reset() the session is no longer known, so the next heartbeat
        // must log out and show the session-expired notice.
        Backend.provider().reset();
        nextHeartbeat();
        waitForScreen(LoginFragment.class);
        waitUntilShown(R.id.top_notif_text, "Your session has expired. Please sign in again.");
        assertEquals(0, prefs().getRealmId().length);
    }

    /** The push arrives through the GCM listener (GCM itself is a stand-in here). */
    @Test
    public void passwordChangedPushLogsOut() {
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        // A password_changed push handed straight to onMessageReceived must log out and delete the
        // stored profile, not only clear the session id.
        Bundle push = new Bundle();
        push.putString("type", "password_changed");
        push.putString("message", "Your password was changed");
        Robolectric.setupService(UrbaniGcmListenerService.class).onMessageReceived("gcm", push);
        waitForScreen(LoginFragment.class);
        assertEquals(0, prefs().getRealmId().length);
        assertNull(Application.getRealmHelper().getProfile());
    }

    // ------------------------------------------------------------------------------- helpers

    private static Preferences prefs() {
        return Application.getPreferences();
    }

    /**
     * Storage is granted first so the OK tap goes on to activation without a permission answer.
     */
    private void toActivation() {
        grantStorage();
        launch();
        waitForScreen(NotifRequestFragment.class);
        click(R.id.btnOk);
        waitForScreen(ActivationFragment.class);
    }

    private void toRegister(String partnerCode) {
        launchToLogin(partnerCode);
        clickLink(R.id.register_label);
        waitForScreen(RegisterFragment.class);
    }

    /**
     * Both password fields get the same value, so tests reach the password rules rather than a
     * mismatch error.
     */
    private void fillRegistration(String username, String email, String password) {
        type(R.id.name_field, username);
        type(R.id.email_field, email);
        type(R.id.password_field, password);
        type(R.id.password_confirm_field, password);
    }

    /**
     * Registers newbie on partner 1001 with the terms box checked; callers then wait for the terms
     * screen.
     */
    private void registerNewbie() {
        toRegister("1001");
        fillRegistration("newbie", "newbie@example.com", "Secret123");
        ((CheckBox) find(R.id.terms_of_service_checkbox)).setChecked(true);
        click(R.id.register_button);
    }

    /** The terms page once the terms are in and can be accepted. */
    private TermOfServiceFragment waitForTerms() {
        // Accept is enabled only once the terms are in, so waiting on it keeps tests from reading
        // or accepting an unloaded page.
        TermOfServiceFragment terms = waitForScreen(TermOfServiceFragment.class);
        waitUntil("terms loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.btnOk).isEnabled();
            }
        });
        return terms;
    }

    /** Taps the link part of a text, as a finger on the span would. */
    private void clickLink(int id) {
        TextView view = (TextView) find(id);
        // The first ClickableSpan over the whole text is used; a text that is not Spanned or has
        // no span throws instead of clicking.
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class);
        spans[0].onClick(view);
        // Idling runs the screen change the span's onClick queued before the caller checks it.
        idle();
    }

    /** Lets the 30 s heartbeat period pass. */
    private static void nextHeartbeat() {
        // 31 s rather than 30, so the heartbeat due at the 30 s mark has run by the time the
        // looper stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    private String shownText(int id) {
        TextView view = (TextView) find(id);
        // A missing or hidden view gives null, so a gone error view never matches an expected text
        // by its stale content.
        return view != null && view.isShown() ? view.getText().toString() : null;
    }

    private void waitUntilShown(final int id, final String text) {
        waitUntil("\"" + text + "\" shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected text copes with the null from shownText.
                return text.equals(shownText(id));
            }
        });
    }

    private List<TextView> partnerRows() {
        RecyclerView list = (RecyclerView) find(R.id.partners_list);
        List<TextView> rows = new ArrayList<>();
        // Only laid-out children are read, so the rows are what the RecyclerView shows, not every
        // adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((TextView) list.getChildAt(i).findViewById(R.id.partner_name));
        }
        return rows;
    }

    private View dialogButton(final int id) {
        // The dialog fragment, its Dialog and the button view must all exist before the button is
        // looked up again and returned.
        waitUntil("dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().findViewById(id) != null;
            }
        });
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        return dialog.getDialog().findViewById(id);
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Each call to getNextStartedService removes the intent it returns, so a second call would
        // see only services started after the first.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
