/*
 * Holds three app-wide strings (language, default language and a custom configuration) under fixed
 * keys in a private preferences file, and moves each from an older file on its first read. Each
 * getter reads the current file. On null it calls its getV3 counterpart, which reads the older
 * file and deletes the entry it found, and then stores the result through the matching setter. The
 * setters remove the key for null or empty values, so an empty string is never kept in the current
 * file and a missing key always means "look in the older file".
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ConfigurationDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Configuration";
    public static final String KEY_LANGUAGE = "ZalvovanS.Language";
    public static final String KEY_DEFAULT_LANGUAGE = "ZalvovanS.DefaultLanguage";
    public static final String KEY_CUSTOM_CONFIGURATION = "ZalvovanS.Custom.Configuration";

    /**
     * Cached on first use by createPreference; once set, the context passed to later calls is not
     * used to reopen it.
     */
    private static SharedPreferences preferences = null;
    private static SharedPreferences v3Preferences = null;
    /**
     * Same file name as SessionDataManager.SETTING_FILENAME and
     * ChannelDataManager.V3_SETTING_FILENAME, so the older values sit beside session data and are
     * deleted from there one key at a time.
     */
    public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME,
                    Context.MODE_PRIVATE);
        }
    }

    static void createV3Preference(Context context) {
        if (v3Preferences == null) {
            v3Preferences = context.getSharedPreferences(V3_SETTING_FILENAME,
                    Context.MODE_PRIVATE);
        }
    }

    public static String getCustomConfiguration(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        String customConfiguration = preferences.getString(
                KEY_CUSTOM_CONFIGURATION,
                null
        );

        // Worked example: if the older file holds "abc", the first call returns "abc", removes it
        // there and writes it here, and the second call finds it here. If it holds "", that "" is
        // returned once, the setter removes the key, and later calls return null.
        if (customConfiguration == null) {
            customConfiguration = ConfigurationDataManager.getV3CustomConfiguration(context);
            setCustomConfiguration(context, customConfiguration);
        }

        return customConfiguration;
    }

    public static String getDefaultLanguage(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        String defaultLanguage = preferences.getString(
                KEY_DEFAULT_LANGUAGE,
                null
        );

        // Same read-then-migrate path as getCustomConfiguration, with KEY_DEFAULT_LANGUAGE used in
        // both files.
        if (defaultLanguage == null) {
            defaultLanguage = ConfigurationDataManager.getV3DefaultLanguage(context);
            setDefaultLanguage(context, defaultLanguage);
        }

        return defaultLanguage;
    }

    public static String getLanguage(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        String language = preferences.getString(
                KEY_LANGUAGE,
                null
        );

        // Same read-then-migrate path, keyed by KEY_LANGUAGE in both files.
        if (language == null) {
            language = ConfigurationDataManager.getV3Language(context);
            setLanguage(context, language);
        }

        return language;
    }

    public static String getV3CustomConfiguration(Context context) {
        if (context == null) {
            return null;
        }

        createV3Preference(context);

        String customConfiguration = v3Preferences.getString(
                KEY_CUSTOM_CONFIGURATION,
                null
        );

        if (customConfiguration != null) {
            // Removed only when present, so a miss costs no write; commit blocks until the removal
            // is stored.
            v3Preferences.edit().remove(KEY_CUSTOM_CONFIGURATION).commit();
        }

        return customConfiguration;
    }

    public static String getV3DefaultLanguage(Context context) {
        if (context == null) {
            return null;
        }

        createV3Preference(context);

        String defaultLanguage = v3Preferences.getString(
                KEY_DEFAULT_LANGUAGE,
                null
        );

        if (defaultLanguage != null) {
            v3Preferences.edit().remove(KEY_DEFAULT_LANGUAGE).commit();
        }

        return defaultLanguage;
    }

    public static String getV3Language(Context context) {
        if (context == null) {
            return null;
        }

        createV3Preference(context);

        String language = v3Preferences.getString(
                KEY_LANGUAGE,
                null
        );

        if (language != null) {
            v3Preferences.edit().remove(KEY_LANGUAGE).commit();
        }

        return language;
    }

    public static void setCustomConfiguration(Context context, String customConfiguration) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // Null and "" both remove the key, which lets getCustomConfiguration treat a missing value
        // as not yet migrated.
        if (TextUtils.isEmpty(customConfiguration)) {
            editor.remove(KEY_CUSTOM_CONFIGURATION);
        } else {
            editor.putString(KEY_CUSTOM_CONFIGURATION, customConfiguration);
        }
        editor.commit();
    }

    public static void setDefaultLanguage(Context context, String defaultLanguage) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(defaultLanguage)) {
            editor.remove(KEY_DEFAULT_LANGUAGE);
        } else {
            editor.putString(KEY_DEFAULT_LANGUAGE, defaultLanguage);
        }
        editor.commit();
    }

    public static void setLanguage(Context context, String language) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(language)) {
            editor.remove(KEY_LANGUAGE);
        } else {
            editor.putString(KEY_LANGUAGE, language);
        }
        editor.commit();
    }
}
