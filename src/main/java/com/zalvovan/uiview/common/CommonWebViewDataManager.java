/*
 * Keeps a per-URL date string and a version string in one private SharedPreferences file, opened
 * lazily and shared by all static methods. Every public method that reads or writes creates the
 * preferences first. Each save first removes stored entries whose value is not today's date, so
 * only entries saved on the current day remain. The version key is never pruned, and it reads as
 * 1.0.0 when unset.
 */
package com.zalvovan.uiview.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CommonWebViewDataManager {
    final static String TAG = CommonWebViewDataManager.class.getSimpleName();

    public static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";
    public static final String KEY_VERSION = "ZalvovanS.CommonWebViewVersion";
    private static SharedPreferences preferences;

    /**
     * Opened at most once per process and reused afterwards. Other methods depend on this call
     * having run first.
     */
    static void createPreference (Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    /**
     * Returns an empty string for an empty URL or for one that has never been saved.
     */
    public static String loadTransactions(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        createPreference(context);
        return preferences.getString(url, "");
    }

    /**
     * Removes each string entry whose value differs from today's date in yyyyMMdd form, using the
     * default locale, and skips the version key. Each removal is committed at once.
     */
    private static void removeNotUse() {
        Map<String,?> keysNval = preferences.getAll();
        Iterator<String> keys = keysNval.keySet().iterator();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String currentDate = sdf.format(new Date());

        while(keys.hasNext()){

            String key = keys.next();
            if (KEY_VERSION.equals(key)) {
                continue;
            }
            Object data = keysNval.get(key);
            if (data != null && data instanceof String && ((String)data).equals(currentDate) == false) {
                System.out.println("Delete not use data");

                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(key);
                editor.commit();
            }
        }
    }

    /**
     * Prunes before writing, so the new entry survives that pruning whatever its date. A missing
     * url or date is stored as an empty string.
     */
    public static void saveTransaction(Context context, JSONObject args) {
        if (context == null) {
            return;
        }

        if (args == null || args.length() <= 0) {
            return;
        }

        createPreference(context);

        removeNotUse();

        String date = args.optString("date");
        String url = args.optString("url");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(url, date);
        editor.commit();
    }

    /**
     * An empty version removes the key, so getVersion falls back to 1.0.0.
     */
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }
}
