/*
 * Runs the login screen: it validates the entered name and password, sends them or an Slt token
 * through webApi, finishes the login via Application and then routes the user onward. onResume
 * takes any pending Slt token and partner URL from Application and branches. It goes to
 * changePartner, which re-resolves the stored partner for a saved profile, or to applyPartner,
 * which resolves the Slt partner and asks for a silent or auth-token login. Server answers arrive
 * as bus events in the onEventMainThread handlers, which call performLoginInApplication and then
 * goFromLogin. The m-prefixed fields carry state between these asynchronous steps, and
 * showProgress locks the form while a request is pending.
 */
package com.torsalia.urbani.gui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.EndCallEvent;
import com.torsalia.urbani.bus.LoginSltResponseEvent;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.StartWithUrlSchemeEvent;
import com.torsalia.urbani.bus.UpdateAppColorEvent;
import com.torsalia.urbani.model.Partners;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.LoginAttempt;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.LengthValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.WebApi;
import com.torsalia.urbani.web.bus.GetAuthTokenResponse;
import com.torsalia.urbani.web.bus.LoginResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Fragment that is both the click listener for its own widgets and the listener the length
 * validators report to, so field errors appear as navigator notifications.
 */
public final class LoginFragment extends BaseFragment implements View.OnClickListener, OnInvalidFieldListener {

    /**
     * Filled once in onResume, guarded by isEmpty so that repeated resumes do not add duplicates,
     * and handed to Validator.dispose in onDestroyView.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();

    private TextView resetPasswordLabel;
    private TextView registerLabel;

    private ImageButton changeProvider;
    private ProgressBar progressView;

    private EditText nameField;
    private EditText passwordField;

    private TextView passwordError;
    private TextView nameError;

    private Button loginButton;

    /**
     * Values kept from the last accepted LoginResponse, reused when opening the reset-password
     * screen or finishing the login.
     */
    private String token;
    private UserData userData;
    private String password;
    /**
     * Partner id from preferences, read in onCreate and again after a color update; it picks the
     * name field's input type and is sent with a manual login.
     */
    private String partnerId;

    /**
     * State of the Slt and auth-token flow, set across applyPartner, the event handlers and
     * performLoginInApplication; mSltToken stays null for a plain name and password login.
     */
    private String mUserName;
    private String mAuthToken;
    private String mSltToken;
    private String mPartnerId;
    private Partner mPartnerForSlt;
    private String mPartnerUrlForSlt;

    /**
     * Null when the host context does not implement LoginWithUrlScheme, in which case goFromLogin
     * never hands a URL scheme to it.
     */
    private LoginWithUrlScheme mUrlSchemeCallback;

