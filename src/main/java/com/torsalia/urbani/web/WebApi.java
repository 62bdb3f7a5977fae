/*
 * Sends the app's requests to an HTTP API and hands each reply either to a handler the caller
 * passes or, when none is passed, to a response event on a private EventBus that objects join
 * through subscribe. Most request methods build form params or a gson JSON body from the install
 * id, username, partner id, token and either the password or the stored auth token. They then set
 * the language header from preferences, take the base URL from getApiBaseUrl and post through one
 * shared AsyncHttpClient. All calls on an instance share that client, its header map, the
 * preferences and the pre-production flag.
 */
package com.torsalia.urbani.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.BuildConfig;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.NeedUpdateEvent;
import com.torsalia.urbani.model.FacilitiesResult;
import com.torsalia.urbani.model.json.AppointmentsResult;
import com.torsalia.urbani.model.json.AuthTokenResult;
import com.torsalia.urbani.model.json.ComplaintsResult;
import com.torsalia.urbani.model.json.ConferenceDetail;
import com.torsalia.urbani.model.json.CopayAmount;
import com.torsalia.urbani.model.json.CopayAmountData;
import com.torsalia.urbani.model.json.CountriesList;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.InsurancePlansList;
import com.torsalia.urbani.model.json.LoginAttempt;
import com.torsalia.urbani.model.json.MedicalHistoryRequestData;
import com.torsalia.urbani.model.json.MedicalHistoryRequestDataPhoenix;
import com.torsalia.urbani.model.json.MedicalHistoryResult;
import com.torsalia.urbani.model.json.MedicalListResult;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.model.json.PayResult;
import com.torsalia.urbani.model.json.PaymentAttempt;
import com.torsalia.urbani.model.json.PaymentData;
import com.torsalia.urbani.model.json.PaymentFreeData;
import com.torsalia.urbani.model.json.Pharmacies;
import com.torsalia.urbani.model.json.PharmacyDetailsData;
import com.torsalia.urbani.model.json.ProfileData;
import com.torsalia.urbani.model.json.ProfileDataBlackwell;
import com.torsalia.urbani.model.json.ProfileSetData;
import com.torsalia.urbani.model.json.RegisterAttempt;
import com.torsalia.urbani.model.json.ServiceLines;
import com.torsalia.urbani.model.json.SetVisitDataAttempt;
import com.torsalia.urbani.model.json.StatesList;
import com.torsalia.urbani.model.json.SurveyData;
import com.torsalia.urbani.model.json.SurveyQuestionsResult;
import com.torsalia.urbani.model.json.SurveyResult;
import com.torsalia.urbani.model.json.TermsOfUseResult;
import com.torsalia.urbani.model.json.UploadUrlResponse;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.json.VisitSetData;
import com.torsalia.urbani.model.json.VisitsHistoryResult;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.web.bus.CopayAmountResponse;
import com.torsalia.urbani.web.bus.CountryListResponse;
import com.torsalia.urbani.web.bus.FreePayResponse;
import com.torsalia.urbani.web.bus.GetAppointmentsResponse;
import com.torsalia.urbani.web.bus.GetAuthTokenResponse;
import com.torsalia.urbani.web.bus.GetComplaintsResponse;
import com.torsalia.urbani.web.bus.GetFacilitiesResponse;
import com.torsalia.urbani.web.bus.GetMedicalHistoryResponse;
import com.torsalia.urbani.web.bus.GetMedicalListResponse;
import com.torsalia.urbani.web.bus.GetVisitResponse;
import com.torsalia.urbani.web.bus.GetVisitsHistoryResponse;
import com.torsalia.urbani.web.bus.InsuranceListResponse;
import com.torsalia.urbani.web.bus.LoginResponse;
import com.torsalia.urbani.web.bus.PartnersListResponse;
import com.torsalia.urbani.web.bus.PaymentResponse;
import com.torsalia.urbani.web.bus.PharmacyListResponse;
import com.torsalia.urbani.web.bus.PharmacyResponse;
import com.torsalia.urbani.web.bus.ProfileResponse;
import com.torsalia.urbani.web.bus.ProfileSaveResponse;
import com.torsalia.urbani.web.bus.RegisterResponse;
import com.torsalia.urbani.web.bus.RestorePasswordResponse;
import com.torsalia.urbani.web.bus.ServiceListsResponse;
import com.torsalia.urbani.web.bus.SetMedicalHistoryResponse;
import com.torsalia.urbani.web.bus.SetVisitResponse;
import com.torsalia.urbani.web.bus.SltLoginResponse;
import com.torsalia.urbani.web.bus.StateListResponse;
import com.torsalia.urbani.web.bus.TermsOfUseResponse;
import com.torsalia.urbani.web.bus.UploadResponse;
import com.torsalia.urbani.web.bus.VersionResponse;
import com.torsalia.urbani.web.json.ApnRegisterResponse;
import com.torsalia.urbani.web.json.DateAdapter;
import com.torsalia.urbani.web.json.HeartbeatSession;
import com.torsalia.urbani.web.json.LongAdapter;
import com.torsalia.urbani.web.json.StringAdapter;
import com.torsalia.urbani.web.json.TokboxToken;
import com.torsalia.urbani.web.json.Version;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Every method posts through the same client field, so the header map, the ten-connection limit
 * and the thread pool are shared by all requests sent from one instance.
 */
public final class WebApi {

    /**
     * Serializes the JSON bodies of the profile, visit, copay, payment, survey and medical-history
     * posts, and is handed to every BaseResponseHandler to parse replies. serializeNulls makes
     * null fields appear as JSON null instead of being dropped, so a payload built with its
     * password left null still carries that field. The three registered adapters replace gson's
     * default handling of String, Long and Date values.
     */
    public final Gson gson = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(String.class, new StringAdapter())
            .registerTypeAdapter(Long.class, new LongAdapter())
            .registerTypeAdapter(Date.class, new DateAdapter())
            .create();
    /**
     * HTTP 426 Upgrade Required; a heartbeat error with this status posts a NeedUpdateEvent whose
     * first argument is true, while an update flag inside a successful heartbeat posts one with
     * false.
     */
    private static final int UPDATE_REQUIRED = 426;
    /**
     * Partner ids at or above this value are served from the new base URL, those below it from the
     * original one: "5000" and "5012" pick the new (or pre-production) base, "4999" and "12" the
     * original. getVideoConferenceInfo passes this value itself as the partner id to force the new
     * base.
     */
    public static final int BASE_URL_SWITCHER = 5000;
    /**
     * These parameter names are the keys the server reads; renaming a value here changes what
     * every request that uses it sends.
     */
    public static final String LANGUAGE_HEADER_PARAM = "language";
    public static final String SESSION_ID_PARAM = "session_id";
    public static final String PARTNER_ID_PARAM = "partner_id";
    public static final String USER_ID_PARAM = "UserId";
    private static final String APPOINTMENT_ID_PARAM = "AppointmentLinkID";
    public static final String INTAKE_ID_PARAM = "IntakeID";
    public static final String DATA = "data";
    private static final String APP_PARAM = "app";
    private static final String TARGET_PARAM = "target";
    private static final String CITY_PARAM = "city";
    private static final String STATE_PARAM = "state";
    public static final String POSTAL_CODE_PARAM = "postalCode";
    private static final String PHARMACY_PARAM = "pharmacyName";
    private static final String SERVICE_LINE_PARAM = "ServiceLine";
    private static final String TERMS_PARAM = "terms";
    private static final String CONFERENCE_ID = "conference_id";
    private static final String ENTERPRISE_ID = "enterprise_id";

    private static final String APP_VERSION_PARAM = "app_version";
    private static final String APP_ID_PARAM = "appId";
    private static final String PLATFORM_PARAM = "platform";
    private static final String TOKEN_PARAM = "token";
    private static final String UDID_PARAM = "udid";
    private static final String USERNAME_PARAM = "username";
    private static final String EMAIL_PARAM = "email";
    private static final String PASSWORD_PARAM = "password";
    private static final String NEW_PASSWORD_PARAM = "newpassword";
    private static final String FILE_PARAM = "file";
    private static final String MIMETYPE_PARAM = "mimetype";
    private static final String AUTH_TOKEN_PARAM = "auth_token";
    private static final String SILENT_AUTH_TOKEN = "silent_auth_token";
    private static final String COUNTRY_ID_PARAM = "country";
    private static final String PUSH_TOKEN_PARAM = "push_token";
    private static final String USER_AGENT_PARAM = "user_agent";
    private static final String COUPON_CODE_PARAM = "coupon_code";
    private static final String INSURANCE_PARAM = "insurance_model";
    private static final String SLT_PARAM = "slt";
    /**
     * Sent by requestLogout as the number 1 when the logout comes from a silent-login flow and as
     * 0 otherwise.
     */
    private static final String PRESERVE_SESSION = "preserve_sessions";
    private static final String PRODUCTION_TARGET = "production";
    /**
     * Content type given to every post whose body is a gson-serialized StringEntity instead of
     * form params.
     */
    private static final String CONTENT_TYPE_JSON = "application/json";
    public static final String IS_PATIENT_MINOR = "isPatientMinor";
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Defaults to false and is read only inside getApiBaseUrl, and there only for partner ids of
     * 5000 or more; partners below that always get the original base URL whatever this holds.
     * switchToPreprod changes it for URLs built after the call.
     */
    private boolean usePreProd;
    /**
     * Answers from the stored partner id rather than an argument, and returns true when there are
     * no preferences. A numeric id is compared as a number: "5000" gives true, "10" false. A
     * non-numeric id falls back to comparing text with "5000": "abc" sorts after it because the
     * character a comes after 5, so it gives true, while an empty id sorts before it and gives
     * false. requestGetUploadVisitFileUrl uses the result to choose its upload path.
     */
    public boolean isBlackwell() {
        if (preferences != null) {
            String partnerId = preferences.getPartnerId();
            // Partner ids are numeric; compare them as numbers where possible
            try {
                return Integer.parseInt(partnerId) >= BASE_URL_SWITCHER;
            } catch (NumberFormatException e) {
                return String.valueOf(BASE_URL_SWITCHER).compareTo(partnerId) <= 0;
            }
        } else {
            return true;
        }
    }

