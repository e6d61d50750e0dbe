/*
 * Keeps persistent counters of game and platform log sends, plus a stored version string, in one
 * private SharedPreferences file. The preferences handle is created lazily by whichever method
 * runs first and is cached in a static field that every method shares. Counter increments, reads
 * and the read-then-reset all hold one shared lock, so concurrent callers cannot lose an increment
 * between the read and the write. The version getter and setter do not take that lock. Every
 * method does nothing, returns an empty map, or returns null when the context is null.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LogDataManager {
    public static final String KEY_VERSION = "ZalvovanS.LogVersion";
    public static final String KEY_GAMELOG_COUNT = "ZalvovanS.GameLogCount";
    public static final String KEY_PLATFORMLOG_COUNT = "ZalvovanS.PlatformLogCount";
    public static final String SETTING_FILENAME = "ZalvovanS.Log";
    /**
     * Cached handle shared by all methods; each method calls createPreference before touching it,
     * because it stays null until the first call with a non-null context.
     */
    private static SharedPreferences preferences;
    /**
     * Guards the read-modify-write of the counters; package-visible so other classes in this
     * package can hold the same lock.
     */
    static final Object lock = new Object();

    public static void addGameLogCount(Context context) {
        if (context == null)
            return;

        synchronized (lock) {
            createPreference(context);
            // A missing key reads as 0, so the first call stores 1; a stored 4 becomes 5. commit
            // writes synchronously before the lock is released.
            int count = preferences.getInt(KEY_GAMELOG_COUNT, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_GAMELOG_COUNT, count + 1);
            editor.commit();
        }
    }

    public static void addPlatformLogCount(Context context) {
        if (context == null)
            return;

        synchronized (lock) {
            createPreference(context);
            int count = preferences.getInt(KEY_PLATFORMLOG_COUNT, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_PLATFORMLOG_COUNT, count + 1);
            editor.commit();
        }
    }

    /**
     * Reads both counts and removes both keys inside one locked section, so no increment can land
     * between the read and the removal; afterwards, reads return 0 until the next increment.
     */
    public static Map<String, Integer> clearLogCount(Context context){
        Map<String, Integer> map = new HashMap<String, Integer>();

        if (context == null)
            return map;

        synchronized (lock) {
            createPreference(context);
            int gameLogCount = preferences.getInt(KEY_GAMELOG_COUNT, 0);
            int platformLogCount = preferences.getInt(KEY_PLATFORMLOG_COUNT, 0);

            map.put("gameLogCount", gameLogCount);
            map.put("platformLogCount", platformLogCount);

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(KEY_GAMELOG_COUNT);
            editor.remove(KEY_PLATFORMLOG_COUNT);
            editor.commit();
        }

        return map;
    }

    /**
     * Only the first non-null context ever reaches getSharedPreferences; once the handle exists,
     * later contexts are ignored.
     */
    static void createPreference(Context context) {
        if (preferences == null)
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public static Map<String, Integer> getLogCount(Context context){
        Map<String, Integer> map = new HashMap<String, Integer>();

        if (context == null)
            return map;

        synchronized (lock) {
            createPreference(context);
            int gameLogCount = preferences.getInt(KEY_GAMELOG_COUNT, 0);
            int platformLogCount = preferences.getInt(KEY_PLATFORMLOG_COUNT, 0);

            map.put("gameLogCount", gameLogCount);
            map.put("platformLogCount", platformLogCount);
        }

        return map;
    }

    public static String getVersion(Context context) {
        if (context == null)
            return null;

        createPreference(context);
        // Returns "1.0.0" when no version was ever stored or the key was removed by setVersion.
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static void setVersion(Context context, String version) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // A null or empty version removes the key, so getVersion falls back to "1.0.0" instead of
        // returning an empty string.
        if(TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

}
