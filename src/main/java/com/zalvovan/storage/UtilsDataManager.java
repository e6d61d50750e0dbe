/*
 * Stores advertising-related identifiers and flags in a private preferences file through two
 * private put overloads and two private readers. String setters go through put, which removes the
 * key for null or empty values. getString returns "" both for a missing key and for a null
 * context, so the public string getters never return null. Flags go through put(boolean) and
 * getBoolean, which falls back to the caller's default when the key is absent. The per-tracking-ID
 * flag appends "_" and the tracking ID to its key, e.g. "t1" gives
 * "ZalvovanS.AdvertisingIdEnabled_t1".
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UtilsDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Utils";
    public static final String KEY_ADVERTISING_ID_ENABLED = "ZalvovanS.AdvertisingIdEnabled";
    public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingId";
    public static final String KEY_APP_SET_ID = "ZalvovanS.AppSetId";
    public static final String KEY_OAID = "ZalvovanS.OAID";
    public static final String KEY_IS_LIMIT_ADTRAKING_ENABLED = "ZalvovanS.isLimitAdTrackingEnabled";

    /**
     * Cached on the first createPreference call; later contexts are not used to reopen it.
     */
    private static SharedPreferences preferences = null;

    private static void put(Context context, String key, String value) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }

        // apply queues the disk write and returns at once, while readers of the same preferences
        // see the new value immediately.
        editor.apply();
    }

    private static void put(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);

        editor.apply();
    }

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(
                SETTING_FILENAME,
                Context.MODE_PRIVATE
            );
        }
    }

    public static String getAdvertisingId(Context context) {
        return getString(context, KEY_ADVERTISING_ID);
    }

    public static boolean getAdvertisingIdEnabled(
        Context context,
        String trackingId,
        boolean defaultValue
    ) {
        return getBoolean(context, KEY_ADVERTISING_ID_ENABLED + "_" + trackingId, defaultValue);
    }

    public static String getAppSetId(Context context) {
        return getString(context, KEY_APP_SET_ID);
    }

    /**
     * A null context or an absent key returns defaultValue; getAdvertisingIdEnabled unboxes the
     * result.
     */
    private static Boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        createPreference(context);

        if (!preferences.contains(key)) {
            return defaultValue;
        }

        return preferences.getBoolean(key, defaultValue);
    }

    public static boolean getIsLimitAdTrackingEnabled(Context context) {
        if (context == null) {
            return false;
        }

        createPreference(context);

        // A missing entry reads as false.
        return preferences.getBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, false);
    }

    public static String getOaid(Context context) {
        return getString(context, KEY_OAID);
    }

    private static String getString(Context context, String key) {
        if (context == null) {
            return "";
        }

        createPreference(context);

        // A key that put removed because its value was empty reads back as "", the same as a key
        // that was never set.
        if (!preferences.contains(key)) {
            return "";
        }

        return preferences.getString(key, "");
    }

    public static void setAdvertisingId(Context context, String advertisingId) {
        put(context, KEY_ADVERTISING_ID, advertisingId);
    }

    public static void setAdvertisingIdEnabled(
        Context context,
        String trackingId,
        boolean enabled
    ) {
        put(context, KEY_ADVERTISING_ID_ENABLED + "_" + trackingId, enabled);
    }

    public static void setAppSetId(Context context, String appSetId) {
        put(context, KEY_APP_SET_ID, appSetId);
    }

    public static void setIsLimitAdTrackingEnabled(Context context, boolean isEnabled) {
        if (context == null) return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, isEnabled);
        // Unlike the put helpers, this write uses commit, which blocks until the value is stored.
        editor.commit();
    }

    public static void setOaid(Context context, String oaid) {
        put(context, KEY_OAID, oaid);
    }
}
