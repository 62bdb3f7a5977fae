/*
 * Shows a screen where the user enters a new password twice, checks it, and sends it to the server
 * with the current credentials. The username, current password and token come from the stored
 * profile, but when the FROM_LOGIN argument is true the arguments replace them. Validators and
 * text and focus listeners are built in onCreateView, attached in onResume and detached in
 * onDestroyView. The isDestroyed flag stops late callbacks from touching released views. After a
 * successful change the screen either logs in and loads the visit through goFromLogin, or simply
 * navigates back.
 */
package com.torsalia.urbani.gui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.PasswordConfirmBehavior;
import com.torsalia.urbani.utils.PasswordRestrictionsBehaviour;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.LengthValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.PassComplexityValidator;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.RegisterResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Lets the user set a new password.
 */
public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener, OnInvalidFieldListener, View.OnFocusChangeListener {

    /**
     * Argument keys. FROM_LOGIN is a boolean, and only when it is true are the other four keys
     * read in onCreateView.
     */
    public static final String FROM_LOGIN = "FROM_LOGIN";
    public static final String PASSWORD_PARAM = "PASSWORD_PARAM";
    public static final String TOKEN_PARAM = "TOKEN_PARAM";
    public static final String USERNAME_PARAM = "USERNAME_PARAM";
    public static final String USER_DATA_PARAM = "USER_DATA_PARAM";

    private EditText passwordConfirmField;

    /**
     * Rebuilt in onResume with the length and complexity validators, checked together by
     * performChangePassword and disposed in onDestroyView.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();
    private LengthValidator passwordValidator;
    private PassComplexityValidator passComplexityValidator;
    /**
     * Read once in onCreate and may be null; it is the object handed to realmHelper.updatePassword
     * after a successful change.
     */
    private Profile profile;
    private EditText passwordField;
    private Button registerButton;
    private Button btnBack;

    private String username;
    private TextView usernameField;
    private ProgressBar progressBar;
    /**
     * Read from preferences in onCreate and sent with the change request.
     */
    private String partnerId;
    private TextView passwordError;

    PasswordRestrictionsBehaviour passwordRestrictionsBehaviour;
    private PasswordConfirmBehavior passwordConfirmBehavior;
    /**
     * Set false when the view is built and true in onDestroyView; showProgress returns early while
     * it is true, so network and login callbacks that arrive after the view is gone leave the
     * views alone.
     */
    boolean isDestroyed;

    /**
     * Current password: sent as the old password, compared with the new one to reject reuse, and
     * given to PasswordRestrictionsBehaviour.
     */
    private String password;
    private String token;
    /**
     * Chooses the success path: log in and load the visit when true, go back when false.
     */
    private boolean fromLogin;
    private UserData userData;
    private LinearLayout passHelp;
    private TextView restrictionLength;
    private TextView restrictionLetter;
    private TextView restrictionDigit;
    private TextView restrictionNotSame;
    private LinearLayout passConfirmHelp;
    private TextView restrictionConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no profile is stored, username, password and token stay null unless the arguments
        // supply them.
        profile = realmHelper.getProfile();
        partnerId = preferences.getPartnerId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        isDestroyed = false;
        // Paired with unsubscribe in onDestroyView, so the onEventMainThread handlers get bus
        // events only while this view exists.
        webApi.subscribe(this);

        final View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        final TextView usernameTitle = (TextView) rootView.findViewById(R.id.username_title);
        usernameField = (TextView) rootView.findViewById(R.id.username);
        passwordField = (EditText) rootView.findViewById(R.id.password_field);
        passwordError = (TextView) rootView.findViewById(R.id.password_error);
        passwordConfirmField = (EditText) rootView.findViewById(R.id.password_confirm_field);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_circles);
        registerButton = (Button) rootView.findViewById(R.id.register_button);
        btnBack = (Button) rootView.findViewById(R.id.back_button);
        passHelp = (LinearLayout) rootView.findViewById(R.id.pass_help);
        restrictionLength = (TextView) rootView.findViewById(R.id.pass_length_restriction_label);
        restrictionLetter = (TextView) rootView.findViewById(R.id.pass_letter_restriction_label);
        restrictionDigit = (TextView) rootView.findViewById(R.id.pass_digit_restriction_label);
        restrictionNotSame = (TextView) rootView.findViewById(R.id.pass_not_same_restriction_label);
        passConfirmHelp = (LinearLayout) rootView.findViewById(R.id.pass_confirm_help);
        restrictionConfirm = (TextView) rootView.findViewById(R.id.pass_confirm_label);

        // Profile values are the defaults; the argument block below may replace them.
        if(profile != null) {
            username = profile.getUsername();
            password = profile.getPassword();
            token = profile.getSsoToken();
        }

        Bundle args = getArguments();
        if (args != null) {
            fromLogin = args.getBoolean(FROM_LOGIN);

            // When FROM_LOGIN is set, all three values are replaced even if a key is missing,
            // which leaves that value null; userData is only ever set here, and the login success
            // path reads it.
            if(fromLogin) {
                username = args.getString(USERNAME_PARAM);
                password = args.getString(PASSWORD_PARAM);
                token = args.getString(TOKEN_PARAM);
                userData = (UserData) args.getSerializable(USER_DATA_PARAM);
            }
        }

        usernameTitle.setText(String.valueOf(getString(R.string.username) + ":"));
        // The leading space separates the value from the "Username:" title; an empty or null
        // username shows nothing.
        usernameField.setText(!TextUtils.isEmpty(username) ? " " + username : "");

        new EditTextBehaviour(passwordField, true, false, R.drawable.empty_field_bg);
        new EditTextBehaviour(passwordConfirmField, true, false, R.drawable.empty_field_bg);
        // The restriction labels, the confirm field and the current password go in together; the
        // same behaviour object is attached as a text watcher in onResume.
        passwordRestrictionsBehaviour = new PasswordRestrictionsBehaviour(restrictionLength, restrictionLetter, restrictionDigit,
                restrictionConfirm, restrictionNotSame, passwordConfirmField, password);
        passwordConfirmBehavior = new PasswordConfirmBehavior(restrictionConfirm, passwordField);
        // Accepts 8 to 255 characters, and both bounds use the same message; a 7-character entry
        // fails, and so does a 256-character one.
        passwordValidator = new LengthValidator(passwordField, passwordError, this, 8, 255, R.string.password_length_error, R.string.password_length_error);
        // Second check on the same field, with messages for a missing upper case letter and a
        // missing number.
        passComplexityValidator = new PassComplexityValidator(passwordField, passwordError, this,
                R.string.password_standard_one_upper_case_letter,
                R.string.password_standard_one_number);

        // The password field's keyboard action runs the length check first and the complexity
        // check only if length passes.
        bindActionOnFieldToValidator(passwordField, passwordValidator, passComplexityValidator);
        // On the confirm field, Next, Done, Go or a hardware Enter is treated as submit. It clicks
        // register only when both fields match, and register then runs the full validation. The
        // action is consumed either way.
        passwordConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                        handled = true;
                }

                // Fallback for keyboards that send an Enter key event instead of an IME action id.
                if (!handled && keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    handled = true;
                }
                if (handled) {
                    String password = ResetPasswordFragment.this.passwordField.getText().toString();
                    String passwordSecond = ResetPasswordFragment.this.passwordConfirmField.getText().toString();
                    if (passwordConfirmBehavior.checkEquals(password, passwordSecond)) {
                        registerButton.performClick();
                    }
                }
                return handled;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View topBarView = ViewUtils.find(view, R.id.topBarView);

        if (topBarView != null) {
            // From KitKat on, the top bar grows by the status bar height and its top padding grows
            // by the same amount; a 56px bar under a 24px status bar becomes 80px, with its
            // content pushed 24px down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();
                layoutParams.height += getStatusBarHeight();
                topBarView.setLayoutParams(layoutParams);

                topBarView.setPadding(topBarView.getPaddingLeft(),
                        topBarView.getPaddingTop() + getStatusBarHeight(),
                        topBarView.getPaddingRight(),
                        topBarView.getPaddingBottom());
            }
        }
    }

    /**
     * The second validator may be null, in which case only the first is checked.
     */
    private void bindActionOnFieldToValidator(EditText field, final Validator fieldValidator, final Validator fieldValidator2) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                        handled = true;
                }

                if (!handled && keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    handled = true;
                }
                if (handled) {

                    // The result is inverted here: it returns true, consuming the action and
                    // keeping focus, when a validator fails, and false when both pass, so the
                    // keyboard's default action (such as moving to the next field) proceeds.
                    handled = !fieldValidator.hasValidValue();
                    if(fieldValidator2 != null && !handled) {
                        handled = !fieldValidator2.hasValidValue();
                    }
                }
                return handled;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that each resume leaves exactly the two validators in the list, not
        // duplicates.
        validators.clear();
        validators.add(passwordValidator);
        validators.add(passComplexityValidator);
        passwordField.addTextChangedListener(passwordRestrictionsBehaviour);
        passwordField.setOnFocusChangeListener(this);
        passwordConfirmField.addTextChangedListener(passwordConfirmBehavior);
        passwordConfirmField.setOnFocusChangeListener(this);
        registerButton.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        navigator.hideReconnectWidget();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // showProgress must run before isDestroyed is set and before the fields are nulled. After
        // that point it returns early, and its views would be null anyway.
        Validator.dispose(validators);
        webApi.unsubscribe(this);
        showProgress(false);
        isDestroyed = true;
        passwordValidator = null;
        passComplexityValidator = null;

        // Listeners are removed before the fields are nulled, so no further clicks, text changes
        // or focus events reach this fragment.
        registerButton.setOnClickListener(null);
        btnBack.setOnClickListener(null);

        passwordField.removeTextChangedListener(passwordRestrictionsBehaviour);
        passwordField.setOnFocusChangeListener(null);
        passwordRestrictionsBehaviour = null;

        passwordConfirmField.removeTextChangedListener(passwordConfirmBehavior);
        passwordConfirmField.setOnFocusChangeListener(null);
        passwordConfirmBehavior = null;

        passwordConfirmField = null;
        passwordField = null;
    }

    public void onEventMainThread(RegisterResponse response) {
        // Registration responses are ignored on this screen
    }

    /**
     * Reads the profile fresh rather than using the field. A missing or invalid profile sends the
     * user to the profile screen. Otherwise it requests the visit, and a false return from
     * getVisit means the progress indicator is hidden at once, because no response will come.
     */
    private void goFromLogin() {
        Profile profile = realmHelper.getProfile();
        Logger.d("goFromLogin=%s", profile);
        if(profile != null && profile.isValid()) {
            if(!navigator.getVisit(true, null,  new SessionResponseHandler<VisitData>(webApi, VisitData.class) {
                        @Override
                        public void onResponse(final int statusCode, final VisitData data, ErrorResponse errorResponse, final Throwable error) {
                            super.onResponse(statusCode, data, errorResponse, error);
                            // The whole result is handled in a runnable posted to the UI handler,
                            // because it touches views and the navigator.
                            Application.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    // Only a 200 status takes one of three branches: an error
                                    // opens the profile with a notification and stops; no data
                                    // clears the stored visit and payment data, but only if the
                                    // stored visit has an intake id; data is saved. Any other
                                    // status skips these and falls through to the start screen.
                                    if (statusCode == HttpURLConnection.HTTP_OK) {
                                        if (error != null) {
                                            String errorStr = error.toString();
                                            navigator.gotoProfile();
                                            navigator.showNotification(errorStr);
                                            return;
                                        } else if (data == null) {
                                            Visit visit = realmHelper.getVisit();
                                            if (visit != null && visit.isValid() && !TextUtils.isEmpty(visit.getIntakeId())) {
                                                realmHelper.clearVisitAndPaymentData();
                                            }
                                        } else {
                                            realmHelper.saveVisit(data);
                                        }
                                    }

                                    // The profile is re-read after the visit handling; an unfilled
                                    // profile passes true as the first argument to
                                    // updatePartnersAndShowStartFragment.
                                    Profile profileTemp = realmHelper.getProfile();
                                    boolean isProfileValid = Profile.isFilled(profileTemp);
                                    preferences.setSavedFragment("");
                                    navigator.updatePartnersAndShowStartFragment(!isProfileValid, false);
                                }
                            });
                        }
                    }
            )) {
                showProgress(false);
            }
        } else {
            navigator.gotoProfile();
        }
    }

    @Override
    public void onClick(View v) {
        // Back does not go back: it hides the keyboard and logs out, the same as the hardware back
        // key.
        switch (v.getId()) {
            case R.id.register_button:
                performChangePassword();
                break;
            case R.id.back_button:
                ViewUtils.hideKeyboard(getActivity());
                navigator.performLogout();
                break;
        }
    }

    /**
     * Checks run in this order: connectivity, validators, not the same as the current password,
     * confirmation match. Each failure shows a notification and returns before any request is
     * sent.
     */
    public void performChangePassword() {
        ViewUtils.hideKeyboard(getActivity());
        navigator.removeNotification();

        // Offline, the user sees only the connectivity notice and no validation messages.
        if (!Application.hasInetConnection()) {
            navigator.showInetNotification();
            return;
        }

        // Failing validators report through onFieldInvalid, which shows their message as a
        // notification.
        boolean allDataValid = Validator.validate(validators);
        if (allDataValid) {
            String passwordSecond = passwordConfirmField.getText().toString();
            final String passwordNew = passwordField.getText().toString();

            // TextUtils.equals also handles null, so a null current password never matches a
            // non-empty new one.
            if(TextUtils.equals(password, passwordNew)) {
                navigator.showNotification(getString(R.string.password_standard_not_same));
                return;
            }

            if(!passwordConfirmBehavior.checkEquals(passwordNew, passwordSecond)) {
                navigator.showNotification(getString(R.string.password_standard_confirm));
                return;
            }
            // Progress is shown only after all local checks pass; every response branch below
            // hides it again, except the login path, which hides it in goFromLogin.
            showProgress(true);
            navigator.removeNotification();
            webApi.requestChangePassword(username, password, partnerId, passwordNew, token, new BaseResponseHandler<String>(webApi.gson, String.class) {
                @Override
                public void onResponse(int statusCode, String data, ErrorResponse errorResponse, Throwable error) {
                    Logger.d("requestChangePassword result: %s", data);
                    // Success needs both a 200 status and a non-null body; a 200 with no body
                    // takes the error branch and shows errorResponse.
                    if(statusCode == HttpURLConnection.HTTP_OK && data != null) {
                        preferences.setResetPassword(false);
                        // Only the stored profile gets the new password; the password field on
                        // this fragment keeps the old value.
                        realmHelper.updatePassword(profile, passwordNew);
                        if(fromLogin) {
                            // Logs in with the new password and the token and userData from the
                            // arguments; the runnable runs after login.
                            Application.getInstance().performLogin(username, passwordNew, token, userData, new Runnable() {
                                @Override
                                public void run() {
                                    navigator.setMenuButtonsEnabled(true);
                                    navigator.updateMenuColors();

                                    // A null userData or a missing birth date throws inside this
                                    // block; the exception is logged, and goFromLogin still runs.
                                    try {
                                        // Tracker user id is partner id, underscore, user id;
                                        // partner "p1" with user 42 gives "p1_42".
                                        mPiwikTracker.setUserId(preferences.getPartnerId() + "_" + userData.getUserId());
                                        trackDimensionAnalyticsEvent(getString(R.string.mp_event_perform_login),
                                                null, StringUtils.getAge(userData.getBirthDate()), userData.getSex());
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }

                                    goFromLogin();
                                }
                            });
                        } else {
                            showProgress(false);
                            navigator.goBack();
                        }
                    } else {
                        showProgress(false);
                        navigator.showErrorNotification(errorResponse);
                    }
                }
            });
        }
    }

    @Override
    public void showProgress(boolean value) {
        if(isDestroyed) {
            return;
        }
        // True disables both fields, dims them to 75% alpha, swaps the register button for the
        // spinner and disables back; false reverses each of these.
        passwordField.setEnabled(!value);
        passwordConfirmField.setEnabled(!value);

        passwordField.setAlpha(value ? 0.75f : 1f);
        passwordConfirmField.setAlpha(!value ? 1f : 0.75f);
        registerButton.setVisibility(value ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);

        btnBack.setEnabled(!value);
    }

    /**
     * True shows the password help block and false shows the confirm help block; nothing in this
     * class hides either one again, so once shown each stays visible for the life of the view.
     */
    private void showHelpPassword(boolean show) {
        if(show) {
            passHelp.setVisibility(View.VISIBLE);
        } else {
            passConfirmHelp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onFieldInvalid(String message) {
        navigator.showNotification(message);
        return true;
    }

    @Override
    public void onFieldValid() {
        // The notification is removed only while getFragmentManager returns a manager, which is
        // not the case once the fragment is detached.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            navigator.removeNotification();
        }
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    /**
     * A retry runs the whole change-password path again, including the connectivity check and
     * validation.
     */
    @Override
    public void onEventMainThread(RetryEvent event) {
        navigator.removeNotification();
        performChangePassword();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus on either password field shows its help block; losing focus does nothing.
        if(hasFocus) {
            if( v == passwordField || v == passwordConfirmField ) {
                showHelpPassword( v == passwordField);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Same as the back button: leaving this screen means logging out.
        navigator.performLogout();
        return false;
    }

    @Override
    public String getSaveName() {
        return null;
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        View rootView = getView();

        ViewUtils.setPrimaryColor(ViewUtils.find(rootView, R.id.scroller));
        String partnerLogoUrl = preferences.getPartnerBannerUrl();
        // The banner URL comes first; the logo URL is used only when the banner is empty and
        // isBlackwell() is true. Otherwise the possibly empty URL is passed to setImage together
        // with the default banner drawable.
        if(TextUtils.isEmpty(partnerLogoUrl) && isBlackwell()) {
            partnerLogoUrl = preferences.getPartnerLogoUrl();
        }
        ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
        ViewUtils.setImage(partnerLogoUrl, R.drawable.banner_default, partnerLogo, imageLoader);

        ViewUtils.setButtonPrimaryColor(btnBack, true);
        ViewUtils.setButtonWhitePrimaryColor(registerButton);
    }
}
