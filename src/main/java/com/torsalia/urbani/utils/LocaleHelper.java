/*
 * Picks the UI language and applies it to a Context. The system's first locale is used only when
 * it is enabled in the partner language list from Preferences, or when that list is null or empty;
 * otherwise English is used. When the pick differs from the JVM default locale, it is saved to
 * Preferences, applied, and a ChangeLanguageEvent is posted on the application event bus. Callers
 * should use the returned Context, because the new locale is carried by a context made with
 * createConfigurationContext.
 */
package com.torsalia.urbani.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.bus.ChangeLanguageEvent;
import com.torsalia.urbani.model.json.LanguageEntry;

import java.util.List;
import java.util.Locale;

public class LocaleHelper {

    public static Context onAttach(Context context) {
        return setLocale(context, getPersistedData(context));
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, defaultLanguage);
    }

    private static String getLanguage(Context context) {
        return getPersistedData(context);
    }

        private static String getCurrentLanguage() {
            return Locale.getDefault().getLanguage();
    }

    public static Context setLocale(Context context, String currentLocale) {
        // The result starts as English. For example, system "de" with "de" enabled in the partner
        // list gives "de", "de" present but disabled gives "en", and an empty list gives "de".
        String language = Locale.ENGLISH.getLanguage();
        String systemLanguage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Resources.getSystem() reports the device configuration rather than this app's
            // overridden one. The first LocaleList entry is the user's top preferred language.
            LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
            if (!localeList.isEmpty()) {
                systemLanguage = localeList.get(0).getLanguage();
            }
            else {
                systemLanguage = language;
            }
        }
        else {
            systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        if (!TextUtils.isEmpty(systemLanguage)) {
            final String currentLanguage = getCurrentLanguage();
            if (!language.equalsIgnoreCase(systemLanguage)) {
                List<LanguageEntry> supportedLanguages = getSupportedLanguages(context);

                if (supportedLanguages != null && !supportedLanguages.isEmpty()) {
                    for (LanguageEntry item : supportedLanguages) {
                        if (systemLanguage.equalsIgnoreCase(item.getCode()) && item.getEnabled()) {
                            language = systemLanguage;
                        }
                    }

                }
                else {
                    language = systemLanguage;
                }
            }
            // The comparison is against Locale.getDefault(), which updateResources itself changes.
            // After a switch, later calls with the same system setting take the else branch and
            // only reapply the locale, without saving it or posting an event.
            if (!language.equalsIgnoreCase(currentLanguage)) {
                // сохраняем
                persist(context, language);
                // обновляем
                context = updateResources(context, language);
                Application.getEventBus().post(new ChangeLanguageEvent());
            }
            else {
                context = updateResources(context, currentLanguage);
            }

        }
        return context;
    }

    private static String getPersistedData(Context context) {
        return new Preferences(context).getAppLocale();
    }

    private static List<LanguageEntry> getSupportedLanguages(Context context) {
        return new Preferences(context).getPartnerLanguages();
    }

    private static void persist(Context context, String language) {
        new Preferences(context).setAppLocale(language);
    }

    /**
     * Sets the JVM default locale, changes the context's configuration in place, and also pushes
     * it through the deprecated updateConfiguration so that existing Resources switch as well. It
     * then returns a new context built from that configuration.
     */
    private static Context updateResources(Context context, String language) {
        // Only a language code is passed in, so the locale has no region; "pt" becomes plain
        // Portuguese with no country part.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        updateResourcesLegacy(context, language);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
