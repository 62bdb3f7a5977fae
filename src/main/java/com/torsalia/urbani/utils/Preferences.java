/*
 * Keeps the app's device, user and partner settings in one private SharedPreferences store and
 * offers typed getters and setters over it. Most setters write with apply(). Partner-driven
 * setters read the old value first and post an event on the application event bus only when the
 * stored value changes, so screens can update. savePartnerConfig is the main entry point: it maps
 * a downloaded PartnerConfig onto those setters, or resets them all to defaults when the config is
 * null. The class also keeps the partner list with a file copy, the last two saved fragment names,
 * a call-notification counter tied to a session id, and branding colors with resource fallbacks.
 */
package com.torsalia.urbani.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.UpdateAppColorEvent;
import com.torsalia.urbani.bus.UpdateAppointmentsVisibilityEvent;
import com.torsalia.urbani.bus.UpdateAttachmentsEvent;
import com.torsalia.urbani.bus.UpdateCreateVisitVisibilityEvent;
import com.torsalia.urbani.bus.UpdateLocationVisibilityEvent;
import com.torsalia.urbani.bus.UpdateMedicalHistoryVisibilityEvent;
import com.torsalia.urbani.bus.UpdateNoDemographyEvent;
import com.torsalia.urbani.bus.UpdatePharmacyVisibilityEvent;
import com.torsalia.urbani.bus.UpdateSurveyVisibilityEvent;
import com.torsalia.urbani.model.Partners;
import com.torsalia.urbani.model.json.ConfigValue;
import com.torsalia.urbani.model.json.DarkFeatures;
import com.torsalia.urbani.model.json.LanguageEntry;
import com.torsalia.urbani.model.json.PartnerColors;
import com.torsalia.urbani.model.json.PartnerConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every instance opens the same named store. The platform caches SharedPreferences per name, so
 * values written through one instance are visible at once through any other instance in the same
 * process.
 */
public final class Preferences {

    /**
     * The three visit-mode values are compared against getAllowCreateVisit() with
     * equalsIgnoreCase, so a stored "AdHoc" counts the same as "adhoc".
     */
    public static final String ALLOW_AD_HOC = "adhoc";
    public static final String ALLOW_BOTH = "common";
    public static final String ALLOW_SHEDULED = "scheduled";
    public static final String DEFAULT_APP_LANGUAGE = "English";
    public static final String PHONE_PLACE_HOLDER = "PHONE_PLACE_HOLDER";
    public static final int SESSION_MODE_VIDEO = 0;
    public static final int SESSION_MODE_AUDIO = 1;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes. It is both the value saved when there is no partner
     * config and the value returned for negative stored limits.
     */
    public static final int DEFAULT_FILE_SIZE_LIMIT = 50 * 1024 * 1024;
    public static final int DEFAULT_PASSWORD_LENGTH = 8;
    /**
     * These two keys are public, but reads and writes of them in this class go only through the
     * fragment getters and setters below.
     */
    public static final String SAVE_FRAG_NAME = "SAVE_FRAG_NAME";
    public static final String PREV_FRAG_NAME = "PREV_FRAG_NAME";
    private final static String PREFERENCE_NAME = "URBANI";
    private final static String AUTH_TOKEN = "AUTH_TOKEN";
    private final static String USERNAME = "USERNAME";
    private final static String GCM_TOKEN = "GCM_TOKEN";
    private final static String APP_LOCALE = "APP_LOCALE";
    private final static String PARTNER_NAME = "PARTNER_NAME";
    private final static String PARTNER_ID = "PARTNER_ID";
    private final static String PARTNER_CONFIG_HASH = "PARTNER_CONFIG_HASH";
    private final static String PARTNER_URL = "PARTNER_URL";
    private final static String PARTNER_URL_BY_SCHEME = "PARTNER_URL_BY_SCHEME";
    private final static String PARTNER_LOGO_URL = "PARTNER_LOGO_URL";
    private final static String PARTNER_BANNER_URL = "PARTNER_BANNER_URL";
    private final static String PARTNER_PRIMARY_COLOR = "PARTNER_PRIMARY_COLOR";
    private final static String PARTNER_ACCENT_COLOR = "PARTNER_ACCENT_COLOR";
    private final static String PHONE_REG_EXP = "PHONE_REG_EXP";
    private final static String PHONE_ERROR = "PHONE_ERROR";
    private final static String REALM_ID = "REALM_ID";
    private final static String PRIMUS_URL = "PRIMUS_URL";
    private final static String RESET_PASSWORD = "RESET_PASSWORD";
    private final static String VISIT_WELCOME_STRING = "VISIT_WELCOME_STRING";
    private static final String PARTNER_SUPPORT_LANGUAGES = "PARTNER_SUPPORT_LANGUAGES";
    private static final String PARTNERS = "PARTNERS";
    private static final String USER_ID = "USER_ID";
    private static final String NO_DEMOGRAPHY = "NO_DEMOGRAPHY";
    private static final String NO_ATTACHMENTS = "NO_ATTACHMENTS";
    private final static String CALL_NOTIF_COUNT = "CALL_NOTIF_COUNT";
    private static final String ALLOW_USER_REGISTRATION = "AllowUserRegistration";
    private final static String SESSION_ID = "SESSION_ID";
    private static final String PARTNER_FILE_SIZE_LIMIT = "PARTNER_FILE_SIZE_LIMIT";
    private static final String PARTNER_TAKE_SURVEY = "PARTNER_TAKE_SURVEY";
    private static final String PARTNER_CLARIFY_LOCATION = "PARTNER_CLARIFY_LOCATION";
    private static final String PARTNER_SHEDULE_APPOINTMENTS = "PARTNER_SHEDULE_APPOINTMENTS";
    private static final String PARTNER_PASSWORD_LENGTH = "PARTNER_PASSWORD_LENGTH";
    private static final String ARE_NOTIFS_ALLOWED = "ARE_NOTIFS_ALLOWED";
    private static final String ALLOW_CREATE_VISIT = "ALLOW_CREATE_VISIT";
    private static final String SESSION_MODE = "SESSION_MODE";
    private static final String SHORTCUT_ASKED = "SHORTCUT_ASKED";
    private static final String INSTALLATION_ID = "INSTALLATION_ID";
    private static final String NEED_SHOWCASE_APPEAR = "NEED_SHOWCASE_APPEAR";
    private static final String PARTNER_PHARMACY_SEARCH = "PARTNER_PHARMACY_SEARCH";
    private static final String PARTNER_MEDICAL_HISTORY = "PARTNER_MEDICAL_HISTORY";
    /**
     * The stored key is the literal "MINOR", not "UPDATE_MINOR".
     */
    private static final String UPDATE_MINOR = "MINOR";
    /**
     * Only saveCurrentPartner uses this context, for the storage permission check; colors and
     * locale use Application.getContext() instead.
     */
    private final Context context;

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        this.preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getInstallationId() {
        return preferences.getString(INSTALLATION_ID, null);
    }

