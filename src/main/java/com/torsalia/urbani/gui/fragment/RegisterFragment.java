/*
 * Runs account sign-up. Validators and helper behaviours check the form fields, performRegister
 * sends a register request through webApi, and the responses arrive as events on the subscription
 * opened in onCreateView. A successful registration triggers a login with the same credentials. A
 * successful login hands off to Application.performLogin, whose callback calls goNext to route to
 * the profile, the dashboard or the visit flow. If goNext's visit callback runs while the activity
 * is hidden, it sets wasInterrupted so that onResume repeats the routing.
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
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.StartWithUrlSchemeEvent;
import com.torsalia.urbani.gui.view.CheckBoxWithFont;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.LoginAttempt;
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
import com.torsalia.urbani.validator.EmailValidator;
import com.torsalia.urbani.validator.IdenticalValidator;
import com.torsalia.urbani.validator.LengthValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.PassComplexityValidator;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.LoginResponse;
import com.torsalia.urbani.web.bus.RegisterResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class RegisterFragment extends BaseFragment implements View.OnClickListener,
        OnInvalidFieldListener, View.OnFocusChangeListener {

    /**
     * Filled in onResume after a clear, so each resume holds the five validators once.
     * performRegister validates through this list, and onDestroyView disposes it.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();

    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private Button registerButton;
    private Button btnBack;
    private ProgressBar progressBar;
    private TextView nameError;
    private LengthValidator nameValidator;
    private TextView emailError;
    private EmailValidator emailValidator;
    private TextView passwordError;
    private LengthValidator passwordValidator;
    private TextView passwordConfirmError;
    private EditText passwordConfirmField;
    private IdenticalValidator passwordConfirmValidator;
    private PassComplexityValidator passComplexityValidator;
    private String partnerId;
    /**
     * Copied from the fields in performRegister only after validation passes. The register and
     * login handlers reuse them, so the values sent at login are those from the last submitted
     * form.
     */
    private String username;
    private String password;
    private String email;
    private CheckBoxWithFont checkboxView;

    private LinearLayout passHelp;
    private TextView restrictionLength;
    private TextView restrictionLetter;
    private TextView restrictionDigit;
    private LinearLayout passConfirmHelp;
    private TextView restrictionConfirm;
    PasswordRestrictionsBehaviour passwordRestrictionsBehaviour;
    private PasswordConfirmBehavior passwordConfirmBehavior;
    /**
     * Set by goNext's visit callback when the activity is not visible, and read by onResume to
     * call goNext again.
     */
    private boolean wasInterrupted;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation and passed to both the register and the login request.
        partnerId = preferences.getPartnerId();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Subscribes before the views exist so the register, login and retry events below reach
        // this instance. onDestroyView unsubscribes.
        webApi.subscribe(this);
        final View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        nameField = (EditText) rootView.findViewById(R.id.name_field);
        nameError = (TextView) rootView.findViewById(R.id.name_error);
        emailField = (EditText) rootView.findViewById(R.id.email_field);
        emailError = (TextView) rootView.findViewById(R.id.email_error);
        passwordField = (EditText) rootView.findViewById(R.id.password_field);
        passwordError = (TextView) rootView.findViewById(R.id.password_error);
        passwordConfirmError = (TextView) rootView.findViewById(R.id.password_confirm_error);
        passwordConfirmField = (EditText) rootView.findViewById(R.id.password_confirm_field);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_circles);
        registerButton = (Button) rootView.findViewById(R.id.register_button);
        btnBack = (Button) rootView.findViewById(R.id.back_button);
        passHelp = (LinearLayout) rootView.findViewById(R.id.pass_help);
        restrictionLength = (TextView) rootView.findViewById(R.id.pass_length_restriction_label);
        restrictionLetter = (TextView) rootView.findViewById(R.id.pass_letter_restriction_label);
        restrictionDigit = (TextView) rootView.findViewById(R.id.pass_digit_restriction_label);
        passConfirmHelp = (LinearLayout) rootView.findViewById(R.id.pass_confirm_help);
        restrictionConfirm = (TextView) rootView.findViewById(R.id.pass_confirm_label);
        checkboxView = (CheckBoxWithFont) rootView.findViewById(R.id.terms_of_service_checkbox);
        final TextView termsOfUseLink = (TextView) rootView
                .findViewById(R.id.terms_of_service_link);
        // Only the terms_service text inside the link label becomes clickable, and it opens the
        // terms screen.
        ViewUtils.clickify(termsOfUseLink, getString(R.string.terms_service), true, false,
                new ViewUtils.ClickSpan.OnClickListener() {
                    @Override
                    public void onClick(final View self) {
                        navigator.gotoTermsOfService(true);
                    }
                });

        // Focus on either password field shows its help panel through onFocusChange.
        passwordConfirmField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        new EditTextBehaviour(nameField, true, false, R.drawable.empty_field_bg);
        new EditTextBehaviour(emailField, true, false, R.drawable.empty_field_bg);
        new EditTextBehaviour(passwordField, true, false, R.drawable.empty_field_bg);
        new EditTextBehaviour(passwordConfirmField, true, false, R.drawable.empty_field_bg);
        // These behaviours are built here but are attached as text watchers only in onResume, and
        // they are detached in onDestroyView.
        passwordRestrictionsBehaviour = new PasswordRestrictionsBehaviour(restrictionLength,
                restrictionLetter, restrictionDigit, restrictionConfirm, passwordConfirmField);
        passwordConfirmBehavior = new PasswordConfirmBehavior(restrictionConfirm, passwordField);

        // Name and password both use LengthValidator, with the numeric arguments 1, 255 and 8,
        // 255. The password one is given the same message resource twice. Every validator reports
        // back to this fragment through onFieldInvalid and onFieldValid.
        nameValidator = new LengthValidator(nameField, nameError, this, 1, 255,
                R.string.username_length_error, R.string.username_length_error2);
        emailValidator = new EmailValidator(emailField, emailError, this, R.string.email_error);
        passwordValidator = new LengthValidator(passwordField, passwordError, this, 8, 255,
                R.string.password_length_error, R.string.password_length_error);
        passwordConfirmValidator = new IdenticalValidator(passwordField, passwordConfirmField, this,
                R.string.password_standard_confirm);
        passComplexityValidator = new PassComplexityValidator(passwordField, passwordError,
                this, R.string.password_standard_one_upper_case_letter,
                R.string.password_standard_one_number);

        // The password field gets the complexity validator as a second check. The confirm field is
        // handled separately below because its action submits the form.
        bindActionOnFieldToValidator(nameField, nameValidator, null);
        bindActionOnFieldToValidator(emailField, emailValidator, null);
        bindActionOnFieldToValidator(passwordField, passwordValidator, passComplexityValidator);

        // On the last field, Next, Done, Go or a hardware Enter key all submit by clicking the
        // register button, so they run the same path as a tap, validation included.
        passwordConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId,
                    final KeyEvent keyEvent) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                        handled = true;
                        break;
                    default:
                        break;
                }

                if (!handled) {
                    if (keyEvent != null) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            handled = true;
                        }
                    }
                }

                if (handled) {
                    registerButton.performClick();
                }

                return handled;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View topBarView = ViewUtils.find(view, R.id.topBarView);
        if (topBarView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();
            layoutParams.height += getStatusBarHeight();
            topBarView.setLayoutParams(layoutParams);
            topBarView.setPadding(topBarView.getPaddingLeft(),
                    topBarView.getPaddingTop() + getStatusBarHeight(),
                    topBarView.getPaddingRight(),
                    topBarView.getPaddingBottom());
        }
    }

    /**
     * Keeps a keyboard action on a field from moving on while the field's value is invalid. The
     * listener returns true, consuming the action, only when the action is Next, Done, Go or Enter
     * and a validator fails. A valid value returns false, so the system's default action, such as
     * moving to the next field, runs. Example: an empty name with Next fails nameValidator,
     * returns true, and focus stays on the name field.
     */
    private void bindActionOnFieldToValidator(final EditText field,
            final Validator fieldValidator,
            final Validator fieldValidator2) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId,
                    final KeyEvent keyEvent) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                        handled = true;
                        break;
                    default:
                        break;
                }

                if (!handled) {
                    if (keyEvent != null) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            handled = true;
                        }
                    }
                }

                // The second validator is consulted only if the first passes, so only one failure
                // is checked per action.
                if (handled) {
                    handled = !fieldValidator.hasValidValue();

                    if (fieldValidator2 != null && !handled) {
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
        // Clearing before adding keeps repeated resume cycles from stacking duplicate validators.
        validators.clear();
        validators.add(nameValidator);
        validators.add(emailValidator);
        validators.add(passwordValidator);
        validators.add(passwordConfirmValidator);
        validators.add(passComplexityValidator);
        passwordField.addTextChangedListener(passwordRestrictionsBehaviour);
        passwordConfirmField.addTextChangedListener(passwordConfirmBehavior);
        registerButton.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        // Finishes routing that goNext's callback skipped while the activity was hidden.
        if (wasInterrupted) {
            goNext();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After disposing the validators, the references and listeners are dropped. The field
        // references are nulled last because the listener removals above still need them.
        Validator.dispose(validators);
        webApi.unsubscribe(this);
        nameValidator = null;
        passwordValidator = null;
        passwordConfirmValidator = null;
        passComplexityValidator = null;
        emailValidator = null;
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

    /**
     * Status 200 stores the username and logs in with the same credentials, leaving the progress
     * shown until the login response arrives. Status 510 pops the stack and calls gotoPlane, but
     * only while the activity is visible. Any other status hides the progress and shows the error
     * notification. The flag passed with it is true only for 503 or a status of 0.
     */
    public void onEventMainThread(final RegisterResponse registerResponse) {
        getFragmentManager();
        final int statusCode = registerResponse.statusCode;

        if (statusCode == HttpURLConnection.HTTP_OK) {
            preferences.setUsername(username);
            webApi.requestLogin(username, password, email, partnerId);
        } else if (statusCode == 510) {
            if (BaseActivity.isActivityVisible()) {
                navigator.popStack().gotoPlane();
            }
        } else {
            showProgress(false);
            navigator.showErrorNotification(registerResponse.errorResponse,
                    statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }
    }

    /**
     * Success needs all four of these: status 200, a non-null attempt, a non-empty token and
     * non-null user data. Anything else re-enables the form and shows the error. On success, the
     * sticky StartWithUrlSchemeEvent is removed before performLogin, and goNext runs from
     * performLogin's callback.
     */
    public void onEventMainThread(final LoginResponse loginResponse) {
        getFragmentManager();
        final LoginAttempt loginAttempt = loginResponse.data;
        final int statusCode = loginResponse.statusCode;

        if (statusCode == HttpURLConnection.HTTP_OK && loginAttempt != null && !TextUtils
                .isEmpty(loginAttempt.getToken()) && loginAttempt.getUserData() != null) {
            final String token = loginAttempt.getToken();
            final UserData userData = loginAttempt.getUserData();
            eventBus.removeStickyEvent(StartWithUrlSchemeEvent.class);
            Application.getInstance().performLogin(username, password, token, userData,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Analytics failures are only logged, so goNext still runs. The
                            // tracker id joins partner id and user id with an underscore, for
                            // example partner "p1" and user 42 give "p1_42".
                            try {
                                mPiwikTracker.setUserId(preferences.getPartnerId() + "_"
                                        + userData.getUserId());
                                trackDimensionAnalyticsEvent(
                                        getString(R.string.mp_event_perform_login),
                                        null,
                                        StringUtils.getAge(userData.getBirthDate()),
                                        userData.getSex());
                            } catch (final Exception e) {
                                Logger.e(e);
                            }

                            goNext();
                        }
                    });
        } else {
            showProgress(false);
            navigator.showErrorNotification(loginResponse.errorResponse,
                    statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }
    }

    /**
     * Routes the user after login. With no valid stored profile it goes to the profile screen, or
     * to the dashboard when getNoDemography is set. With a profile it asks navigator.getVisit. A
     * false return hides the progress here; otherwise the handler hides it when the response
     * arrives.
     */
    private void goNext() {
        final Profile profile = realmHelper.getProfile();
        if (profile == null || !profile.isValid()) {
            if (!preferences.getNoDemography()) {
                navigator.gotoProfile();
            } else {
                navigator.gotoDashboard();
            }
        } else {
            if (!navigator.getVisit(true, null,
                    new SessionResponseHandler<VisitData>(webApi, VisitData.class) {
                        @Override
                        public void onResponse(final int statusCode, final VisitData data,
                                final ErrorResponse errorResponse,
                                final Throwable error) {
                            super.onResponse(statusCode, data, errorResponse, error);
                            // The work is posted to the UI handler. Progress is hidden only while
                            // the view still exists, because showProgress touches the field views.
                            Application.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getView() != null) {
                                        showProgress(false);
                                    }
                                    // While the activity is hidden, nothing is navigated, and
                                    // wasInterrupted makes onResume call goNext again.
                                    if (BaseActivity.isActivityVisible()) {
                                        if (statusCode == HttpURLConnection.HTTP_OK) {
                                            // With status 200 and an error, the message is shown,
                                            // after going to the profile screen unless
                                            // no-demography is set, and showStartOrSavedFragment
                                            // is skipped.
                                            if (error != null) {
                                                final String message = error.toString();
                                                if (!preferences.getNoDemography()) {
                                                    navigator.gotoProfile();
                                                }
                                                navigator.showNotification(message);
                                                return;
                                            }
                                            // Without visit data, a stored visit that has an
                                            // intake id is cleared along with the payment data.
                                            // New data replaces the stored visit. A status other
                                            // than 200 skips all of this but still shows the start
                                            // or saved screen.
                                            if (data == null) {
                                                final Visit visit = realmHelper.getVisit();
                                                if (visit != null && visit.isValid()
                                                        && !TextUtils
                                                        .isEmpty(visit.getIntakeId())) {
                                                    realmHelper.clearVisitAndPaymentData();
                                                }
                                            } else {
                                                realmHelper.saveVisit(data);
                                            }
                                        }

                                        navigator.showStartOrSavedFragment(true);
                                    } else {
                                        wasInterrupted = true;
                                    }
                                }
                            });
                        }
                    })) {
                showProgress(false);
            }
        }
        // Cleared at the end of every call, including the replay from onResume. A later resume
        // repeats goNext only if the visit callback sets the flag again.
        wasInterrupted = false;
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();

        switch (id) {
            case R.id.register_button:
                performRegister();
                break;
            case R.id.back_button:
            case R.id.back_button2:
                ViewUtils.hideKeyboard(getActivity());
                navigator.goBackOrToLogin();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure: all validators, then password and
     * confirmation equality, then the terms checkbox, then connectivity. Only when all four pass
     * does it show progress and send the register request. The form values are read only after
     * validation passes. Validator failures surface through onFieldInvalid, an unchecked box shows
     * must_accept_terms, and a missing connection shows the internet notice. This method adds no
     * notification of its own when the equality check fails.
     */
    public void performRegister() {
        ViewUtils.hideKeyboard(getActivity());

        navigator.removeNotification();

        boolean valid = Validator.validate(validators);

        if (valid) {
            username = nameField.getText().toString();
            email = emailField.getText().toString();
            password = passwordField.getText().toString();
            final String passwordConfirm = passwordConfirmField.getText().toString();

            valid = passwordConfirmBehavior.checkEquals(password, passwordConfirm);

            if (valid) {
                valid = checkboxView.isChecked();
                if (valid) {
                    if (Application.hasInetConnection()) {
                        showProgress(true);
                        webApi.requestRegister(username, email, password, partnerId);
                    } else {
                        navigator.showInetNotification();
                    }
                } else {
                    navigator.showNotification(getString(R.string.must_accept_terms));
                }
            }
        }
    }

    /**
     * While a request runs, this disables and dims to 0.75 alpha all four fields, disables the
     * back button, and swaps the register button for the progress bar. showProgress(false)
     * restores all of them.
     */
    @Override
    public void showProgress(final boolean show) {
        nameField.setEnabled(!show);
        emailField.setEnabled(!show);
        passwordField.setEnabled(!show);
        passwordConfirmField.setEnabled(!show);
        nameField.setAlpha(show ? 0.75f : 1.0f);
        emailField.setAlpha(show ? 0.75f : 1.0f);
        passwordField.setAlpha(show ? 0.75f : 1.0f);
        passwordConfirmField.setAlpha(show ? 0.75f : 1.0f);
        registerButton.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnBack.setEnabled(!show);
    }

    /**
     * True shows the password help panel and false shows the confirmation panel. Neither is hidden
     * here, so once shown a panel stays visible.
     */
    private void showHelpPassword(final boolean show) {
        if (show) {
            passHelp.setVisibility(View.VISIBLE);
        } else {
            passConfirmHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every validator failure becomes a notification carrying the validator's message.
     */
    @Override
    public boolean onFieldInvalid(final String error) {
        navigator.showNotification(error);
        return true;
    }

    @Override
    public void onFieldValid() {
        // The notification is removed only while the fragment has a fragment manager.
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            navigator.removeNotification();
        }
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    /**
     * Re-runs the whole register submission, validation included.
     */
    @Override
    public void onEventMainThread(final RetryEvent ignored) {
        navigator.removeNotification();
        performRegister();
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Only gaining focus matters. The comparison picks the password panel for the password
        // field and the confirmation panel for the confirm field.
        if (hasFocus) {
            if (v == passwordField || v == passwordConfirmField) {
                showHelpPassword(v == passwordField);
            }
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        final View rootView = getView();

        final View layoutContainer = ViewUtils.find(rootView, R.id.layoutContainer);

        // As in the plane screen, the banner URL is preferred, and the logo URL is used only when
        // the banner URL is empty and isBlackwell() is true.
        String partnerLogoUrl = preferences.getPartnerBannerUrl();
        if (TextUtils.isEmpty(partnerLogoUrl) && isBlackwell()) {
            partnerLogoUrl = preferences.getPartnerLogoUrl();
        }

        final ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
        ViewUtils.setImage(partnerLogoUrl, R.drawable.banner_default, partnerLogo, imageLoader);

        // After the image is set, the container and both buttons take the primary colour styling.
        ViewUtils.setPrimaryColor(layoutContainer);
        ViewUtils.setButtonPrimaryColor(btnBack, true);
        ViewUtils.setButtonWhitePrimaryColor(registerButton);
    }

}
