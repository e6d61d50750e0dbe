/*
 * Stores a single version string in a private SharedPreferences file that is opened lazily and
 * cached in a static field shared by all calls. Reads default to "1.0.0" when nothing is stored,
 * and a null context makes both accessors return without touching storage.
 */
package com.zalvovan.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class FacebookDataManager {
    private static SharedPreferences preferences;

    public static final String SETTING_FILENAME = "ZalvovanS.Facebook";
    public static final String KEY_VERSION = "ZalvovanS.FacebookVersion";

    public static void createPreference(Context context) {
        if (preferences == null) {
            // Mode 0 is Context.MODE_PRIVATE. Only the first call's context opens the file, and
            // later contexts are ignored.
            preferences = context.getSharedPreferences(SETTING_FILENAME, 0);
        }
    }

    public static String getVersion(Context context) {
        if (context == null) return null;

        FacebookDataManager.createPreference(context);

        String value = preferences.getString(KEY_VERSION, "1.0.0");
        return value;
    }

    public static void setVersion(Context context, String value) {
        if (context == null) return;

        FacebookDataManager.createPreference(context);

        SharedPreferences.Editor edit = preferences.edit();
        // A null or empty value removes the key, so the next getVersion falls back to "1.0.0".
        if (TextUtils.isEmpty(value)) {
            edit.remove(KEY_VERSION);
        } else {
            edit.putString(KEY_VERSION, value);
        }

        // commit writes synchronously on the calling thread.
        edit.commit();
    }
}