    public void setInstallationId(final String installationId) {
        preferences.edit().putString(INSTALLATION_ID, installationId).apply();
    }

    public boolean getShortcutAsked() {
        return preferences.getBoolean(SHORTCUT_ASKED, false);
    }

    public void setShortcutAsked(boolean state) {
        preferences.edit().putBoolean(SHORTCUT_ASKED, state).apply();
    }

    public boolean getShowCaseAppear() {
        // Defaults to true, so the showcase counts as due until setShowCaseAppear(false) is
        // stored.
        return preferences.getBoolean(NEED_SHOWCASE_APPEAR, true);
    }

    public void setShowCaseAppear(boolean state) {
        preferences.edit().putBoolean(NEED_SHOWCASE_APPEAR, state).apply();
    }

    public String getGcmToken() {
        return preferences.getString(GCM_TOKEN, null);
    }

    public void setGcmToken(final String gcmToken) {
        preferences.edit().putString(GCM_TOKEN, gcmToken).apply();
    }

    public void setAuthToken(final String authToken) {
        preferences.edit().putString(AUTH_TOKEN, authToken).apply();
    }

    public String getAuthToken() {
        return preferences.getString(AUTH_TOKEN, null);
    }

    public boolean areNotifsAllowed() {
        return preferences.getBoolean(ARE_NOTIFS_ALLOWED, false);
    }

    public void setNotifAllowed(boolean allowed) {
        preferences.edit().putBoolean(ARE_NOTIFS_ALLOWED, allowed).apply();
    }

    public String getUsername() {
        return preferences.getString(USERNAME, null);
    }

    public void setUsername(final String username) {
        preferences.edit().putString(USERNAME, username).apply();
    }

    public byte[] getRealmId() {
        // SharedPreferences cannot hold byte arrays, so the realm id goes through StringUtils
        // string conversion in both directions.
        return StringUtils.bytesFromString(preferences.getString(REALM_ID, null));
    }

    public void setRealmId(final byte[] realmId) {
        preferences.edit().putString(REALM_ID, StringUtils.bytesToString(realmId)).apply();
    }

    public String getUserId() {
        // Unlike most identity getters here, this one returns "" rather than null when the user id
        // was never stored.
        return preferences.getString(USER_ID, "");
    }

    public void setUserId(final String userId) {
        preferences.edit().putString(USER_ID, userId).apply();
    }

    public String getIntakeId() {
        // The key is the USERNAME constant followed by the current username, so each user has a
        // separate intake id. For example, user "ann" gives key "USERNAMEann". Without a stored
        // username, string concatenation yields "USERNAMEnull". setUsername must run first, or the
        // id is stored under a different key.
        final String intakeIdKey = USERNAME + getUsername();
        return preferences.getString(intakeIdKey, null);
    }

