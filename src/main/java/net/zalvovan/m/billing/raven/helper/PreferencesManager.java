/*
 * Stores and reads string values in Android SharedPreferences through static helpers that read,
 * write and blank a key. Each helper has two overloads: one takes a Context and file name and
 * resolves them through create, the other takes an already obtained SharedPreferences. create
 * keeps named preference files in a static map keyed by name, and uses the app's default
 * preferences when the name is null or empty. Writes go through commit, so they block until the
 * change is persisted.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PreferencesManager {

    /**
     * Lives for the whole process and is shared by every caller; only named files are cached, so
     * default preferences are looked up again on each call.
     */
    private static Map<String, SharedPreferences> preferencesCache = new HashMap<String, SharedPreferences>();

    /**
     * Blanks the key by storing an empty string rather than removing it, so a later read returns
     * "", the same as for a key that was never set.
     */
    public static boolean clear(Context context, String name, String key) {
        SharedPreferences pref = create(context, name);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, "");
            editor.commit();
            return true;
        }
        return false;
    }

    public static boolean clear(SharedPreferences sp, String key) {
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, "");
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Returns null only when context is null; otherwise a cached or newly opened file, or the
     * default preferences for an empty name.
     */
    public static SharedPreferences create(Context context, String name) {
        if(context == null) {
            return null;
        }

        SharedPreferences pref = null;

        if (!TextUtils.isEmpty(name)) {
            // The first call for a name opens the file in private mode, and later calls return
            // that same instance from the map.
            if (!preferencesCache.containsKey(name)) {
                pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                preferencesCache.put(name, pref);
            } else {
                pref = preferencesCache.get(name);
            }
        } else {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return pref;
    }

    /**
     * A missing key yields ""; null comes back only when no preferences could be obtained, which
     * lets callers tell the two cases apart.
     */
    public static String read(Context context, String name, String key) {
        SharedPreferences pref = create(context, name);
        if(pref != null) {
            return pref.getString(key, "");
        }
        return null;
    }

    public static String read(SharedPreferences sp, String key) {
        if(sp != null) {
            return sp.getString(key, "");
        }
        return null;
    }

    /**
     * The returned boolean only reports whether preferences were available, and the result of
     * commit is not checked.
     */
    public static boolean update(Context context, String name, String key, final String value) {
        SharedPreferences pref = create(context, name);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.commit();
            return true;
        }
        return false;
    }

    public static boolean update(SharedPreferences sp, String key, final String value) {
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
            return true;
        }
        return false;
    }

}