    /**
     * Thirty seconds in milliseconds, the unit AsyncHttpClient's timeout setters take; the
     * constructor applies it as the overall, response and connect timeout.
     */
    private static final int API_TIMEOUT = 30_000;

    /**
     * Fixed per install and build: appInstallId goes out as udid with most requests, platform,
     * appName and appVersion identify the client, and appPartnerName is sent as appId only when
     * requesting the partners list.
     */
    private final String appInstallId, platform, appVersion, appName, appPartnerName;

    /**
     * Base URLs and endpoint paths, each read once from a string resource in the constructor.
     * Every path is appended to a base URL chosen at request time, except appVersionUrl, which
     * requestWebAppVersion fetches on its own as a full address.
     */
    private final String apiBaseUrl, apiBaseUrlNew, apiBaseUrlNewPreProd,
            requestPartnersListUrl, registerUrl, loginUrl, logoutUrl,
            registerPushTokenUrl, heartbeatUrl,
            passwordResetUrl, getProfileUrl, setProfileUrl,
            uploadUrl, getUploadUrl, getUploadUrlBlackwell, downloadUrl,
            getServiceLinesUrl, getCopayAmountUrl,
            setVisitUrl, getVisitUrl, payUrl, payFreeUrl, pharmacySearchUrl, tokboxTokenUrl,
            appVersionUrl, getAppointmentsUrl, getAppointmentDetailsUrl,
            requestCountriesListUrl, requestStatesListUrl, requestInsurancesListUrl,
            imageForBandwidthUrl, visitsHistoryUrl, getConferenceDetailUrl, getPharmacyDetailUrl,
            termsOfUseTextUrl, setTermsOfUseUrl, changePasswordUrl,
            getSurveyContentUrl, setSurveyUrl, getAuthTokenUrl, getMedicalListsUrl,
            setMedicalHistoryUrl, getMedicalHistoryUrl,
            getComplaintsUrl, getFacilitiesUrl;