    public void setIntakeId(final String intakeId) {
        final String intakeIdKey = USERNAME + getUsername();
        preferences.edit().putString(intakeIdKey, intakeId).apply();
    }

    public String getAppLocale() {
        // Returns the language code of the current default Locale, such as "en"; this getter does
        // not read the stored APP_LOCALE value.
        return Locale.getDefault().getLanguage();
    }

    public void setAppLocale(final String appLocale) {
        preferences.edit().putString(APP_LOCALE, appLocale).apply();
    }

    /**
     * Looks up the display name for a locale code in the stored partner languages, ignoring case.
     * It returns null when no languages are stored, when appLocale is empty, or when no code
     * matches. Unlike setPartnerLanguages, it does not check the enabled flag, so a disabled entry
     * still yields its name.
     */
    public String getAppLanguage(final String appLocale) {
        List<LanguageEntry> languages = getPartnerLanguages();
        String language = null;
        // The null check is needed because Gson turns the stored "" (no languages) into null
        // rather than an empty list.
        if (languages != null && !languages.isEmpty()) {
            for (LanguageEntry languageEntry : languages) {
                if (!TextUtils.isEmpty(appLocale) && appLocale.equalsIgnoreCase(languageEntry.getCode())) {
                    language = languageEntry.getName();
                    break;
                }
            }
        }
        return language;
    }

    public String getAppLanguage() {
        return getAppLanguage(getAppLocale());
    }

    public String getPartners() {
        return preferences.getString(PARTNERS, null);
    }

    public void setPartners(final String partners) {
        preferences.edit().putString(PARTNERS, partners).apply();
    }

    public String getPartnerId() {
        return preferences.getString(PARTNER_ID, "");
    }

    public void setPartnerId(final String partnerId) {
        preferences.edit().putString(PARTNER_ID, partnerId).commit();
    }

    public String getPartnerName() {
        return preferences.getString(PARTNER_NAME, "");
    }

    public void setPartnerName(final String partnerName) {
        preferences.edit().putString(PARTNER_NAME, partnerName).apply();
    }

    public String getPartnerConfigHash() {
        return preferences.getString(PARTNER_CONFIG_HASH, "");
    }

    public void setPartnerConfigHash(final String partnerConfigHash) {
        preferences.edit().putString(PARTNER_CONFIG_HASH, partnerConfigHash).apply();
    }

    public String getPartnerUrl() {
        return preferences.getString(PARTNER_URL, "");
    }

    public void setPartnerUrl(final String partnerUrl) {
        preferences.edit().putString(PARTNER_URL, partnerUrl).apply();
    }

    public boolean isPartnerSupportLanguages() {
        // setPartnerLanguages stores "" for a null or empty list, so this is true only after at
        // least one language entry was saved as JSON.
        return !TextUtils.isEmpty(preferences.getString(PARTNER_SUPPORT_LANGUAGES, ""));
    }

    public ArrayList<LanguageEntry> getPartnerLanguages() {
        String languages = preferences.getString(PARTNER_SUPPORT_LANGUAGES, "");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // LanguageEntry objects instead of maps. Gson's default List implementation is ArrayList,
        // which is why the assignment works.
        ArrayList<LanguageEntry> languagesObj = gson.fromJson(languages, new TypeToken<List<LanguageEntry>>() {
        }.getType());
        Logger.d("getPartnerLanguages languages = " + gson.toJson(languagesObj));
        return languagesObj;
    }

    /**
     * Stores the list as JSON, then switches the app locale. The current locale is kept only if an
     * entry with the same code is enabled; otherwise English is forced. For example, with locale
     * "de" and entries en (enabled) and de (disabled), nothing matches and the app switches to
     * "en". A null or empty list clears the stored JSON and also forces English.
     */
    private void setPartnerLanguages(final ArrayList<LanguageEntry> languages) {
        final String locale = getAppLocale();
        boolean isSupported = false;
        if (languages != null && !languages.isEmpty()) {
            Gson gson = new Gson();
            String jsonLanguages = gson.toJson(languages);
            Logger.e("setPartnerLanguages jsonLanguages = " + jsonLanguages);
            preferences.edit().putString(PARTNER_SUPPORT_LANGUAGES, jsonLanguages).apply();
            for (LanguageEntry l : languages) {
                if (locale.equalsIgnoreCase(l.getCode()) && l.getEnabled()) {
                    isSupported = true;
                    break;
                }
            }
        } else {
            preferences.edit().putString(PARTNER_SUPPORT_LANGUAGES, "").apply();
        }
        Logger.e("setPartnerLanguages !!!isSupported(%s)!!! = %s", locale, isSupported);
        if (!isSupported) {
            LocaleHelper.setLocale(Application.getContext(), Locale.ENGLISH.getLanguage());
        } else {
            LocaleHelper.setLocale(Application.getContext(), locale);
        }
    }