    /**
     * Implemented by the host activity; goFromLogin calls checkIntent with fromSavedFragment and
     * fromLogin both true after a successful login.
     */
    public interface LoginWithUrlScheme {
        void checkIntent(Intent checkIntent, boolean fromSavedFragment, boolean fromLogin);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captures the partner id before any partner switch so that requestLogin uses the partner
        // chosen when the fragment was created.
        partnerId = preferences.getPartnerId();
        preferences.saveCurrentPartner();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface only produces a logged warning, and the
            // callback stays null.
            mUrlSchemeCallback = (LoginWithUrlScheme) context;
        } catch (ClassCastException ex) {
            Logger.w(ex);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Пытаемся восстановить логин после переключения поставщика или загрузки
        if (TextUtils.isEmpty(nameField.getText()) && TextUtils.isEmpty(mSltToken)) {
            String username = preferences.getUsername();
            if (!TextUtils.isEmpty(username)) {
                nameField.setText(username);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Subscribing here lets the LoginResponse and GetAuthTokenResponse handlers receive
        // results; onDestroyView unsubscribes, so responses that arrive while there is no view are
        // not delivered here.
        webApi.subscribe(this);

        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        final TextView copyright = (TextView) rootView.findViewById(R.id.copyright_label);
        resetPasswordLabel = (TextView) rootView.findViewById(R.id.forgot_password_label);
        registerLabel = (TextView) rootView.findViewById(R.id.register_label);

        changeProvider = (ImageButton) rootView.findViewById(R.id.change_provider);
        progressView = (ProgressBar) rootView.findViewById(R.id.progress_circles);

        nameField = (EditText) rootView.findViewById(R.id.name_field);
        passwordField = (EditText) rootView.findViewById(R.id.password_field);

        passwordError = (TextView) rootView.findViewById(R.id.password_error);
        nameError = (TextView) rootView.findViewById(R.id.name_error);

        loginButton = (Button) rootView.findViewById(R.id.login_button);

        copyright.setText(getString(R.string.copyright, getString(R.string.app_name), "10.18.1245-dev"));
        // The span click is forwarded to onClick, which dispatches on the widget id, so this label
        // shares the switch with the buttons.
        ViewUtils.clickify(resetPasswordLabel, resetPasswordLabel.getText().toString(), true, false, new ViewUtils.ClickSpan.OnClickListener() {
            @Override
            public void onClick(View widget) {
                LoginFragment.this.onClick(widget);
            }
        });

        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // A partner id that is not numeric is only logged, and the field keeps the plain-text
        // input type set just above.
        if (!TextUtils.isEmpty(partnerId)) {
            try {
                final int partnerIdNumber = Integer.parseInt(partnerId);
                if (partnerIdNumber >= WebApi.BASE_URL_SWITCHER) {
                    // для поставщиков с id от 5000 логин вводится как e-mail
                    nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
            } catch (NumberFormatException ex) {
                Logger.e(ex);
            }
        }

        // Shows or hides the sign-up link depending on the partner's registration setting in
        // preferences.
        updateRegistrationField();

        new EditTextBehaviour(nameField, true, false, R.drawable.empty_field_bg);
        new EditTextBehaviour(passwordField, true, false, R.drawable.empty_field_bg);

        ViewUtils.bindActionOnFieldToButton(passwordField, loginButton);

        // Prefills the last username on first creation, when the field is still empty; this check
        // does not look at the Slt token.
        if (TextUtils.isEmpty(nameField.getText())) {
            String username = preferences.getUsername();
            if (!TextUtils.isEmpty(username)) {
                nameField.setText(username);
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View topBarView = ViewUtils.find(view, R.id.topBarView);

        // On KITKAT and later the top bar grows by the status bar height in both its height and
        // its top padding, so its content sits below the status bar; with a 56 px bar and a 24 px
        // status bar the height becomes 80 and the top padding grows by 24.
        if (null != topBarView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();

            layoutParams.height += getStatusBarHeight();

            topBarView.setLayoutParams(layoutParams);

            topBarView.setPadding(topBarView.getPaddingLeft(), topBarView.getPaddingTop() + getStatusBarHeight(), topBarView.getPaddingRight(), topBarView.getPaddingBottom());
        }
    }

    /**
     * The label becomes an upper-cased clickable sign-up link that routes through onClick when
     * registration is allowed, and is removed from the layout otherwise.
     */
    private void updateRegistrationField() {
        if (preferences.getAllowUserRegistration()) {
            String signUpStr = getString(R.string.sign_up);
            if (!TextUtils.isEmpty(signUpStr)) {
                signUpStr = signUpStr.toUpperCase();
            }

            ViewUtils.clickify(registerLabel, signUpStr, true, false, new ViewUtils.ClickSpan.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    LoginFragment.this.onClick(widget);
                }
            });
        } else {
            registerLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Slt token and partner URL are moved out of Application and cleared there, so each
        // one is used by a single resume; a token already held by the fragment is kept.
        if (TextUtils.isEmpty(mSltToken)) {
            mSltToken = Application.getSlt();
            mPartnerUrlForSlt = Application.getPartnerUrlForSlt();
            Application.setSlt(null);
            Application.setPartnerUrlForSlt(null);
        }

        if (Application.hasInetConnection()) {
            // The Slt path needs both the token and the partner URL; without either, only the
            // stored partner is re-checked.
            if (TextUtils.isEmpty(mSltToken) || TextUtils.isEmpty(mPartnerUrlForSlt)) {
                changePartner();
            } else {
                applyPartner();
            }
        } else {
            // The Application copy was already cleared above, so dropping the token here means the
            // Slt login is not retried on a later resume.
            mSltToken = null;
            // Если сразу нет соединения выдать диалог с проверкой
            navigator.showInetNotification();
        }

        // Cleared after changePartner has read the saved fragment synchronously; clearing it first
        // would stop changePartner from ever requesting the partner list.
        preferences.setSavedFragment("");

        if (validators.isEmpty()) {
            validators.add(new LengthValidator(nameField, nameError, this, 1, 255, R.string.username_length_error, R.string.username_length_error2));
            // The minimum password length comes from the partner settings in preferences, while
            // the username only needs 1 to 255 characters.
            validators.add(new LengthValidator(passwordField, passwordError, this, preferences.getPasswordLength(), 255, R.string.password_length_error, R.string.password_length_error));
        }

        // Listeners are attached on every resume and removed in onDestroyView, matching the view's
        // lifetime.
        loginButton.setOnClickListener(this);
        changeProvider.setOnClickListener(this);
    }

    /**
     * Runs only when a saved fragment is recorded and the stored profile has both a username and a
     * password. It asks for the partner list with those credentials and looks for the entry whose
     * app URL matches the stored partner URL. A match refreshes every stored partner field; no
     * match, or a failed request, clears them and returns to the start fragment.
     */
    private void changePartner() {
        if (!TextUtils.isEmpty(preferences.getSavedFragment())) {
            final String partnerUrl = preferences.getPartnerUrl();

            String userName = null;
            String password = null;

            Profile profile = realmHelper.getProfile();
            if (null != profile) {
                userName = profile.getUsername();
                password = profile.getPassword();
            }

            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                showProgress(true);
                webApi.requestPartnersList(userName, password, preferences.getPartnerId(), new BaseResponseHandler<Partner[]>(webApi.gson, Partner[].class) {

                    @Override
                    public void onResponse(final int statusCode, final Partner[] data, final ErrorResponse errorResponse, Throwable error) {
                        // The result is handled on the UI handler, so the view and preference
                        // changes below run on the main thread.
                        Application.getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                LoginFragment.this.showProgress(false);
                                Partner searchedPartner = null;

                                if (statusCode == HttpURLConnection.HTTP_OK && null != data) {
                                    for (Partner partner : data) {
                                        String partnerAppUrl = partner.getAppUrl();
                                        // URLs are compared ignoring case, and the first match
                                        // ends the search.
                                        if (partnerUrl.equalsIgnoreCase(partnerAppUrl)) {
                                            searchedPartner = partner;
                                            break;
                                        }
                                    }
                                }

                                // Preferences are checked for null because the response can arrive
                                // after the fragment has been torn down.
                                if (null != LoginFragment.this.preferences) {
                                    if (searchedPartner != null) {
                                        LoginFragment.this.preferences.setPartnerId(searchedPartner.getId());
                                        LoginFragment.this.preferences.setPartnerName(searchedPartner.getName());
                                        LoginFragment.this.preferences.setPartnerUrl(searchedPartner.getAppUrl());
                                        LoginFragment.this.preferences.setPartnerLogoUrl(searchedPartner.getIconUrl());
                                        LoginFragment.this.preferences.setPartnerBannerUrl(searchedPartner.getImageBannerUrl());
                                        LoginFragment.this.preferences.savePartnerConfig(searchedPartner.getPartnerConfig());
                                        LoginFragment.this.preferences.setPartnerConfigHash(searchedPartner.getConfigHash());

                                        updateRegistrationField();
                                    } else {
                                        // Если не нашли ( сбросить данные нового поставщика и перезагрузитьфрагмент
                                        LoginFragment.this.preferences.setPartnerId(null);
                                        LoginFragment.this.preferences.setPartnerName(null);
                                        LoginFragment.this.preferences.setPartnerUrl(null);
                                        LoginFragment.this.preferences.setPartnerLogoUrl(null);
                                        LoginFragment.this.preferences.setPartnerBannerUrl(null);
                                        LoginFragment.this.preferences.savePartnerConfig(null);
                                        // The config hash is reset to an empty string, while the
                                        // other partner fields are set to null.
                                        LoginFragment.this.preferences.setPartnerConfigHash("");

                                        LoginFragment.this.navigator.showStartFragment();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * When Application already holds an auth token, a partner and a user name for the Slt login,
     * it skips the partner lookup and goes straight to an auth-token login. Otherwise it fetches
     * the partner list and resolves mPartnerUrlForSlt against it. Progress stays visible until a
     * response handler hides it.
     */
    private void applyPartner() {
        showProgress(true);

        String userNameFromSlt = Application.getUserNameFromSlt();
        String authTokenFromSlt = Application.getAuthToken();
        Partner partnerFromSlt = Application.getPartnerForSlt();

        if (TextUtils.isEmpty(authTokenFromSlt) || (null == partnerFromSlt) || TextUtils.isEmpty(userNameFromSlt)) {
            String partnerIdForSlt = null;

            // The Slt partner value is treated as a partner id only when it is made up of digits
            // and is not a network URL; "1234" is sent as the id, while an http URL leaves the id
            // null.
            if (!TextUtils.isEmpty(mPartnerUrlForSlt) && !URLUtil.isNetworkUrl(mPartnerUrlForSlt) && TextUtils.isDigitsOnly(mPartnerUrlForSlt)) {
                partnerIdForSlt = mPartnerUrlForSlt;
            }

            // Copied into a final local so the anonymous handler can tell whether the lookup was
            // made by id.
            final String finalPartnerId = partnerIdForSlt;

            webApi.requestPartnersList(null, null, partnerIdForSlt, new BaseResponseHandler<Partner[]>(webApi.gson, Partner[].class) {

                @Override
                public void onResponse(int statusCode, final Partner[] data, ErrorResponse errorResponse, Throwable error) {
                    if (null != navigator) {
                        // Any non-200 status counts as an unknown partner and lands in the failure
                        // branch below.
                        boolean partnerIsNew = statusCode != HttpURLConnection.HTTP_OK;
                        if (!partnerIsNew && null != data) {
                            mPartnerForSlt = Partners.getPartnerByUrlOrId(mPartnerUrlForSlt, data);
                            partnerIsNew = mPartnerForSlt == null || TextUtils.isEmpty(mPartnerForSlt.getId());
                            if (!partnerIsNew) {
                                // A sticky Slt login response that has already arrived is consumed
                                // here and completes the login at once. Without it, a silent login
                                // is requested, but only when the lookup used a numeric id and a
                                // token is still present.
                                LoginSltResponseEvent loginSltResponseEvent = eventBus.removeStickyEvent(LoginSltResponseEvent.class);
                                if (null != loginSltResponseEvent) {
                                    performLoginInApplication(mSltToken, loginSltResponseEvent.getSltLoginResponse().data);
                                } else if (!TextUtils.isEmpty(finalPartnerId) && !TextUtils.isEmpty(mSltToken)) {
                                    mPartnerId = mPartnerForSlt.getId();
                                    if (Application.hasInetConnection()) {
                                        webApi.requestSilentLogin(mSltToken, mPartnerId, false);
                                    } else {
                                        mSltToken = null;
                                        showProgress(false);
                                        navigator.showInetNotification();
                                    }
                                }

                            } else {
                                // The partner could not be resolved or has no id: the Slt attempt
                                // is abandoned, the start screen is shown and the user is told the
                                // partner is unknown.
                                mSltToken = null;
                                showProgress(false);
                                navigator.showStartFragment();
                                navigator.showNotification(getString(R.string.unknown_partner));
                            }
                        } else {
                            // The request failed or returned no data, so the server error is shown
                            // after returning to the start screen.
                            mSltToken = null;
                            showProgress(false);
                            navigator.showStartFragment();
                            navigator.showErrorNotification(errorResponse);
                        }
                    }
                }
            });
        } else {
            mUserName = Application.getUserNameFromSlt();
            mAuthToken = Application.getAuthToken();
            mPartnerForSlt = Application.getPartnerForSlt();
            // Safe to dereference because the outer condition has already confirmed that the Slt
            // partner is non-null.
            mPartnerId = mPartnerForSlt.getId();

            Logger.d(String.format("mUserName = %s, mPartnerId = %s", mUserName, mPartnerId));

            webApi.requestLoginAuthToken(mUserName, mAuthToken, mPartnerId);
        }
    }

    /**
     * The auth token is only used when both the token and the username are present. It is then
     * sent back with mPartnerId, set earlier in applyPartner, to log in. A missing value or a lost
     * connection ends the Slt attempt and hides the progress.
     */
    public void onEventMainThread(GetAuthTokenResponse response) {
        Logger.d("onEventMainThread AuthToken received = %s", (null != response.data) && !TextUtils.isEmpty(response.data.getAuthToken()));
        if ((null != response.data) && !TextUtils.isEmpty(response.data.getAuthToken()) && !TextUtils.isEmpty(response.data.getUsername())) {
            if (Application.hasInetConnection()) {
                mUserName = response.data.getUsername();
                mAuthToken = response.data.getAuthToken();
                webApi.requestLoginAuthToken(mUserName, mAuthToken, mPartnerId);
            } else {
                mSltToken = null;
                showProgress(false);
                navigator.showInetNotification();
            }
        } else {
            mSltToken = null;
            showProgress(false);
            navigator.showErrorNotification(response.errorResponse);
        }
    }

    /**
     * A color change during login detaches and reattaches the fragment so its view is rebuilt with
     * the new colors.
     */
    @Override
    public void onEventMainThread(UpdateAppColorEvent event) {
        // во время залогинивания user'а меняется цвет приложения
        final FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragTransaction.detach(this); // что бы пересоздать фрагмент
        fragTransaction.attach(this); // что бы пересоздать фрагмент
        fragTransaction.commitAllowingStateLoss();

        // Reloaded because the login can change the stored partner, and the recreated view reads
        // partnerId for the input type.
        partnerId = preferences.getPartnerId(); // восстанавливаем Id поставщика для LoginFragment
        preferences.saveCurrentPartner(); // восстанавливаем Id поставщика для StartupFragment
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Validators, bus subscription and click listeners are released together with the view;
        // showProgress(false) still works because the view fields keep their references.
        Validator.dispose(validators);
        webApi.unsubscribe(this);
        loginButton.setOnClickListener(null);
        changeProvider.setOnClickListener(null);
        showProgress(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password_label:
                ViewUtils.hideKeyboard(getActivity());
                navigator.gotoRestorePassword();
                break;

            case R.id.register_label:
                ViewUtils.hideKeyboard(getActivity());
                navigator.gotoRegister();
                break;

            case R.id.change_provider:
                ViewUtils.hideKeyboard(getActivity());
                // The URL-scheme partner is cleared before the partner list opens, so a partner
                // picked there is not overridden by the scheme.
                preferences.setPartnerUrlSc("");

                navigator.gotoPartners();
                break;

            case R.id.login_button:
                performLogin();
                break;
        }
    }

    /**
     * Sends the login only when every validator passes. Failed validation is reported through
     * onFieldInvalid, and the progress shown here stays until a LoginResponse arrives.
     */
    public void performLogin() {
        ViewUtils.hideKeyboard(getActivity());
        navigator.removeNotification();

        if (Application.hasInetConnection()) {
            final boolean isValid = Validator.validate(validators);
            if (isValid) {
                showProgress(true);
                mUserName = nameField.getText().toString();
                String password = passwordField.getText().toString();
                webApi.requestLogin(mUserName, password, partnerId);
            }
        } else {
            navigator.showInetNotification(); // Если сразу нет подключения диалог появится без задержки
        }
    }

    /**
     * Success needs status 200, a non-empty token and user data. If the server asks for a password
     * change, the screen moves to reset password with the typed credentials. Otherwise the login
     * finishes with mSltToken, which is null for a manual login.
     */
    public void onEventMainThread(LoginResponse response) {
        getFragmentManager();
        final LoginAttempt data = response.data;
        final int statusCode = response.statusCode;

        if (statusCode == HttpURLConnection.HTTP_OK && null != data && !TextUtils.isEmpty(data.getToken()) && data.getUserData() != null) {
            preferences.setResetPassword(data.isChangePassword());
            if (data.isChangePassword()) {
                password = passwordField.getText().toString();
                token = data.getToken();
                userData = data.getUserData();
                eventBus.post(new EndCallEvent());
                navigator.gotoResetPassword(true, mUserName, password, token, userData);
            } else {
                performLoginInApplication(mSltToken, data);
            }
        } else {
            // The second argument is true for a 503 status or status 0, which separates an
            // unavailable server from other errors.
            navigator.showErrorNotification(response.errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
            mSltToken = null;
            showProgress(false);
        }
    }

    /**
     * Password, token and user data are stored before Application.performLogin runs. Its callback
     * re-enables the menu, stores the Slt partner when this was an Slt login, reports analytics,
     * syncs the profile and then calls goFromLogin. The password is read from the field, so it is
     * whatever was typed, empty if nothing was.
     */
    private void performLoginInApplication(final String sltLogin, LoginAttempt data) {
        password = passwordField.getText().toString();
        token = data.getToken();
        userData = data.getUserData();

        preferences.setResetPassword(data.isChangePassword());

        Application.getInstance().performLogin(mUserName, password, token, userData, sltLogin, new Runnable() {
            @Override
            public void run() {
                navigator.setMenuButtonsEnabled(true);

                navigator.updateMenuColors();

                // It counts as an Slt login only when both the token and the partner URL are set;
                // otherwise the partner settings already in preferences are kept.
                boolean isSltLogin = !TextUtils.isEmpty(sltLogin) && !TextUtils.isEmpty(mPartnerUrlForSlt);

                if (isSltLogin) {
                    preferences.setUsername(userData.getUserName());
                    preferences.setPartnerId(mPartnerForSlt.getId());
                    // Which token is kept depends on isBlackwell(): the Slt token itself or the
                    // auth token received in the GetAuthTokenResponse.
                    preferences.setAuthToken(isBlackwell() ? sltLogin : mAuthToken);
                    preferences.setPartnerName(mPartnerForSlt.getName());
                    preferences.setPartnerUrl(mPartnerForSlt.getAppUrl());
                    preferences.setPartnerLogoUrl(mPartnerForSlt.getIconUrl());
                    preferences.setPartnerBannerUrl(mPartnerForSlt.getImageBannerUrl());
                    preferences.savePartnerConfig(mPartnerForSlt.getPartnerConfig());
                    preferences.setPartnerConfigHash(mPartnerForSlt.getConfigHash());
                    preferences.saveCurrentPartner();

                    navigator.setSupportVisible(mPartnerForSlt.getAppUrl());
                }

                // Отслеживание пользователей с помощью Piwik Analytics
                try {
                    // The tracked user id joins the partner id and the user id, for example
                    // partner 12 and user 345 give "12_345"; analytics exceptions are only logged,
                    // so they cannot stop goFromLogin.
                    mPiwikTracker.setUserId(preferences.getPartnerId() + "_" + userData.getUserId());
                    trackDimensionAnalyticsEvent(getString(R.string.mp_event_perform_login), null,
                            StringUtils.getAge(userData.getBirthDate()),
                            userData.getSex(), String.valueOf(isSltLogin));
                } catch (Exception e) {
                    Logger.e(e);
                }

                final Profile profile = realmHelper.getProfile();
                if (profile != null) {
                    // Обновить данные профиля сервером
                    realmHelper.updateProfile(profile, userData);
                }

                goFromLogin();
            }
        });
    }

    /**
     * A missing or invalid profile sends the user to the profile screen. Otherwise a sticky
     * URL-scheme event is consumed and handed to the host, or the current visit is fetched before
     * returning to the start screen. When getVisit returns false, no response will hide the
     * progress, so it is hidden here.
     */
    public void goFromLogin() {
        final Profile profile = realmHelper.getProfile();

        Logger.d("goFromLogin=%s", profile);
        if (null == profile || !profile.isValid()) {
            // профиль ещё не заполнен - продолжаем логин без запроса на сервер
            navigator.gotoProfile();
        } else {
            final StartWithUrlSchemeEvent urlSchemeEvent = eventBus.removeStickyEvent(StartWithUrlSchemeEvent.class);
            if (null != urlSchemeEvent && null != urlSchemeEvent.urlScheme && null != mUrlSchemeCallback) {
                mUrlSchemeCallback.checkIntent(urlSchemeEvent.urlScheme, true, true);
            } else {
                if (!navigator.getVisit(true, null, new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {

                            @Override
                            public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable error) {
                                super.onResponse(statusCode, data, errorResponse, error);

                                LoginFragment.this.showProgress(false);

                                Application.getUiHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A 200 response that still carries an error opens the
                                        // profile with the error shown and skips the start screen.
                                        // A missing visit clears any stored booking that has an
                                        // intake id, and a present visit is saved.
                                        if (statusCode == HttpURLConnection.HTTP_OK) {
                                            if (null != error) {
                                                final String text = error.toString();

                                                LoginFragment.this.navigator.gotoProfile(); // перейти к Profile'у
                                                LoginFragment.this.navigator.showNotification(text); // показать ошибку
                                                return;
                                            }

                                            if (data == null) { // если нет Visit
                                                final Visit visit = realmHelper.getVisit();
                                                if (visit != null && visit.isValid() && !TextUtils.isEmpty(visit.getIntakeId())) {
                                                    // если записан на какое-то время - удаляем всю информацию о записи
                                                    realmHelper.clearVisitAndPaymentData();
                                                }
                                            } else {
                                                realmHelper.saveVisit(data);
                                            }
                                        }

                                        final Profile profileTemp = realmHelper.getProfile();
                                        // The start fragment is shown whatever the status, with a
                                        // flag telling it whether the profile is still incomplete.
                                        final boolean profileComplete = Profile.isFilled(profileTemp);

                                        LoginFragment.this.navigator.updatePartnersAndShowStartFragment(!profileComplete, false);
                                    }
                                });
                            }
                        })) {
                    showProgress(false);
                }
            }
        }
    }

    /**
     * While a request runs, the login button is swapped for the spinner, every link and field is
     * disabled, and the inputs are dimmed to 0.75 alpha.
     */
    @Override
    public void showProgress(boolean show) {
        loginButton.setVisibility(show ? View.GONE : View.VISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        resetPasswordLabel.setEnabled(!show);
        registerLabel.setEnabled(!show);
        changeProvider.setEnabled(!show);
        nameField.setEnabled(!show);
        passwordField.setEnabled(!show);
        nameField.setAlpha(show ? 0.75f : 1);
        passwordField.setAlpha(show ? 0.75f : 1);
    }

    /**
     * Each validation error is shown as a navigator notification, and the method returns true.
     */
    @Override
    public boolean onFieldInvalid(String errorMessage) {
        navigator.showNotification(errorMessage);
        return true;
    }

    @Override
    public void onFieldValid() {
        // Navigator can be null when validation fires outside the attached lifetime, so the
        // removal is skipped then.
        if (null != navigator) {
            navigator.removeNotification();
        }
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    /**
     * A retry clears the current notification and resubmits the form exactly as the login button
     * does.
     */
    @Override
    public void onEventMainThread(RetryEvent event) {
        navigator.removeNotification();

        performLogin();
    }

    /**
     * The header image is the partner banner; when no banner is stored and isBlackwell() holds,
     * the partner logo is used, and the banner_default drawable is passed along to setImage.
     */
    @Override
    public void updateViewColors() {
        super.updateViewColors();

        final View rootView = getView();

        ViewUtils.setPrimaryColor(ViewUtils.find(rootView, R.id.layoutContainer));

        String imageUrl = preferences.getPartnerBannerUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            if (isBlackwell()) {
                imageUrl = preferences.getPartnerLogoUrl();
            }
        }

        final ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
        ViewUtils.setImage(imageUrl, R.drawable.banner_default, partnerLogo, imageLoader);

        ViewUtils.setImageButtonPrimaryColor(changeProvider);
        ViewUtils.setButtonWhitePrimaryColor(loginButton);
    }
}