    /**
     * Created once per WebApi; the constructor sets its timeouts, redirect rules and pool before
     * any request method can use it.
     */
    private final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // Each request gets a context of its own over the shared one, which requests running
            // at once would otherwise overwrite (the connection one of them has already released).
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }

        // Because this is empty, every client.removeHeader(LANGUAGE_HEADER_PARAM) call in this
        // class does nothing, and the language header only ever changes through addHeader.
        @Override
        public void removeHeader(String header) {
            // Each caller sets the header again at once, and addHeader alone replaces its value;
            // taking it out changes the map that requests under way read (ConcurrentModification).
        }
    };
    /**
     * Taken from Application rather than from the constructor's context; it supplies the partner
     * id for URL choice, the locale for the language header, the stored auth token used when no
     * password is given, and the push token sent with heartbeats.
     */
    private final Preferences preferences;
    /**
     * Used as the Android context of the JSON posts for payments, surveys and medical history; the
     * other context-taking posts pass Application.getContext() instead. AsyncHttpClient groups
     * requests by the context they were posted with, which is what its cancelRequests looks up.
     */
    private final Context context;

    /**
     * A private bus, separate from Application.getEventBus(); the default handlers post their
     * response events here, so only objects passed to subscribe receive them.
     */
    private final EventBus eventBus = new EventBus();

    public WebApi(Context context) {
        // Debug builds only: turns on wire and header logging in the Apache HTTP classes through
        // both java.util.logging levels and commons-logging properties, and verbose logging in the
        // client itself.
        if (BuildConfig.DEBUG) {
            java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
            java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");
            client.setLoggingEnabled(true);
            client.setLoggingLevel(Log.VERBOSE);
        }
        // All three timeouts get the same value; setTimeout already covers connect and response
        // timeouts, and the next two calls set each again to the same figure.
        client.setTimeout(API_TIMEOUT);
        client.setResponseTimeout(API_TIMEOUT);
        client.setConnectTimeout(API_TIMEOUT);
        // Follows redirects, relative ones included, but refuses a redirect that leads back to an
        // address already visited.
        client.setEnableRedirects(true, true, false);
        // At most ten connections and ten worker threads; with more than ten requests in flight
        // the rest wait in the fixed pool's queue until a thread frees up.
        client.setMaxConnections(10);
        client.setThreadPool(Executors.newFixedThreadPool(10));

        // Must be set before any request runs, since every request method and isBlackwell read it.
        preferences = Application.getPreferences();

        this.context = context;
        // Every string is resolved once here, so later changes to the resources or their locale do
        // not reach an existing instance.
        platform = this.context.getString(R.string.platform);
        appName = this.context.getString(R.string.web_app_name);
        appPartnerName = this.context.getString(R.string.web_app_partner_name);
        appVersion = BuildConfig.VERSION_NAME;
        appInstallId = Application.getAppInstallId();
        apiBaseUrl = this.context.getString(R.string.web_api_base_url);
        apiBaseUrlNew = this.context.getString(R.string.web_api_base_url_new);
        apiBaseUrlNewPreProd = this.context.getString(R.string.web_api_base_url_new_preprod);
        requestPartnersListUrl = this.context.getString(R.string.web_get_partners_list);
        registerUrl = this.context.getString(R.string.web_register);
        loginUrl = this.context.getString(R.string.web_login);
        logoutUrl = this.context.getString(R.string.web_logout);
        registerPushTokenUrl = this.context.getString(R.string.web_push_token_register);
        heartbeatUrl = this.context.getString(R.string.web_heartbeat);
        passwordResetUrl = this.context.getString(R.string.web_password_reset);
        getProfileUrl = this.context.getString(R.string.web_get_profile);
        setProfileUrl = this.context.getString(R.string.web_set_profile);
        uploadUrl = this.context.getString(R.string.web_upload);
        downloadUrl = this.context.getString(R.string.web_download);
        getServiceLinesUrl = this.context.getString(R.string.web_get_service_lines);
        getCopayAmountUrl = this.context.getString(R.string.web_get_copay_amount);
        setVisitUrl = this.context.getString(R.string.web_set_visit);
        getVisitUrl = this.context.getString(R.string.web_get_visit);
        payUrl = this.context.getString(R.string.web_pay);
        pharmacySearchUrl = this.context.getString(R.string.web_pharmacy_search);
        tokboxTokenUrl = this.context.getString(R.string.web_get_tokbox_token);
        payFreeUrl = this.context.getString(R.string.web_pay_free);
        appVersionUrl = this.context.getString(R.string.web_version_url);
        getAppointmentsUrl = this.context.getString(R.string.web_get_appointments);
        getAppointmentDetailsUrl = this.context.getString(R.string.web_get_appointment_details);
        requestCountriesListUrl = this.context.getString(R.string.web_get_countries_list);
        requestStatesListUrl = this.context.getString(R.string.web_get_states_for_country);
        requestInsurancesListUrl = this.context.getString(R.string.web_get_insurance_providers);
        imageForBandwidthUrl = this.context.getString(R.string.web_get_image_for_bandwidth);
        visitsHistoryUrl = this.context.getString(R.string.web_get_visits_history);
        termsOfUseTextUrl = this.context.getString(R.string.web_get_terms_of_use);
        setTermsOfUseUrl = this.context.getString(R.string.web_set_terms_of_use);
        changePasswordUrl = this.context.getString(R.string.web_change_password);
        getSurveyContentUrl = this.context.getString(R.string.web_get_survey_content);
        setSurveyUrl = this.context.getString(R.string.web_set_survey);
        getAuthTokenUrl = this.context.getString(R.string.web_set_getauth);
        getMedicalListsUrl = this.context.getString(R.string.web_get_medical_lists);
        setMedicalHistoryUrl = this.context.getString(R.string.web_set_medical_history);
        getMedicalHistoryUrl = this.context.getString(R.string.web_get_medical_history);
        getUploadUrl = this.context.getString(R.string.web_get_upload_url);
        getUploadUrlBlackwell = this.context.getString(R.string.web_upload_blackwell);
        getConferenceDetailUrl = this.context.getString(R.string.web_get_conference_detail);
        getPharmacyDetailUrl = this.context.getString(R.string.web_get_pharmacy_detail);
        getComplaintsUrl = this.context.getString(R.string.web_get_complaints);
        getFacilitiesUrl = this.context.getString(R.string.web_get_facilities);
    }

    /**
     * Uses the partner id saved in preferences; the request methods that take no partner id build
     * their URL through this.
     */
    public String getApiBaseUrl() {
        return getApiBaseUrl(preferences.getPartnerId());
    }

    /**
     * A null or empty id, and any id that does not parse as an int, counts as 0 and gets the
     * original base URL; a parse failure is logged, not thrown. So "5012" picks apiBaseUrlNew, or
     * apiBaseUrlNewPreProd when usePreProd is set, while "12", "" and "x1" pick apiBaseUrl.
     */
    public String getApiBaseUrl(String partnerId) {
        int partnerIdInt = 0;
        if (!TextUtils.isEmpty(partnerId)) {
            try {
                partnerIdInt = Integer.parseInt(partnerId);
            } catch (NumberFormatException e) {
                Logger.e(e);
            }
        }

        return partnerIdInt >= BASE_URL_SWITCHER ? (usePreProd ? apiBaseUrlNewPreProd : apiBaseUrlNew) : apiBaseUrl;
    }

    /**
     * Only URLs built after this call change; a request already posted keeps the address it was
     * given.
     */
    public void switchToPreprod(boolean usePreProd) {
        this.usePreProd = usePreProd;
    }

    /**
     * Only builds a GET address and sends nothing; the base comes from the stored partner id, and
     * the install id and login go in as query values exactly as passed.
     */
    public String getImageUrlForBandwidth(String login) {
        return getApiBaseUrl() + imageForBandwidthUrl + "?" + UDID_PARAM + "=" + appInstallId + "&" + USERNAME_PARAM + "=" + login;
    }

    /**
     * Builds a download address for an uploaded key the same way, with key, udid and username as
     * query values; no request is made here.
     */
    public String getDownloadUrl(String uploadKey, String username) {
        return getApiBaseUrl() + downloadUrl + "?key=" + uploadKey + "&" + UDID_PARAM + "=" + appInstallId + "&" + USERNAME_PARAM + "=" + username;
    }

    /**
     * Registers the object's event methods on the private bus so it receives the response events
     * the default handlers post; the bus keeps a reference to it until unsubscribe is called.
     */
    public void subscribe(Object object) {
        eventBus.register(object);
    }

    /**
     * Call this from the same object before it is discarded, so the bus stops delivering to it and
     * drops its reference.
     */
    public void unsubscribe(Object object) {
        eventBus.unregister(object);
    }

    /**
     * Sends the push token together with the session token, always tagged with the production
     * target and an empty user agent. No event is posted for the reply; its only effect is the
     * server-list handling below, and a failed or empty reply changes nothing.
     */
    public void requestGcmTokenRegister(final String token, final String gcmToken, final String userName) {
        RequestParams params = new RequestParams();
        params.add(TOKEN_PARAM, token);
        params.add(PUSH_TOKEN_PARAM, gcmToken);
        params.add(PLATFORM_PARAM, platform);
        params.add(UDID_PARAM, appInstallId);
        params.add(USERNAME_PARAM, userName);
        params.add(APP_PARAM, appName);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(TARGET_PARAM, PRODUCTION_TARGET);
        params.add(USER_AGENT_PARAM, "");

        // The locale is read at each call, so a language change applies from the next request on;
        // because the header lives on the shared client, it also goes out with every later
        // request, not only this one.
        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        // The base URL comes from the stored partner id, since this method takes none.
        client.post(getApiBaseUrl() + registerPushTokenUrl, params, new BaseResponseHandler<ApnRegisterResponse>(gson, ApnRegisterResponse.class) {
            @Override
            public void onResponse(final int statusCode, final ApnRegisterResponse data, ErrorResponse errorResponse, Throwable error) {
                Logger.d("Status: %s. %s", statusCode, data);
                // The reply is processed on the UI handler's thread, so the preference write and
                // primusSubscribe run there instead of on the pool thread that received the
                // response.
                Application.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            String[] servers = data.getServers();
                            // Only the first server is kept: a reply listing two servers stores
                            // the first as the primus URL and drops the second, while a missing or
                            // empty list leaves the stored URL and subscription as they were.
                            if (servers != null && servers.length > 0) {
                                preferences.setPrimusUrl(servers[0]);
                                Application.getInstance().primusSubscribe();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the reply as a CountryListResponse on the private bus; like the other
     * BaseResponseHandler callers it parses with gson directly rather than through
     * SessionResponseHandler.
     */
    public void requestCountriesList(String username) {
        requestCountriesList(username, new BaseResponseHandler<CountriesList>(gson, CountriesList.class) {
            @Override
            public void onResponse(int statusCode, CountriesList data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new CountryListResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * Same pattern for the states of one country, delivered as StateListResponse.
     */
    public void requestStatesList(String countryId, String username) {
        requestStatesList(countryId, username, new BaseResponseHandler<StatesList>(gson, StatesList.class) {
            @Override
            public void onResponse(int statusCode, StatesList data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new StateListResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * With no username, password or partner id, the request carries only the app id, version,
     * install id and, if present, the profile's SSO token, and goes to the original base URL
     * because a null partner id counts as 0.
     */
    public void requestPartnersList(BaseResponseHandler<Partner[]> handler) {
        requestPartnersList(null, null, null, handler);
    }

    /**
     * Delivers the reply as PartnersListResponse on the private bus.
     */
    public void requestPartnersList(String username, String password, String partnerId) {
        requestPartnersList(username, password, partnerId, new BaseResponseHandler<Partner[]>(gson, Partner[].class) {
            @Override
            public void onResponse(int statusCode, Partner[] data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new PartnersListResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * The base URL follows the partnerId argument, not the stored partner id.
     */
    public void requestPartnersList(final String username, final String password, final String partnerId, BaseResponseHandler<Partner[]> handler) {
        Logger.d(String.format("requestPartnersList userName = %s, partnerId = %s", username, partnerId));


        final String partnersListUrl = getApiBaseUrl(partnerId) + requestPartnersListUrl;

        RequestParams params = new RequestParams();

        params.add(APP_ID_PARAM, appPartnerName);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(UDID_PARAM, appInstallId);

        // Credentials are sent only when both username and partner id are non-empty; with a
        // username but no partner id, only the app fields and token go out. An empty password
        // means the stored auth token is sent in its place.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(partnerId)) {
            params.add(USERNAME_PARAM, username);
            params.add(PARTNER_ID_PARAM, partnerId);

            if (TextUtils.isEmpty(password)) {
                params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
            } else {
                params.add(PASSWORD_PARAM, password);
            }
        }

        // The SSO token comes from the stored Realm profile and is added only if that object is
        // still valid and the token is non-empty; isValid is false for a deleted object or a
        // closed Realm, whose fields cannot be read.
        Profile profile = Application.getRealmHelper().getProfile();
        if (profile != null && profile.isValid()) {
            String token = profile.getSsoToken();
            if (!TextUtils.isEmpty(token)) {
                params.add(TOKEN_PARAM, token);
            }
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        Logger.d("SYSLOCALE = %s", preferences.getAppLocale());
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(partnersListUrl, params, handler);
    }

    /**
     * Takes the base URL from the stored partner id and sends only username and install id.
     */
    public void requestCountriesList(String username, BaseResponseHandler<CountriesList> handler) {
        RequestParams params = new RequestParams();

        params.add(USERNAME_PARAM, username);
        params.add(UDID_PARAM, appInstallId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl() + requestCountriesListUrl, params, handler);
    }

    /**
     * The country id selects which states come back; the params are written to the debug log
     * before posting.
     */
    public void requestStatesList(String countryId, String username, BaseResponseHandler<StatesList> handler) {
        RequestParams params = new RequestParams();

        params.add(USERNAME_PARAM, username);
        params.add(UDID_PARAM, appInstallId);
        params.add(COUNTRY_ID_PARAM, countryId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        Logger.d("requestStatesList params = " + params);
        client.post(getApiBaseUrl() + requestStatesListUrl, params, handler);
    }

    /**
     * Wraps the reply as InsuranceListResponse on the private bus.
     */
    public void requestInsuranceList(String serviceLine, String partnerId, String token) {
        requestInsuranceList(serviceLine, partnerId, token, new BaseResponseHandler<InsurancePlansList>(gson, InsurancePlansList.class) {
            @Override
            public void onResponse(int statusCode, InsurancePlansList data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new InsuranceListResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * The partnerId argument goes only into the body; the base URL still comes from the stored
     * partner id through getApiBaseUrl().
     */
    public void requestInsuranceList(String serviceLine, String partnerId, String token, BaseResponseHandler<InsurancePlansList> handler) {
        RequestParams params = new RequestParams();

        params.add(SERVICE_LINE_PARAM, serviceLine);
        params.add(UDID_PARAM, appInstallId);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        Logger.d("requestInsuranceList params = " + params);
        client.post(getApiBaseUrl() + requestInsurancesListUrl, params, handler);
    }

    /**
     * Username, password and email are trimmed before sending, so "  user1 " goes out as "user1",
     * and a null for any of them throws NullPointerException before a request is made. The base
     * URL follows the partnerId argument and the reply arrives as RegisterResponse.
     */
    public void requestRegister(String username, String email, String password, String partnerId) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username.trim());
        params.add(PASSWORD_PARAM, password.trim());
        params.add(EMAIL_PARAM, email.trim());
        params.add(PLATFORM_PARAM, platform);
        params.add(UDID_PARAM, appInstallId);
        params.add(APP_PARAM, appName);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(PARTNER_ID_PARAM, partnerId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + registerUrl, params, new BaseResponseHandler<RegisterAttempt>(gson, RegisterAttempt.class) {
            @Override
            public void onResponse(int statusCode, RegisterAttempt data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new RegisterResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * Password login; trims username and password as requestRegister does and reports through
     * LoginResponse.
     */
    public void requestLogin(String username, String password, String partnerId) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username.trim());
        params.add(PASSWORD_PARAM, password.trim());
        params.add(PLATFORM_PARAM, platform);
        params.add(TARGET_PARAM, PRODUCTION_TARGET);
        params.add(UDID_PARAM, appInstallId);
        params.add(APP_PARAM, appName);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(PARTNER_ID_PARAM, partnerId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + loginUrl, params, new BaseResponseHandler<LoginAttempt>(gson, LoginAttempt.class) {

            @Override
            public void onResponse(int statusCode, LoginAttempt data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new LoginResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * Logs in with a silent auth token instead of a password, on the same login URL. responseMain
     * picks the event class: true gives SltLoginResponse, false the ordinary LoginResponse, so
     * LoginResponse subscribers see this reply only in the second case.
     */
    public void requestSilentLogin(String slt, String partnerId, final boolean responseMain) {
        RequestParams params = new RequestParams();
        params.add(SILENT_AUTH_TOKEN, slt);
        params.add(PLATFORM_PARAM, platform);
        params.add(TARGET_PARAM, PRODUCTION_TARGET);
        params.add(UDID_PARAM, appInstallId);
        params.add(APP_PARAM, appName);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(PARTNER_ID_PARAM, partnerId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + loginUrl, params, new BaseResponseHandler<LoginAttempt>(gson, LoginAttempt.class) {

            @Override
            public void onResponse(int statusCode, LoginAttempt data, ErrorResponse errorResponse, Throwable error) {
                if (responseMain) {
                    eventBus.post(new SltLoginResponse(statusCode, data, errorResponse, error));
                } else {
                    eventBus.post(new LoginResponse(statusCode, data, errorResponse, error));
                }
            }
        });
    }

    /**
     * Like the three-argument login but also sends the trimmed email, which must then be non-null.
     */
    public void requestLogin(String username, String password, String email, String partnerId) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username.trim());
        params.add(PASSWORD_PARAM, password.trim());
        params.add(PLATFORM_PARAM, platform);
        params.add(TARGET_PARAM, PRODUCTION_TARGET);
        params.add(UDID_PARAM, appInstallId);
        params.add(APP_PARAM, appName);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(EMAIL_PARAM, email.trim());

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + loginUrl, params, new BaseResponseHandler<LoginAttempt>(gson, LoginAttempt.class) {

            @Override
            public void onResponse(int statusCode, LoginAttempt data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new LoginResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * Logs in with a stored auth token; only the username is trimmed, the token is sent as given.
     */
    public void requestLoginAuthToken(String username, String token, String partnerId) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username.trim());
        params.add(AUTH_TOKEN_PARAM, token);
        params.add(PLATFORM_PARAM, platform);
        params.add(TARGET_PARAM, PRODUCTION_TARGET);
        params.add(UDID_PARAM, appInstallId);
        params.add(APP_PARAM, appName);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(PARTNER_ID_PARAM, partnerId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + loginUrl, params, new BaseResponseHandler<LoginAttempt>(gson, LoginAttempt.class) {

            @Override
            public void onResponse(int statusCode, LoginAttempt data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new LoginResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * The reply body is parsed as a plain String and handed on as RestorePasswordResponse; the
     * email is sent untrimmed and the base URL follows the partnerId argument.
     */
    public void requestPasswordRestore(String email, String partnerId) {
        RequestParams params = new RequestParams();
        params.add(EMAIL_PARAM, email);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(UDID_PARAM, appInstallId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + passwordResetUrl, params, new BaseResponseHandler<String>(gson, String.class) {

            @Override
            public void onResponse(int statusCode, String data, ErrorResponse errorResponse, Throwable error) {
                eventBus.post(new RestorePasswordResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * Ordinary logout, so preserve_sessions goes out as 0.
     */
    public void requestLogout(String username, String token, BaseResponseHandler<String> handler) {
        requestLogout(username, token, false, handler);
    }

    /**
     * preserve_sessions is put as a number, 1 when fromSlt is true and 0 otherwise. The base URL
     * comes from the stored partner id, and the caller's handler receives the reply directly.
     */
    public void requestLogout(String username, String token, boolean fromSlt, BaseResponseHandler<String> handler) {
        RequestParams params = new RequestParams();
        params.add(TOKEN_PARAM, token);
        params.add(UDID_PARAM, appInstallId);
        params.add(USERNAME_PARAM, username);
        params.add(PLATFORM_PARAM, platform);
        params.put(PRESERVE_SESSION, fromSlt ? 1 : 0);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl() + logoutUrl, params, handler);
    }

    /**
     * The default handler runs SessionResponseHandler's own onResponse first and only then posts
     * ProfileResponse, the order every session-handled default in this class keeps.
     */
    public void requestProfile(String userName, String password, String partnerId, String ssoToken) {
        requestProfile(userName, password, partnerId, ssoToken, new SessionResponseHandler<UserData>(this, UserData.class) {
            @Override
            public void onResponse(int statusCode, UserData data, ErrorResponse errorResponse, Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                eventBus.post(new ProfileResponse(statusCode, data, errorResponse, error));
            }
        });
    }

    /**
     * An empty password makes the request carry the stored auth token in its place, the same
     * choice most credentialed requests below make.
     */
    public void requestProfile(String userName, String password, String partnerId, String ssoToken,
                               SessionResponseHandler<UserData> handler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, userName);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, ssoToken);
        params.add(UDID_PARAM, appInstallId);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        client.post(getApiBaseUrl(partnerId) + getProfileUrl, params, handler);
    }

    /**
     * An empty password selects the ProfileSetData constructor that also takes the stored auth
     * token; the password, empty or null, is still passed along. The payload goes as a UTF-8 JSON
     * body in which unset fields arrive as null, and a failure to build the body is rethrown
     * unchecked with no request sent.
     */
    public void requestSaveProfile(String userName, String password, String partnerId, String ssoToken, ProfileData data) {
        ProfileSetData profileSetData;

        if (TextUtils.isEmpty(password)) {
            profileSetData = new ProfileSetData(appInstallId, userName, password, preferences.getAuthToken(), partnerId, ssoToken, data);
        } else {
            profileSetData = new ProfileSetData(appInstallId, userName, password, partnerId, ssoToken, data);
        }

        HttpEntity entity = null;

        try {
            entity = new StringEntity(gson.toJson(profileSetData), StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            Logger.w(e);
            throw new RuntimeException(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        // The request is registered under Application.getContext(), so cancelling requests for
        // that context also cancels this one.
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + setProfileUrl, entity, CONTENT_TYPE_JSON,
                new SessionResponseHandler<UserData>(this, UserData.class) {
                    @Override
                    public void onResponse(int statusCode, UserData data, ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new ProfileSaveResponse(statusCode, data, errorResponse, error));
                    }
                });
    }

    /**
     * Same flow and endpoint as the ProfileData overload; only the payload type held by
     * ProfileSetData differs.
     */
    public void requestSaveProfile(String userName, String password, String partnerId, String ssoToken, ProfileDataBlackwell data) {
        ProfileSetData profileSetData;

        if (TextUtils.isEmpty(password)) {
            profileSetData = new ProfileSetData(appInstallId, userName, password, preferences.getAuthToken(), partnerId, ssoToken, data);
        } else {
            profileSetData = new ProfileSetData(appInstallId, userName, password, partnerId, ssoToken, data);
        }

        HttpEntity entity = null;

        try {
            entity = new StringEntity(gson.toJson(profileSetData), StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            Logger.w(e);
            throw new RuntimeException(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        client.post(Application.getContext(), getApiBaseUrl(partnerId) + setProfileUrl, entity, CONTENT_TYPE_JSON,
                new SessionResponseHandler<UserData>(this, UserData.class) {
                    @Override
                    public void onResponse(int statusCode, UserData data, ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new ProfileSaveResponse(statusCode, data, errorResponse, error));
                    }
                });
    }

    /**
     * Runs the heartbeat with its reply processed rather than ignored.
     */
    public void sendHeartbeat(String username, String password, String ssoToken, String partnerId, String notify_id,
                              boolean isCheckSession) {
        sendHeartbeat(username, password, ssoToken, partnerId, notify_id, isCheckSession, false);
    }

    /**
     * notify_id is added only when non-empty. With shouldIgnoreResponse true the handler only runs
     * SessionResponseHandler's onResponse, so no update, banner or notification follows; otherwise
     * the reply drives the events below, which go to the application-wide bus rather than the
     * private one.
     */
    public void sendHeartbeat(String username, String password, String ssoToken, String partnerId, String notify_id,
                              final boolean isCheckSession, boolean shouldIgnoreResponse) {
        Logger.d("sendHeartbeat notify_id=%s, isCheckSession=%s, shouldIgnoreResponse=%s", notify_id,
                isCheckSession, shouldIgnoreResponse);
        final RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(TOKEN_PARAM, ssoToken);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(PUSH_TOKEN_PARAM, preferences.getGcmToken());
        params.add(UDID_PARAM, appInstallId);
        params.add(APP_VERSION_PARAM, appVersion);
        params.add(PLATFORM_PARAM, platform);

        if (!TextUtils.isEmpty(notify_id)) {
            params.add("notify_id", notify_id);
        }

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        if (shouldIgnoreResponse) {
            client.post(getApiBaseUrl(partnerId) + heartbeatUrl, params, new SessionResponseHandler<HeartbeatSession>(this,
                            HeartbeatSession.class) {
                        @Override
                        public void onResponse(int statusCode, HeartbeatSession data,
                                               ErrorResponse errorResponse, Throwable error) {
                            super.onResponse(statusCode, data, errorResponse, error);
                        }
                    }
            );
        } else {
            client.post(getApiBaseUrl(partnerId) + heartbeatUrl, params, new SessionResponseHandler<HeartbeatSession>(this,
                            HeartbeatSession.class) {
                        @Override
                        public void onResponse(int statusCode, HeartbeatSession data,
                                               ErrorResponse errorResponseOriginal, Throwable error) {
                            super.onResponse(statusCode, data, errorResponseOriginal, error);
                            Logger.d("statusCode=%s, data=%s, errorResponse=%s, error=%s",
                                    statusCode, data, errorResponseOriginal, error);

                            // An error reply takes precedence over any data: status 426 asks for
                            // an update with the server's message, and a session check also gets a
                            // CONNECTTOSESSION banner carrying that message, or an empty string
                            // when it is null.
                            if (errorResponseOriginal != null) {
                                if (statusCode == UPDATE_REQUIRED) {
                                    Application.getEventBus().post(new NeedUpdateEvent(true,
                                            errorResponseOriginal.error.message));
                                }

                                if (isCheckSession) {
                                    Application.getEventBus().post(new CallBannerEvent(CallBannerEvent.CallSession
                                            .CONNECTTOSESSION, errorResponseOriginal.error.message != null ?
                                            errorResponseOriginal.error.message : "", isCheckSession,
                                            data != null ? data.getPartnersConfigHashes() : null, false));
                                }
                            } else if (data != null) {
                                // A successful reply can still flag an update, which posts
                                // NeedUpdateEvent with false before the call fields are read.
                                if (data.isUpdateRequired()) {
                                    Application.getEventBus().post(new NeedUpdateEvent(false,
                                            data.getUpdateMessage()));
                                }

                                String id = data.getSessionId();
                                String title = data.getHostName();
                                String desc = data.getText();
                                String message = data.getMessageBody();
                                String apiKey = data.getApiKey();
                                String type = data.getType();
                                String sessionToken = data.getToken();
                                String pexipUrl = data.getUrl();
                                String iceUrls = data.getIceUrls();
                                String iceUsername = data.getIceUsername();
                                String iceCredential = data.getIceCredential();
                                boolean isNeedChangePassword = data.isChangePassword();

                                Logger.d("heartbeat %s %s api:[%s],t=%s,h=%s,m=%s/%s,url=%s,cp=%s", id,
                                        title, apiKey, sessionToken, title, message, desc, pexipUrl,
                                        isNeedChangePassword);

                                // isValidCall classifies the call from the key, session id, type,
                                // token and URL; any result other than UNKNOWNTYPE counts as a
                                // live call.
                                Application.CallType callType = Application.isValidCall(apiKey, id, type,
                                        sessionToken, pexipUrl);

                                if (callType != Application.CallType.UNKNOWNTYPE) {

                                    // For a live call, a session check or a required password
                                    // change shows the CONNECTTOSESSION banner instead of ringing;
                                    // only a plain heartbeat with neither flag raises the call
                                    // notification.
                                    if (isCheckSession || isNeedChangePassword) {
                                        Application.getEventBus().post(new CallBannerEvent(CallBannerEvent
                                                .CallSession.CONNECTTOSESSION, null, isCheckSession,
                                                data != null ? data.getPartnersConfigHashes() : null,
                                                isNeedChangePassword));
                                    } else {
                                        Application.showCallNotification(apiKey, id, type, sessionToken,
                                                pexipUrl, title, message, desc, null, iceUrls, iceUsername,
                                                iceCredential, data.getPartnersConfigHashes());
                                    }
                                } else {
                                    // With no usable call, the NOSESSION banner is posted whether
                                    // or not this was a session check, and it carries the
                                    // password-change flag.
                                    Application.getEventBus().post(new CallBannerEvent(CallBannerEvent.
                                            CallSession.NOSESSION, null, isCheckSession,
                                            data != null ? data.getPartnersConfigHashes() : null, isNeedChangePassword));
                                }
                            } else {
                                // Neither error nor data: only a session check hears about it,
                                // through a NOSESSION banner with no config hashes.
                                Logger.d("heartbeat is empty");

                                if (isCheckSession) {
                                    Application.getEventBus().post(new CallBannerEvent(CallBannerEvent.CallSession
                                            .NOSESSION, null, isCheckSession, data != null ?
                                            data.getPartnersConfigHashes() : null, false));
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Heartbeat variant for callers that handle the reply themselves; it sends no platform and no
     * notify_id, and currentSessionId is only written to the debug log.
     */
    public void sendHeartbeat(String username, String password, String ssoToken, String partnerId, String
            currentSessionId, SessionResponseHandler<HeartbeatSession> handler) {
        Logger.d("sendHeartbeat currentSessionId=%s", currentSessionId);

        final RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(TOKEN_PARAM, ssoToken);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(PUSH_TOKEN_PARAM, preferences.getGcmToken());
        params.add(UDID_PARAM, appInstallId);
        params.add(APP_VERSION_PARAM, appVersion);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        client.post(getApiBaseUrl(partnerId) + heartbeatUrl, params, handler);
    }

    /**
     * Sends just the session id; the base URL comes from the stored partner id and the reply goes
     * to the caller's handler.
     */
    public void requestTokboxToken(String session_id, SessionResponseHandler<TokboxToken> handler) {
        final RequestParams params = new RequestParams();
        params.add(SESSION_ID_PARAM, session_id);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl() + tokboxTokenUrl, params, handler);
    }

    /**
     * RequestParams.put throws FileNotFoundException when the file does not exist, so nothing is
     * sent for a bad path. The file is labelled image/jpeg whatever its real type, and the reply
     * is posted as UploadResponse.
     */
    public void requestImageUpload(String username, String token, String imagePath, String partnerId
    ) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        params.put(TOKEN_PARAM, token);
        params.put(FILE_PARAM, new File(imagePath), "image/jpeg");
        params.add(UDID_PARAM, appInstallId);
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + uploadUrl, params,
                new SessionResponseHandler<UploadUrlResponse>(this, UploadUrlResponse.class) {
                    @Override
                    public void onResponse(int statusCode, UploadUrlResponse data, ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new UploadResponse(statusCode, data, errorResponse, error));
                    }
                }
        );
    }

    /**
     * The partner id is sent twice, as the partner_id query value and in the body. With no handler
     * given, the default only runs SessionResponseHandler's onResponse and posts no event, unlike
     * the image and stream uploads.
     */
    @SuppressWarnings("rawtypes")
    public void requestFileUpload(String username, String token, String filePath, String partnerId,
                                  SessionResponseHandler handler
    ) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        params.put(TOKEN_PARAM, token);
        params.put(FILE_PARAM, new File(filePath));
        params.add(UDID_PARAM, appInstallId);
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);

        if (handler == null) {
            handler = new SessionResponseHandler<UploadUrlResponse>(this, UploadUrlResponse.class) {
                @Override
                public void onResponse(int statusCode, UploadUrlResponse data, ErrorResponse errorResponse, Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                }
            };
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + uploadUrl + "?partner_id=" + partnerId,
                params, handler);
    }

    /**
     * Uploads from the caller's stream to the same URL; the returned handle lets the caller cancel
     * the upload, and the default handler here does post UploadResponse.
     */
    @SuppressWarnings("rawtypes")
    public RequestHandle requestFileUpload(String username, String token, InputStream inputStream,
                                           String partnerId, SessionResponseHandler handler
    ) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        params.put(TOKEN_PARAM, token);
        params.put(FILE_PARAM, inputStream);
        params.add(UDID_PARAM, appInstallId);
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        if (handler == null) {
            handler = new SessionResponseHandler<UploadUrlResponse>(this, UploadUrlResponse.class) {
                @Override
                public void onResponse(int statusCode, UploadUrlResponse data, ErrorResponse errorResponse, Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    eventBus.post(new UploadResponse(statusCode, data, errorResponse, error));
                }
            };
        }
        return client.post(Application.getContext(), getApiBaseUrl(partnerId) + uploadUrl + "?partner_id=" + partnerId,
                params, handler);
    }

    /**
     * Asks for an upload address for the given MIME type; isBlackwell, read from the stored
     * partner id, picks the Blackwell path or the regular one. No install id is sent and the
     * language header is not set here, so it keeps whatever value the last request left on the
     * client.
     */
    public RequestHandle requestGetUploadVisitFileUrl(String token, String mimeType, SessionResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put(TOKEN_PARAM, token);
        params.put(MIMETYPE_PARAM, mimeType);
        return client.post(Application.getContext(), getApiBaseUrl() + (isBlackwell() ? getUploadUrlBlackwell : getUploadUrl), params, handler);
    }

    /**
     * Always uses the regular upload path, never the Blackwell one, and returns no handle; like
     * the visit-file variant it leaves the language header as it was.
     */
    public void requestGetUploadProfilePhotoUrl(String token, String mimeType, SessionResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put(TOKEN_PARAM, token);
        params.put(MIMETYPE_PARAM, mimeType);
        client.post(Application.getContext(), getApiBaseUrl() + getUploadUrl, params, handler);
    }

    /**
     * Passes a null handler so the default one posts ServiceListsResponse.
     */
    public void requestServiceLines(String token, String partnerId, String username, String password) {
        requestServiceLines(token, partnerId, username, password, null);
    }

    /**
     * Sends the credentials with the usual password-or-stored-auth-token choice; a null handler is
     * replaced by one that posts ServiceListsResponse after SessionResponseHandler's own handling.
     */
    public void requestServiceLines(String token, String partnerId, String username, String password,
                                    SessionResponseHandler<ServiceLines> handler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);
        params.add(UDID_PARAM, appInstallId);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        if (handler == null) {
            handler = new SessionResponseHandler<ServiceLines>(this, ServiceLines.class) {
                @Override
                public void onResponse(int statusCode, ServiceLines data, ErrorResponse errorResponse,
                                       Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    eventBus.post(new ServiceListsResponse(statusCode, data, errorResponse, error));
                }
            };
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + getServiceLinesUrl, params, handler);
    }

    /**
     * Form-encoded copay request with the default handler.
     */
    public void requestCopayAmount(String token, String partnerId, String username, String password,
                                   String userId, String serviceLine, String couponCode) {
        requestCopayAmount(token, partnerId, username, password, userId, serviceLine, couponCode, null);
    }

    public void requestCopayAmount(String token, String partnerId, String username, String password,
                                   String userId, String serviceLine, String couponCode, SessionResponseHandler<CopayAmount> handler
    ) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(UDID_PARAM, appInstallId);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);
        params.add(USER_ID_PARAM, userId);
        params.add(SERVICE_LINE_PARAM, serviceLine);
        // A null coupon is sent as an empty string and any other is trimmed, so "  SAVE10 " goes
        // out as "SAVE10".
        params.add(COUPON_CODE_PARAM, couponCode == null ? "" : couponCode.trim());

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        if (handler == null) {
            handler = new SessionResponseHandler<CopayAmount>(this, CopayAmount.class) {
                @Override
                public void onResponse(int statusCode, CopayAmount data, ErrorResponse errorResponse, Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    eventBus.post(new CopayAmountResponse(statusCode, data, errorResponse, error));
                }
            };
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + getCopayAmountUrl, params, handler);
    }

    /**
     * Needs only install id, partner id and token, with no username or password; the reply is
     * posted as PharmacyResponse.
     */
    public void requestPharmacyDetails(String token, String partnerId) {
        RequestParams params = new RequestParams();

        params.add(UDID_PARAM, appInstallId);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);

        final String url = getApiBaseUrl(partnerId) + getPharmacyDetailUrl;
        final SessionResponseHandler<PharmacyDetailsData> handler = new SessionResponseHandler<PharmacyDetailsData>(this, PharmacyDetailsData.class) {
            @Override
            public void onResponse(int statusCode, PharmacyDetailsData data, ErrorResponse errorResponse, Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                eventBus.post(new PharmacyResponse(statusCode, data, errorResponse, error));
            }
        };

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), url, params, handler);
    }

    /**
     * JSON-body copay request with the default handler.
     */
    public void requestCopayAmount(String token, String partnerId, String username, String password, String userId,
                                   CopayAmountData copayAmountData) {
        requestCopayAmount(token, partnerId, username, password, userId, copayAmountData, null);
    }

    /**
     * Writes the identity fields into the caller's CopayAmountData, so that object is changed by
     * the call. Only one of password and auth token is set here; the other keeps whatever the
     * object already held and is serialized too, as null if unset. The body goes to the same copay
     * URL as the form version.
     */
    public void requestCopayAmount(String token, String partnerId, String username, String password, String userId,
                                   CopayAmountData copayAmountData, SessionResponseHandler<CopayAmount> handler
    ) {
        copayAmountData.setUsername(username);
        copayAmountData.setPartnerId(partnerId);
        copayAmountData.setToken(token);
        copayAmountData.setUserId(userId);
        copayAmountData.setUdid(appInstallId);

        if (TextUtils.isEmpty(password)) {
            copayAmountData.setAuthToken(preferences.getAuthToken());
        } else {
            copayAmountData.setPassword(password);
        }

        HttpEntity entity = null;

        try {
            entity = new StringEntity(gson.toJson(copayAmountData), StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            Logger.w(e);
            throw new RuntimeException(e);
        }

        if (handler == null) {
            handler = new SessionResponseHandler<CopayAmount>(this, CopayAmount.class) {
                @Override
                public void onResponse(int statusCode, CopayAmount data, ErrorResponse errorResponse, Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    eventBus.post(new CopayAmountResponse(statusCode, data, errorResponse, error));
                }
            };
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + getCopayAmountUrl, entity, CONTENT_TYPE_JSON, handler);
    }

    /**
     * Sends only the service line and token; the partner id chooses the base URL and is not itself
     * sent. The reply is posted as GetComplaintsResponse.
     */
    public void requestComplaints(String token, String partnerId, String serviceLineId) {
        RequestParams params = new RequestParams();
        params.add(SERVICE_LINE_PARAM, serviceLineId);
        params.add(TOKEN_PARAM, token);

        SessionResponseHandler<ComplaintsResult> handler = new SessionResponseHandler<ComplaintsResult>(this, ComplaintsResult.class) {
            @Override
            public void onResponse(int statusCode, ComplaintsResult data, ErrorResponse errorResponse, Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                eventBus.post(new GetComplaintsResponse(statusCode, data, errorResponse, error));
            }
        };

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + getComplaintsUrl, params, handler);
    }

    /**
     * Uses the default handler, which passes canBeOpened on in GetFacilitiesResponse.
     */
    public void requestFacilities(String token, String partnerId, boolean canBeOpened) {
        requestFacilities(token, partnerId, canBeOpened, null);
    }

    /**
     * The caller's handler receives the reply, so the canBeOpened value of true passed here
     * reaches no event.
     */
    public void requestFacilities(String token, String partnerId, SessionResponseHandler handler) {
        requestFacilities(token, partnerId, true, handler);
    }

    /**
     * canBeOpened only matters for the default handler, which carries it into
     * GetFacilitiesResponse; the returned handle allows the request to be cancelled.
     */
    @SuppressWarnings("rawtypes")
    public RequestHandle requestFacilities(String token, String partnerId, final boolean canBeOpened,
                                           SessionResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);

        if (handler == null) {
            handler = new SessionResponseHandler<FacilitiesResult>(this, FacilitiesResult.class) {
                @Override
                public void onResponse(int statusCode, FacilitiesResult data, ErrorResponse errorResponse, Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    eventBus.post(new GetFacilitiesResponse(statusCode, data, errorResponse, error, canBeOpened));
                }
            };
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        return client.post(Application.getContext(), getApiBaseUrl(partnerId) + getFacilitiesUrl, params, handler);
    }

    /**
     * Same password-or-auth-token choice as the profile save, here through VisitSetData; the reply
     * is parsed as SetVisitDataAttempt and posted as SetVisitResponse.
     */
    public void requestSetVisit(String username, String password, String partnerId,
                                String token, VisitData visitData) {
        VisitSetData visitSetData;

        if (TextUtils.isEmpty(password)) {
            visitSetData = new VisitSetData(username, password, preferences.getAuthToken(), partnerId, token, appInstallId, visitData);
        } else {
            visitSetData = new VisitSetData(username, password, partnerId, token, appInstallId, visitData);
        }

        HttpEntity entity = null;

        try {
            entity = new StringEntity(gson.toJson(visitSetData), StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            Logger.w(e);
            throw new RuntimeException(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + setVisitUrl, entity, CONTENT_TYPE_JSON,
                new SessionResponseHandler<SetVisitDataAttempt>(this, SetVisitDataAttempt.class) {
                    @Override
                    public void onResponse(int statusCode, SetVisitDataAttempt data, ErrorResponse errorResponse,
                                           Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new SetVisitResponse(statusCode, data, errorResponse, error));
                    }
                });
    }

    /**
     * Delegates with a null intake id, so the intake field is left out of the request.
     */
    public void requestGetVisit(String username, String password, String partnerId,
                                String token, String couponCode, SessionResponseHandler<VisitData> handler) {
        requestGetVisit(username, password, partnerId, token, null, couponCode, handler);
    }

    /**
     * Supplies the default GetVisitResponse handler.
     */
    public void requestGetVisit(String username, String password, String partnerId,
                                String token, String couponCode) {
        requestGetVisit(username, password, partnerId, token, couponCode, new SessionResponseHandler<VisitData>(this, VisitData.class) {
            @Override
            public void onResponse(int statusCode, VisitData data, ErrorResponse errorResponse, Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                eventBus.post(new GetVisitResponse(statusCode, data, errorResponse, error));
            }
        });
    }


    public void requestGetVisit(String username, String password, String partnerId,
                                String token, String intakeId, String couponCode, SessionResponseHandler<VisitData> handler
    ) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(UDID_PARAM, appInstallId);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);
        params.add(COUPON_CODE_PARAM, couponCode == null ? "" : couponCode.trim());

        // The intake id is added only when non-empty; a null or empty one leaves the field out
        // instead of sending it blank.
        if (!TextUtils.isEmpty(intakeId)) {
            params.add(INTAKE_ID_PARAM, intakeId);
        }

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        if (handler == null) {
            handler = new SessionResponseHandler<VisitData>(this, VisitData.class) {
                @Override
                public void onResponse(int statusCode, VisitData data, ErrorResponse errorResponseOriginal, Throwable error) {
                    super.onResponse(statusCode, data, errorResponseOriginal, error);
                    eventBus.post(new GetVisitResponse(statusCode, data, errorResponseOriginal, error));
                }
            };
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + getVisitUrl, params, handler);
    }

    /**
     * With a handler the reply goes to it; with null, a default posts GetAppointmentsResponse.
     * Credentials and language header are prepared the same way in both cases.
     */
    public void requestGetAppointments(String username, String password, String partnerId, String token,
                                       SessionResponseHandler<AppointmentsResult> handler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);
        params.add(UDID_PARAM, appInstallId);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        if (handler != null) {
            client.post(Application.getContext(), getApiBaseUrl(partnerId) + getAppointmentsUrl, params, handler);
        } else {
            client.post(Application.getContext(), getApiBaseUrl(partnerId) + getAppointmentsUrl, params,
                    new SessionResponseHandler<AppointmentsResult>(this, AppointmentsResult.class) {
                        @Override
                        public void onResponse(int statusCode, AppointmentsResult data,
                                               ErrorResponse errorResponseOriginal, Throwable error) {
                            super.onResponse(statusCode, data, errorResponseOriginal, error);
                            eventBus.post(new GetAppointmentsResponse(statusCode, data, errorResponseOriginal, error));
                        }
                    });
        }
    }

    /**
     * Unlike its neighbours this one has no default: with a null handler the params and header are
     * prepared but nothing is posted.
     */
    public void requestGetSurvey(String username, String password, String partnerId,
                                 String token, SessionResponseHandler<SurveyQuestionsResult>
                                         handler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(UDID_PARAM, appInstallId);
        params.add(TOKEN_PARAM, token);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        if (handler != null) {
            client.post(Application.getContext(), getApiBaseUrl(partnerId) + getSurveyContentUrl, params, handler);
        }
    }

    /**
     * Same shape as requestGetAppointments, defaulting to a handler that posts
     * GetVisitsHistoryResponse.
     */
    public void requestGetVisitsHistory(String username, String password, String partnerId,
                                        String token, SessionResponseHandler<VisitsHistoryResult> handler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(UDID_PARAM, appInstallId);
        params.add(TOKEN_PARAM, token);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        if (handler != null) {
            client.post(Application.getContext(), getApiBaseUrl(partnerId) + visitsHistoryUrl, params, handler);
        } else {
            client.post(Application.getContext(), getApiBaseUrl(partnerId) + visitsHistoryUrl, params,
                    new SessionResponseHandler<VisitsHistoryResult>(this, VisitsHistoryResult.class) {
                        @Override
                        public void onResponse(int statusCode, VisitsHistoryResult data,
                                               ErrorResponse errorResponseOriginal, Throwable error) {
                            super.onResponse(statusCode, data, errorResponseOriginal, error);
                            eventBus.post(new GetVisitsHistoryResponse(statusCode, data, errorResponseOriginal, error));
                        }
                    });
        }
    }

    /**
     * The handler is used as given, with no default; the returned handle lets the caller cancel
     * the request.
     */
    public RequestHandle requestGetAppointmentDetails(String appointmentDetailsLinkId, String username,
                                                      String password, String partnerId, String token,
                                                      SessionResponseHandler<AppointmentsResult> handler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(UDID_PARAM, appInstallId);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);
        params.add(APPOINTMENT_ID_PARAM, String.valueOf(appointmentDetailsLinkId));

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        return client.post(
                Application.getContext(), getApiBaseUrl(partnerId) + getAppointmentDetailsUrl, params, handler);
    }

    /**
     * Sends the search fields with the usual credentials and posts the reply as
     * PharmacyListResponse.
     */
    public void requestPharmacySearch(String username, String password, String partnerId, String token,
                                      String city, String state, String pharmacy, String zip) {
        RequestParams params = new RequestParams();

        params.add(USERNAME_PARAM, username);
        params.add(UDID_PARAM, appInstallId);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(TOKEN_PARAM, token);
        params.add(CITY_PARAM, city);
        params.add(STATE_PARAM, state);
        params.add(PHARMACY_PARAM, pharmacy);
        params.add(POSTAL_CODE_PARAM, zip);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        client.post(Application.getContext(), getApiBaseUrl(partnerId) + pharmacySearchUrl, params, new
                SessionResponseHandler<Pharmacies>(this, Pharmacies.class) {
                    @Override
                    public void onResponse(int statusCode, Pharmacies data,
                                           ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new PharmacyListResponse(statusCode, data, errorResponse, error));
                    }
                });
    }

    /**
     * Form version of the free payment: the coupon code is sent as given, not trimmed as in the
     * copay and visit requests. The reply is parsed as PayResult and posted as FreePayResponse.
     */
    public void requestPayFree(String userId, String username, String password,
                               String partnerId, String intakeId, String couponCode, String serviceLine) {
        RequestParams params = new RequestParams();

        params.add(USER_ID_PARAM, userId);
        params.add(USERNAME_PARAM, username);
        params.add(UDID_PARAM, appInstallId);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(INTAKE_ID_PARAM, intakeId);
        params.add(COUPON_CODE_PARAM, couponCode);
        params.add(SERVICE_LINE_PARAM, serviceLine);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(Application.getContext(), getApiBaseUrl(partnerId) + payFreeUrl, params, new
                SessionResponseHandler<PayResult>(this, PayResult.class) {
                    @Override
                    public void onResponse(int statusCode, PayResult data,
                                           ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new FreePayResponse(statusCode, data, errorResponse, error));
                    }
                });
    }
    /**
     * Fills in the stored auth token only when the payload has no password, changing the caller's
     * object; otherwise the payload goes as built. The base URL follows the payload's own partner
     * id.
     */
    public void requestPayFree(PaymentFreeData paymentFreeData) {
        if (TextUtils.isEmpty(paymentFreeData.getPassword())) {
            paymentFreeData.setAuthToken(preferences.getAuthToken());
        }

        HttpEntity entity = null;

        try {
            entity = new StringEntity(gson.toJson(paymentFreeData), StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            Logger.w(e);
            throw new RuntimeException(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(context, getApiBaseUrl(paymentFreeData.getPartnerId()) + payFreeUrl, entity, CONTENT_TYPE_JSON,
                new SessionResponseHandler<PayResult>(this, PayResult.class) {
                    @Override
                    public void onResponse(int statusCode, PayResult data,
                                           ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new FreePayResponse(statusCode, data, errorResponse, error));
                    }
                });
    }

    /**
     * Same pattern for a paid visit, with the reply parsed as PaymentAttempt and posted as
     * PaymentResponse.
     */
    public void requestPay(PaymentData paymentData) {
        if (TextUtils.isEmpty(paymentData.getPassword())) {
            paymentData.setAuthToken(preferences.getAuthToken());
        }

        HttpEntity entity = null;

        try {
            // The charset is given by name here; StringEntity throws UnsupportedCharsetException
            // for an unknown name, which is rethrown unchecked so no request goes out.
            entity = new StringEntity(gson.toJson(paymentData), "utf-8");
        } catch (UnsupportedCharsetException e) {
            Logger.w(e);
            throw new RuntimeException(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(context, getApiBaseUrl(paymentData.getPartnerId()) + payUrl, entity, CONTENT_TYPE_JSON,
                new SessionResponseHandler<PaymentAttempt>(this, PaymentAttempt.class) {
                    @Override
                    public void onResponse(int statusCode, PaymentAttempt data,
                                           ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new PaymentResponse(statusCode, data, errorResponse, error));
                    }
                });

    }

    /**
     * A GET to the full version URL, with no base prefix. An event is posted only when the reply
     * has a version and both download URLs, arm and x86; a failed or incomplete reply posts
     * nothing, so subscribers cannot wait on it.
     */
    public void requestWebAppVersion() {
        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.get(appVersionUrl, new BaseResponseHandler<Version>(gson, Version.class) {
            @Override
            public void onResponse(int statusCode, Version data, ErrorResponse errorResponse, Throwable error) {
                if (data != null && !TextUtils.isEmpty(data.getVersion()) &&
                        !TextUtils.isEmpty(data.getArmAppUrl()) && !TextUtils.isEmpty(data.getX86AppUrl())) {
                    eventBus.post(new VersionResponse(data.getVersion(), data.getArmAppUrl(), data.getX86AppUrl()));
                }
            }
        });
    }

    /**
     * The event carries only the terms HTML, null when no data was parsed, and the error response;
     * the status code and throwable are dropped.
     */
    public void requestTermsOfUseText(String username, String password, String partnerId) {
        final RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(UDID_PARAM, appInstallId);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        Logger.d("send GetTermsOfUse request");

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + termsOfUseTextUrl, params,
                new BaseResponseHandler<TermsOfUseResult>(gson, TermsOfUseResult.class) {
                    @Override
                    public void onResponse(int statusCode, TermsOfUseResult data, ErrorResponse errorResponse, Throwable error) {
                        eventBus.post(new TermsOfUseResponse(data != null ? data.getTermsOfUseHtml() : null, errorResponse));
                    }
                });

    }

    public void requestSetTermsOfUse(String username, String password, String partnerId, String token,
                                     boolean hasAgreedToTerms, BaseResponseHandler<String> handler) {
        final RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(UDID_PARAM, appInstallId);
        params.add(TOKEN_PARAM, token);

        // Agreement is sent as the text "true" and refusal as the number 0 through put, so the
        // server sees either "true" or "0".
        if (hasAgreedToTerms) {
            params.add(TERMS_PARAM, "true");
        } else {
            params.put(TERMS_PARAM, 0);
        }

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }
        Logger.d("send SetTermsOfUse request, agreed=%s", hasAgreedToTerms);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + setTermsOfUseUrl, params, handler);

    }

    /**
     * The survey payload is sent as built, with no credentials added; the base URL follows its
     * partner id and the caller's handler gets the reply.
     */
    public void requestSetSurvey(SurveyData surveyData, BaseResponseHandler<SurveyResult> handler) {
        HttpEntity entity = null;
        try {
            entity = new StringEntity(gson.toJson(surveyData), StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            Logger.w(e);
            throw new RuntimeException(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(context, getApiBaseUrl(surveyData.getPartnerId()) + setSurveyUrl, entity, CONTENT_TYPE_JSON, handler);
    }

    /**
     * The old password authenticates the request, or the stored auth token when it is empty; the
     * new password is sent as given, untrimmed.
     */
    public void requestChangePassword(String username, String oldPassword, String partnerId,
                                      String newPassword, String token, BaseResponseHandler<String> handler
    ) {
        final RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(NEW_PASSWORD_PARAM, newPassword);
        params.add(UDID_PARAM, appInstallId);
        params.add(TOKEN_PARAM, token);

        if (TextUtils.isEmpty(oldPassword)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, oldPassword);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + changePasswordUrl, params, handler);
    }

    /**
     * Exchanges a silent login token for an auth token; a null handler is replaced by one posting
     * GetAuthTokenResponse.
     */
    public void requestGetAuthToken(String partnerId, String slt, SessionResponseHandler<AuthTokenResult> handler) {
        RequestParams params = new RequestParams();
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(SLT_PARAM, slt);
        params.add(UDID_PARAM, appInstallId);

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        if (handler != null) {
            client.post(Application.getContext(), getApiBaseUrl(partnerId) + getAuthTokenUrl,
                    params, handler);
        } else {
            client.post(Application.getContext(), getApiBaseUrl(partnerId) + getAuthTokenUrl,
                    params, new SessionResponseHandler<AuthTokenResult>(this, AuthTokenResult.class) {
                        @Override
                        public void onResponse(int statusCode, AuthTokenResult data, ErrorResponse errorResponseOriginal, Throwable error) {
                            super.onResponse(statusCode, data, errorResponseOriginal, error);
                            eventBus.post(new GetAuthTokenResponse(statusCode, data, errorResponseOriginal, error));
                        }
                    });
        }
    }

    /**
     * Delegates with a null handler, so the reply arrives as GetAuthTokenResponse on the private
     * bus.
     */
    public void requestGetAuthToken(String partnerId, String slt) {
        requestGetAuthToken(partnerId, slt, null);
    }

    /**
     * A null handler is replaced by one posting GetMedicalListResponse; unlike most posts here
     * this one passes no Android context.
     */
    public void requestMedicalList(String username, String password, String ssoToken, String partnerId,
                                   SessionResponseHandler<MedicalListResult> medicalHistoryListResponseHandler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(TOKEN_PARAM, ssoToken);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(UDID_PARAM, appInstallId);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());

        if (medicalHistoryListResponseHandler == null) {
            medicalHistoryListResponseHandler = new SessionResponseHandler<MedicalListResult>(this, MedicalListResult.class) {
                @Override
                public void onResponse(int statusCode, MedicalListResult data, ErrorResponse errorResponseOriginal,
                                       Throwable error) {
                    super.onResponse(statusCode, data, errorResponseOriginal, error);
                    eventBus.post(new GetMedicalListResponse(statusCode, data, errorResponseOriginal, error));
                }
            };

        }
        client.post(getApiBaseUrl(partnerId) + getMedicalListsUrl, params, medicalHistoryListResponseHandler);
    }

    /**
     * The payload is serialized twice, once for the body and once for the debug log. The reply is
     * parsed as PayResult and posted as SetMedicalHistoryResponse, and the base URL follows the
     * payload's partner id.
     */
    public void requestSetMedicalHistory(MedicalHistoryRequestData medicalHistoryDataRequest) {
        HttpEntity entity = null;
        try {
            entity = new StringEntity(gson.toJson(medicalHistoryDataRequest), StandardCharsets.UTF_8);
            Logger.d("requestSetMedicalHistory = " + gson.toJson(medicalHistoryDataRequest));
        } catch (UnsupportedCharsetException e) {
            Logger.e(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(context, getApiBaseUrl(medicalHistoryDataRequest.getPartnerId()) + setMedicalHistoryUrl, entity, CONTENT_TYPE_JSON,
                new SessionResponseHandler<PayResult>(this, PayResult.class) {
                    @Override
                    public void onResponse(int statusCode, PayResult data, ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new SetMedicalHistoryResponse(statusCode, data, errorResponse, error));
                    }
                });
    }

    /**
     * Same endpoint and reply handling as requestSetMedicalHistory, for the Phoenix payload type.
     */
    public void requestSetMedicalHistoryPhoenix(MedicalHistoryRequestDataPhoenix medicalHistoryDataRequest) {
        HttpEntity entity = null;
        try {
            entity = new StringEntity(gson.toJson(medicalHistoryDataRequest), StandardCharsets.UTF_8);
            Logger.d("requestSetMedicalHistory = " + gson.toJson(medicalHistoryDataRequest));
        } catch (UnsupportedCharsetException e) {
            Logger.e(e);
        }

        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(context, getApiBaseUrl(medicalHistoryDataRequest.getPartnerId()) + setMedicalHistoryUrl, entity, CONTENT_TYPE_JSON,
                new SessionResponseHandler<PayResult>(this, PayResult.class) {
                    @Override
                    public void onResponse(int statusCode, PayResult data, ErrorResponse errorResponse, Throwable error) {
                        super.onResponse(statusCode, data, errorResponse, error);
                        eventBus.post(new SetMedicalHistoryResponse(statusCode, data, errorResponse, error));
                    }
                });
    }

    /**
     * A null handler is replaced by one posting GetMedicalHistoryResponse.
     */
    public void requestGetMedicalHistory(String username, String password, String ssoToken, String partnerId,
                                         SessionResponseHandler<MedicalHistoryResult> medicalHistoryResponseHandler) {
        RequestParams params = new RequestParams();
        params.add(USERNAME_PARAM, username);
        params.add(TOKEN_PARAM, ssoToken);
        params.add(PARTNER_ID_PARAM, partnerId);
        params.add(UDID_PARAM, appInstallId);

        if (TextUtils.isEmpty(password)) {
            params.add(AUTH_TOKEN_PARAM, preferences.getAuthToken());
        } else {
            params.add(PASSWORD_PARAM, password);
        }

        if (medicalHistoryResponseHandler == null) {
            medicalHistoryResponseHandler = new SessionResponseHandler<MedicalHistoryResult>(this, MedicalHistoryResult.class) {
                @Override
                public void onResponse(int statusCode, MedicalHistoryResult data, ErrorResponse errorResponseOriginal,
                                       Throwable error) {
                    super.onResponse(statusCode, data, errorResponseOriginal, error);
                    eventBus.post(new GetMedicalHistoryResponse(statusCode, data, errorResponseOriginal, error));
                }
            };
        }
        client.removeHeader(LANGUAGE_HEADER_PARAM);
        client.addHeader(LANGUAGE_HEADER_PARAM, preferences.getAppLocale());
        client.post(getApiBaseUrl(partnerId) + getMedicalHistoryUrl, params, medicalHistoryResponseHandler);
    }

    /**
     * Sends only the conference and enterprise ids and reports straight to the callback instead of
     * a bus. Success needs both HTTP 200 and parsed data; anything else, such as a 200 with no
     * parsed data or a 404, calls failCall with the error response.
     */
    public void getVideoConferenceInfo(String id,
                                       final String enterpriseId,
                                       final MainActivity.PexipApiCallback callback) {
        RequestParams params = new RequestParams();
        params.add(CONFERENCE_ID, id);
        params.add(ENTERPRISE_ID, enterpriseId);
        SessionResponseHandler<ConferenceDetail> handler;
        handler = new SessionResponseHandler<ConferenceDetail>(this, ConferenceDetail.class) {
            @Override
            public void onResponse(int statusCode, ConferenceDetail data, ErrorResponse errorResponseOriginal, Throwable error) {
                super.onResponse(statusCode, data, errorResponseOriginal, error);
                if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                    callback.successCall(data);
                    Logger.d("data.getPexipUrl():" + data.getPexipUrl());
                    Logger.d("data.getCallee():" + data.getCallee());
                    Logger.d("data.getPin():" + data.getPin());
                    Logger.d("data.getRoomID():" + data.getRoomID());
                    return;
                } else
                    Logger.d("ConferenceDetail data response is NULL!!!");

                callback.failCall(errorResponseOriginal);
            }
        };

        // Passing BASE_URL_SWITCHER as the partner id forces the new base URL, or the
        // pre-production one when switched on, whatever partner is stored; the language header is
        // not set here.
        client.post(getApiBaseUrl(String.valueOf(BASE_URL_SWITCHER)) + getConferenceDetailUrl, params, handler);
    }
}