    public String getPartnerUrlSc() {
        return preferences.getString(PARTNER_URL_BY_SCHEME, "");
    }

    public void setPartnerUrlSc(final String partnerUrlSc) {
        preferences.edit().putString(PARTNER_URL_BY_SCHEME, partnerUrlSc).apply();
    }

    public String getPartnerLogoUrl() {
        return preferences.getString(PARTNER_LOGO_URL, "");
    }

    public void setPartnerLogoUrl(final String partnerLogoUrl) {
        // The old value must be read before the write, because apply() updates the in-memory map
        // at once and a read afterwards would always match.
        final String prevLogo = getPartnerLogoUrl();
        preferences.edit().putString(PARTNER_LOGO_URL, partnerLogoUrl).apply();
        if (!TextUtils.equals(prevLogo, partnerLogoUrl)) {
            // A logo change reuses the color event, so the same listeners that redraw branding
            // also reload the logo.
            Application.getEventBus().post(new UpdateAppColorEvent());
        }
    }

    public String getPartnerBannerUrl() {
        return preferences.getString(PARTNER_BANNER_URL, "");
    }

    public void setPartnerBannerUrl(final String partnerBannerUrl) {
        final String prevUrl = getPartnerBannerUrl();
        preferences.edit().putString(PARTNER_BANNER_URL, partnerBannerUrl).apply();
        if (!TextUtils.equals(prevUrl, partnerBannerUrl)) {
            Application.getEventBus().post(new UpdateAppColorEvent());
        }
    }

    public String getPhoneRegExp() {
        return preferences.getString(PHONE_REG_EXP, "");
    }

    public void setPhoneRegExp(final String phoneRegExp) {
        preferences.edit().putString(PHONE_REG_EXP, phoneRegExp).apply();
    }

    public String getPhoneError() {
        return preferences.getString(PHONE_ERROR, "");
    }

    public void setPhoneError(final String phoneError) {
        preferences.edit().putString(PHONE_ERROR, phoneError).apply();
    }

    public String getVisitWelcomeString(String defValue) {
        // An empty stored string counts as unset, so the caller's defValue is returned for both ""
        // and a missing key.
        String visitWelcomeString = preferences.getString(VISIT_WELCOME_STRING, "");
        return TextUtils.isEmpty(visitWelcomeString) ? defValue : visitWelcomeString;
    }

    public boolean isAppointmentsHidden() {
        // Appointments count as hidden when the partner flag is set or when only ad hoc visits are
        // allowed. In "adhoc" mode this is true whatever the flag says.
        return preferences.getBoolean(PARTNER_SHEDULE_APPOINTMENTS, false) || allowAdHoc();
    }

    /**
     * shownState 0 means hidden and any other value means shown. The event is not posted in ad hoc
     * mode, where appointments stay hidden anyway. Example: flag false, mode "common", shownState
     * 0 gives old state false and new state true, so UpdateAppointmentsVisibilityEvent(true) is
     * posted.
     */
    private void setAppointmentsHidden(final int shownState) {
        final boolean isHidden = isAppointmentsHidden();
        preferences.edit().putBoolean(PARTNER_SHEDULE_APPOINTMENTS, shownState == 0).apply();
        if (!ALLOW_AD_HOC.equalsIgnoreCase(getAllowCreateVisit()) && (isHidden != (shownState == 0))) {
            Application.getEventBus().post(new UpdateAppointmentsVisibilityEvent(shownState == 0));
        }
    }

    public boolean isSurveyHidden() {
        return preferences.getBoolean(PARTNER_TAKE_SURVEY, false);
    }

    /**
     * Same convention: 0 hides the survey and anything else shows it. An event is posted only when
     * the stored state flips.
     */
    private void setSurveyHidden(final int shownState) {
        final boolean isHidden = isSurveyHidden();
        preferences.edit().putBoolean(PARTNER_TAKE_SURVEY, shownState == 0).apply();
        if (isHidden != (shownState == 0)) {
            Application.getEventBus().post(new UpdateSurveyVisibilityEvent(shownState == 0));
        }
    }

    /**
     * Case-insensitive test of the stored visit mode, used by isAppointmentsHidden.
     */
    private boolean allowAdHoc() {
        return ALLOW_AD_HOC.equalsIgnoreCase(getAllowCreateVisit());
    }

    private boolean allowSheduled() {
        return ALLOW_SHEDULED.equalsIgnoreCase(getAllowCreateVisit());
    }

        /**
         * Defaults to false, so location clarification is shown until a partner config hides it.
         */
        public boolean isLocationHidden() {
        return preferences.getBoolean(PARTNER_CLARIFY_LOCATION, false);
    }

