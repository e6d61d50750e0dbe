/*
 * Provides static helpers that open a SharedPreferences file and read, write or blank one string
 * value in it. The Context overloads open the file through create and then do the same as the
 * SharedPreferences overloads. Each helper returns false or null when no preferences object is
 * available. Writes use apply, so they take effect in memory at once and reach disk
 * asynchronously.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import android.preference.PreferenceManager;

public class PreferencesManager
{
    /**
     * Clearing stores an empty string instead of removing the key, so a later read returns ""
     * either way.
     */
    public static boolean clear(Context context, String name, String group)
    {
        SharedPreferences preferences = create(context, name);
        if (preferences != null)
        {
            preferences.edit().putString(group, "").apply();
            return true;
        }
        return false;
    }

    /**
     * Returns null only when no preferences could be opened; a missing key gives "".
     */
    public static String read(Context context, String name, String group)
    {
        SharedPreferences preferences = create(context, name);
        String result = null;

        if (preferences != null) {
            result = preferences.getString(group, "");
        }
        return result;
    }

    public static boolean update(Context context, String name, String group, String userId)
    {
        SharedPreferences preferences = create(context, name);
        if (preferences != null)
        {
            preferences.edit().putString(group, userId).apply();
            return true;
        }
        return false;
    }

    /**
     * Same as the Context overload, but works on an already opened preferences object; a null
     * object returns false.
     */
    public static boolean clear(SharedPreferences preferences, String group)
    {
        if (preferences != null)
        {
            preferences.edit().putString(group, "").apply();
            return true;
        }
        return false;
    }

    public static String read(SharedPreferences preferences, String group)
    {
        String result = null;

        if (preferences != null) {
            result = preferences.getString(group, "");
        }

        return result;
    }

    public static boolean update(SharedPreferences preferences, String group, String userId)
    {
        if (preferences != null)
        {
            preferences.edit().putString(group, userId).apply();
            return true;
        }
        return false;
    }

    /**
     * Opens the named file with mode 0, Android's private mode. A null context returns null, so
     * every Context-based helper above reports failure in that case.
     */
    public static SharedPreferences create(Context context, String name)
    {
        if (context == null) {
            return null;
        }
        if (!TextUtils.isEmpty(name)) {
            return context.getSharedPreferences(name, 0);
        }
        // No name given: fall back to the default preferences
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