    /**
     * 0 hides and any other value shows. An event is posted only on a flip, for example stored
     * false and shownState 0.
     */
    public void setLocationHidden(final int shownState) {
        final boolean isHidden = isLocationHidden();
        preferences.edit().putBoolean(PARTNER_CLARIFY_LOCATION, shownState == 0).apply();
        if (isHidden != (shownState == 0)) {
            Application.getEventBus().post(new UpdateLocationVisibilityEvent(shownState == 0));
        }
    }

    public boolean isPharmacyHidden() {
        return preferences.getBoolean(PARTNER_PHARMACY_SEARCH, false);
    }

    /**
     * Same 0-means-hidden rule as the other visibility setters, with a change-only pharmacy event.
     */
    private void setPharmacyHidden(final int shownState) {
        final boolean isHidden = isPharmacyHidden();
        preferences.edit().putBoolean(PARTNER_PHARMACY_SEARCH, shownState == 0).apply();
        if (isHidden != (shownState == 0)) {
            Application.getEventBus().post(new UpdatePharmacyVisibilityEvent(shownState == 0));
        }
    }

    public boolean isMedicalHistoryHidden() {
        return preferences.getBoolean(PARTNER_MEDICAL_HISTORY, false);
    }

    /**
     * Same 0-means-hidden rule, with a change-only medical history event.
     */
    private void setMedicalHistoryHidden(final int shownState) {
        final boolean isHidden = isMedicalHistoryHidden();
        preferences.edit().putBoolean(PARTNER_MEDICAL_HISTORY, shownState == 0).apply();
        if (isHidden != (shownState == 0)) {
            Application.getEventBus().post(new UpdateMedicalHistoryVisibilityEvent(shownState == 0));
        }
    }

    public void setVisitWelcomeString(String visitWelcomeString) {
        preferences.edit().putString(VISIT_WELCOME_STRING, visitWelcomeString).apply();
    }

    /**
     * Returns ALLOW_BOTH when no mode was ever stored.
     */
    public String getAllowCreateVisit() {
        return preferences.getString(ALLOW_CREATE_VISIT, ALLOW_BOTH);
    }

    /**
     * On a real change this posts two events. Create-visit is hidden when only scheduled visits
     * are allowed, and appointments follow isAppointmentsHidden() for the new mode. The comparison
     * ignores case. No event is sent when the stored value is empty; the default is ALLOW_BOTH, so
     * that happens only if "" was stored.
     */
    public void setAllowCreateVisit(final String allowCreateVisit) {
        final String currentAllowCreateVisit = getAllowCreateVisit();
        preferences.edit().putString(ALLOW_CREATE_VISIT, allowCreateVisit).apply();
        if (!TextUtils.isEmpty(currentAllowCreateVisit) && !currentAllowCreateVisit.equalsIgnoreCase(allowCreateVisit)) {
            Application.getEventBus().post(new UpdateCreateVisitVisibilityEvent(ALLOW_SHEDULED.equalsIgnoreCase(allowCreateVisit)));
            Application.getEventBus().post(new UpdateAppointmentsVisibilityEvent(isAppointmentsHidden()));
        }
    }

    public String getPrimusUrl() {
        return preferences.getString(PRIMUS_URL, "");
    }

    public void setPrimusUrl(final String primusUrl) {
        preferences.edit().putString(PRIMUS_URL, primusUrl).apply();
    }

    /**
     * Defaults to false, meaning demography is present until a config turns it off.
     */
    public boolean getNoDemography() {
        return preferences.getBoolean(NO_DEMOGRAPHY, false);
    }

    /**
     * The previous value is read before the write so the event fires only on a real change.
     */
    public void setNoDemography(final boolean noDemography) {
        final boolean currentNoDemography = getNoDemography();
        preferences.edit().putBoolean(NO_DEMOGRAPHY, noDemography).apply();
        if (currentNoDemography != noDemography) {
            Application.getEventBus().post(new UpdateNoDemographyEvent(noDemography));
        }
    }

    public boolean getNoAttachments() {
        return preferences.getBoolean(NO_ATTACHMENTS, false);
    }

    /**
     * An event fires only when the flag flips; writing the same value again is silent.
     */
    private void setNoAttachments(final boolean noAttachments) {
        final boolean currentNoAttachments = getNoAttachments();
        preferences.edit().putBoolean(NO_ATTACHMENTS, noAttachments).apply();
        if (currentNoAttachments != noAttachments) {
            Application.getEventBus().post(new UpdateAttachmentsEvent(noAttachments));
        }
    }

    public long getFileSizeLimit() {
        // Reads a long stored by setFileSizeLimit. A negative value falls back to 52,428,800,
        // while 0 is returned as is.
        long maxFileSize = preferences.getLong(PARTNER_FILE_SIZE_LIMIT, DEFAULT_FILE_SIZE_LIMIT);
        return maxFileSize < 0 ? DEFAULT_FILE_SIZE_LIMIT : maxFileSize;
    }

    private void setFileSizeLimit(final long fileSizeLimit){
        preferences.edit().putLong(PARTNER_FILE_SIZE_LIMIT, fileSizeLimit).apply();
    }

    public int getSessionMode() {
        // Defaults to SESSION_MODE_VIDEO (0); SESSION_MODE_AUDIO is 1.
        return preferences.getInt(SESSION_MODE, SESSION_MODE_VIDEO);
    }

    public void setSessionMode(final int mode) {
        preferences.edit().putInt(SESSION_MODE, mode).apply();
    }

    public int getPasswordLength() {
        return preferences.getInt(PARTNER_PASSWORD_LENGTH, DEFAULT_PASSWORD_LENGTH);
    }

    public void setPasswordLength(final int passwordLength) {
        // Zero or negative lengths are replaced by 8, so the stored length is always positive. For
        // example, -3 is stored as 8 and 12 as 12.
        int fixedPasswordLength = passwordLength <= 0 ? DEFAULT_PASSWORD_LENGTH : passwordLength;
        preferences.edit().putInt(PARTNER_PASSWORD_LENGTH, fixedPasswordLength).apply();
    }

    /**
     * The fallback resource depends on the flag: dark_blue when true, blue when false. A stored
     * string replaces it only if Color.parseColor accepts it, for example "#1E88E5" or
     * "#801E88E5". Parse failures are logged and the fallback is kept.
     */
    public int getPrimaryColor(final boolean isNotNeedBrandColor) {
        String primaryColorStr = preferences.getString(PARTNER_PRIMARY_COLOR, "");
        int primaryColor = isNotNeedBrandColor ?
                ContextCompat.getColor(Application.getContext(), R.color.dark_blue) :
                ContextCompat.getColor(Application.getContext(), R.color.blue);
        if (!TextUtils.isEmpty(primaryColorStr)) {
            try {
                primaryColor = Color.parseColor(primaryColorStr);
            } catch (IllegalArgumentException e) {
                Logger.e(e);
            }
        }
        // Masking with 0xFFFFFF drops the alpha byte, so the log always shows six hex digits.
        Logger.d("getPrimaryColor = " + String.format("#%06X", (0xFFFFFF & primaryColor)));
        return primaryColor;
    }

    public int getPrimaryColor() {
        return getPrimaryColor(false);
    }

    public int getAccentColor() {
        String accentColorStr = preferences.getString(PARTNER_ACCENT_COLOR, "");
        int accentColor = ContextCompat.getColor(Application.getContext(), R.color.green);
        if (!TextUtils.isEmpty(accentColorStr)) {
            try {
                accentColor = Color.parseColor(accentColorStr);
            } catch (IllegalArgumentException e) {
                Logger.e(e);
            }
        }
        Logger.d("accentColor = " + String.format("#%06X", (0xFFFFFF & accentColor)));
        return accentColor;
    }

    /**
     * Each color is rewritten when nothing is stored yet or when it differs from the input,
     * ignoring case. An empty or null input is replaced by a resource color formatted as
     * "#RRGGBB", so after any call both keys hold a non-empty string. For example, stored
     * "#00AA00" and input "#00aa00" is not a change, so neither a write nor an event happens. A
     * null input never equals the stored string, so it always rewrites and posts.
     */
    private void setAppColors(final String primaryColor, final String accentColor) {
        boolean isColorChanged = false;

        String primaryColorPrev = preferences.getString(PARTNER_PRIMARY_COLOR, "");
        if (TextUtils.isEmpty(primaryColorPrev) || !primaryColorPrev.equalsIgnoreCase(primaryColor)) {
            isColorChanged = true;
            String color = primaryColor;
            if (TextUtils.isEmpty(primaryColor)) {
                int primaryColorInt = ContextCompat.getColor(Application.getContext(), R.color.light_blue);
                // Formatting the masked int drops alpha. For example, 0xFF1E88E5 becomes
                // "#1E88E5", which getPrimaryColor can parse back.
                color = String.format("#%06X", (0xFFFFFF & primaryColorInt));
            }
            preferences.edit().putString(PARTNER_PRIMARY_COLOR, color).apply();
        }

        String accentColorPrev = preferences.getString(PARTNER_ACCENT_COLOR, "");
        if (TextUtils.isEmpty(accentColorPrev) || !accentColorPrev.equalsIgnoreCase(accentColor)) {
            isColorChanged = true;
            String color = accentColor;
            if (TextUtils.isEmpty(accentColor)) {
                int accentColorInt = ContextCompat.getColor(Application.getContext(), R.color.blue);
                color = String.format("#%06X", (0xFFFFFF & accentColorInt));
            }
            preferences.edit().putString(PARTNER_ACCENT_COLOR, color).apply();
        }

        // At most one UpdateAppColorEvent is posted per call, even when both colors change.
        if (isColorChanged) {
            Application.getEventBus().post(new UpdateAppColorEvent());
        }
    }

    /**
     * Reads, increments and writes back, so the first call after a reset returns 1, the next
     * returns 2, and so on.
     */
    public int incAndGetCallNotifCount() {
        int count = preferences.getInt(CALL_NOTIF_COUNT, 0);
        preferences.edit().putInt(CALL_NOTIF_COUNT, ++count).apply();
        return count;
    }

    /**
     * The counter is zeroed only when the session id differs from the stored one. The new id and
     * the zero are written in one edit, so they cannot drift apart. Calling again with the same id
     * leaves the count unchanged.
     */
    public void resetCallNotifCount(final String sessionId) {
        String oldSessionId = preferences.getString(SESSION_ID, null);
        Logger.d("resetCallNotifCount\nnew=%s\nold=%s", sessionId, oldSessionId);
        if (!StringUtils.nullSafe(oldSessionId).equals(sessionId)) {
            Logger.d("resetCallNotifCount\nsessionId=%s", sessionId);
            preferences.edit()
                           .putString(SESSION_ID, sessionId)
                           .putInt(CALL_NOTIF_COUNT, 0)
                           .apply();
        }
    }

    public String getPhonePlaceHolder() {
        return preferences.getString(PHONE_PLACE_HOLDER, "");
    }

    public void setPhonePlaceHolder(final String phonePlaceHolder) {
        preferences.edit().putString(PHONE_PLACE_HOLDER, phonePlaceHolder).apply();
    }

    public boolean getAllowUserRegistration() {
        // Defaults to true, so registration is allowed until a config says otherwise.
        return preferences.getBoolean(ALLOW_USER_REGISTRATION, true);
    }

    public void setAllowUserRegistration(final boolean allowUserRegistration) {
        preferences.edit().putBoolean(ALLOW_USER_REGISTRATION, allowUserRegistration).apply();
    }

    /**
     * Maps a partner config onto the individual setters; each setter posts its own event when its
     * value changes, so one call can post several events. A null config restores every default:
     * all features shown, both visit modes, password length 8, 52,428,800-byte limit, resource
     * colors and no partner languages (English locale). Call order matters because
     * setAppointmentsHidden reads the visit mode stored at that moment.
     */
    public void savePartnerConfig(final PartnerConfig partnerConfig) {
        if (partnerConfig == null) {
            setPhonePlaceHolder("");
            setPhoneRegExp("");
            setPhoneError("");
            setVisitWelcomeString("");
            setAllowUserRegistration(true);
            // Passing 1 means shown, because only 0 hides.
            setAppointmentsHidden(1);
            setLocationHidden(1);
            setPharmacyHidden(1);
            setMedicalHistoryHidden(1);
            setSurveyHidden(1);
            setPasswordLength(DEFAULT_PASSWORD_LENGTH);
            // In this branch the mode is reset after setAppointmentsHidden, so that setter still
            // sees the old mode when deciding on its event.
            setAllowCreateVisit(ALLOW_BOTH);
            setNoDemography(false);
            setNoAttachments(false);
            setFileSizeLimit(DEFAULT_FILE_SIZE_LIMIT);
            // Null colors make setAppColors store the light_blue and blue resource fallbacks.
            setAppColors(null, null);
            setPartnerLanguages(null);
        } else {
            setVisitWelcomeString(StringUtils.nullSafe(partnerConfig.getWelcomeString()));

            setAllowUserRegistration(partnerConfig.getAllowUserRegistration());

            // Stored before the dark features are applied, so setAppointmentsHidden checks the new
            // mode when it decides whether to post.
            setAllowCreateVisit(partnerConfig.getAllowUnscheduledVisits());

            // This may also change the app locale, as described at setPartnerLanguages.
            setPartnerLanguages(partnerConfig.getSupportedLanguages());

            setPasswordLength(partnerConfig.getPasswordLength());

            // Without dark features, appointments, location and survey are all shown.
            DarkFeatures darkFeatures = partnerConfig.getDarkFeatures();
            if (darkFeatures != null) {
                setAppointmentsHidden(darkFeatures.getSheduledAppointments());
                setLocationHidden(darkFeatures.getClarifyLocationForVisit());
                setSurveyHidden(darkFeatures.getSatisfactionSurveyEnabled());
            } else {
                setAppointmentsHidden(1);
                setLocationHidden(1);
                setSurveyHidden(1);
            }

            PartnerColors partnerColors = partnerConfig.getPartnerColors();
            if (partnerColors != null) {
                setAppColors(partnerColors.getCustomizationPrimaryColor(), partnerColors.getCustomizationAccentColor());
            } else {
                setAppColors(null, null);
            }

            setPharmacyHidden(partnerConfig.getShowPharmacySearchStep());
            setMedicalHistoryHidden(partnerConfig.getMedicalHistoryFormEnabled());

            // A demographics value of 0 turns demography off; any other value keeps it on.
            setNoDemography(partnerConfig.getDemographicsEditableForPatients() == 0);
            setNoAttachments(partnerConfig.isNoAttachments());
            // Each phone setting falls back to "" when its ConfigValue is missing, so values from
            // an earlier partner are cleared.
            ConfigValue phonePlaceholder = partnerConfig.getPhonePlaceholder();
            if (phonePlaceholder != null) {
                setPhonePlaceHolder(StringUtils.nullSafe(phonePlaceholder.getValue()));
            } else {
                setPhonePlaceHolder("");
            }
            ConfigValue configValue = partnerConfig.getPhoneRegExp();
            if (configValue != null) {
                setPhoneRegExp(StringUtils.nullSafe(configValue.getValue()));
            } else {
                setPhoneRegExp("");
            }
            configValue = partnerConfig.getPhoneError();
            if (configValue != null) {
                setPhoneError(StringUtils.nullSafe(configValue.getValue()));
            } else {
                setPhoneError("");
            }
            // Stored as is; a negative limit is read back as the default by getFileSizeLimit.
            setFileSizeLimit(partnerConfig.getFileSizeLimit());
        }
    }

    public String getSavedFragment() {
        return preferences.getString(SAVE_FRAG_NAME, "");
    }

    public void setSavedFragment(final String fragName) {
        // The current saved name moves into the previous slot before it is overwritten. For
        // example, saved "A" followed by setSavedFragment("B") leaves previous "A" and saved "B".
        // A null name is stored as "".
        setPrevFragment(getSavedFragment());
        String frag = fragName == null ? "" : fragName;
        preferences.edit().putString(SAVE_FRAG_NAME, frag).apply();
    }

    public String getPrevFragment() {
        return preferences.getString(PREV_FRAG_NAME, "");
    }

    public void setPrevFragment(final String fragName) {
        // Null is stored as "" so getPrevFragment never returns null.
        String frag = fragName == null ? "" : fragName;
        preferences.edit().putString(PREV_FRAG_NAME, frag).apply();
    }

    /**
     * Runs only when no partners JSON is stored, which is the case on a fresh store. It loads the
     * partner list from the file through JsonUtils, stores it and its current id, and then, if
     * that id is non-empty, saves the current partner again.
     */
    public void checkPrevInstallation() {
        String partnersJson = getPartners();
        Logger.d("KIRA checkPrevInstallation partnersJson=%s", partnersJson);
        if (partnersJson == null) {
            Partners partners = JsonUtils.partnersFromFile();
            partnersJson = partners.toJSONString();
            Logger.d("partners=%s\n%s", partners, partners.toJSONString());
            setPartners(partnersJson);
            // setPartnerId uses commit(), which writes to disk synchronously before returning; the
            // next line reads the id back.
            setPartnerId(partners.getCurrentId());
            if (!TextUtils.isEmpty(getPartnerId())) {
                saveCurrentPartner();
            }
        }
    }

    /**
     * Adds the stored partner id to the list and marks it as current. The list is written to the
     * file only when storage permission is granted, but the store is always updated, whatever the
     * file write returned.
     */
    public void saveCurrentPartner() {
        final String partnerId = getPartnerId();
        Logger.d("KIRA saveCurrentPartner partnerId=%s", partnerId);
        Partners partners = new Partners(getPartners());
        partners.addPartnerId(partnerId);
        partners.setCurrentId(partnerId);
        Logger.d("KIRA partners=%s", partners.toJSONString());
        boolean isWrittenToFile = false;
        if (Permissions.isStoragePermissionGranted(context)) {
            isWrittenToFile = JsonUtils.partnersToFile(partners);
        }
        Logger.d("KIRA saveCurrentPartner isWrittenToFile=%s", isWrittenToFile);
        preferences.edit().putString(PARTNERS, partners.toJSONString()).apply();
    }

    public boolean getResetPassword() {
        return preferences.getBoolean(RESET_PASSWORD, false);
    }

    public void setResetPassword(final boolean set) {
        preferences.edit().putBoolean(RESET_PASSWORD, set).apply();
    }

    public boolean getUpdateShowAgain() {
        // The key is a fixed string literal, not a constant. Reading or writing under any other
        // literal would start again from the default true.
        return preferences.getBoolean("10.18.1245-dev", true);
    }

    public void setUpdateShowAgain(final boolean set) { preferences.edit().putBoolean("10.18.1245-dev", set).apply(); }

    /**
     * Sets the flag to true; nothing in this class sets it back to false.
     */
    public void updateProfile() {
        preferences.edit().putBoolean(UPDATE_MINOR, true).apply();
    }

    public boolean getUpdateProfile() {
        return preferences.getBoolean(UPDATE_MINOR, false);
    }
}
