/*
 * Keeps session and device facts as strings in one private preferences file: device key, player
 * ID, region, world, country codes, client IP, tracking ID, core version and city. It also stores
 * version-keyed constant tables and computes their checksum. Getters return null for a null
 * context, and setters return without writing. Setters differ on empty input: some ignore it and
 * some remove the key. Two of them never replace a stored value with "A1" in any letter case.
 * Constants are saved as a JSON string under a key built from three version parts; loadConstants
 * parses that string into a map and loadChecksum hashes it. Terms-of-service flags live in the
 * app's default preferences instead.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDataManager {
    static final String TAG = "SessionDataManager";


    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    private static final String TERMS_OF_SERVICE = "TERMS_OF_SERVICE";

    public static final String KEY_DEVICEKEY = "ZalvovanS.DeviceKey";
    public static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
    public static final String KEY_REGION = "ZalvovanS.Region";
    public static final String KEY_WORLD = "ZalvovanS.World";
    public static final String KEY_COUNTRYCODE = "ZalvovanS.CountryCode";
    public static final String KEY_JOINED_COUNTRYCODE = "ZalvovanS.JoinedCountryCode";
    public static final String KEY_CLIENT_IP = "ZalvovanS.ClientIP";
    public static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
    public static final String KEY_CORE_VERSION = "ZalvovanS.CoreVersion";
    public static final String KEY_CITY = "ZalvovanS.City";

    /**
     * Cached by createPreference on first use and shared by every method here except the two
     * terms-of-service methods.
     */
    private static SharedPreferences preferences = null;

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME,
                    Context.MODE_PRIVATE);
        }
    }

    /**
     * Any non-empty stored value counts as agreed; setAgreeTermsOfService writes "TRUE" under the
     * same key, and nothing here clears it. The key is TERMS_OF_SERVICE with agreeType appended,
     * e.g. "A" gives "TERMS_OF_SERVICEA". Unlike the other getters, the context is not checked for
     * null.
     */
    public static boolean getAgreeTermsOfService(Context context, String agreeType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = TERMS_OF_SERVICE + agreeType;
        String preValue = prefs.getString(key, null);
        return !TextUtils.isEmpty(preValue);
    }

    public static String getCity(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_CITY, null);
    }

    public static String getClientIP(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_CLIENT_IP, null);
    }

    public static String getCoreVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        // A missing entry yields the default "4.0.0" rather than null; setCoreVersion with null or
        // "" removes the entry so this default returns.
        return preferences.getString(KEY_CORE_VERSION, "4.0.0");
    }

    public static String getCountryCode(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_COUNTRYCODE, null);
    }

    public static String getDeviceKey(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_DEVICEKEY, null);
    }

    public static String getJoinedCountryCode(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_JOINED_COUNTRYCODE, null);
    }

    public static String getPlayerID(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        // The contains check means a missing key returns null, the same result getString's default
        // would give.
        if (preferences.contains(KEY_PLAYER_ID)) {
            return preferences.getString(KEY_PLAYER_ID, null);
        }

        return null;
    }

    public static String getRegion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_REGION, null);
    }

    public static String getTrackingID(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_TRACKING_ID, null);
    }

    public static String getWorld(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_WORLD, null);
    }

    /**
     * The checksum covers the raw stored string; with nothing saved that string is "" and a
     * checksum is still produced.
     */
    public static String loadChecksum(Context context, String ver1, String ver2, String ver3) {
        String jsonStr = loadConstantsJSONString(context, ver1, ver2, ver3);

        return makeChecksum(jsonStr);
    }

    /**
     * Returns an empty map, not null, when nothing is stored; if parsing fails part-way, the
     * entries read before the failure are kept.
     */
    public static Map<String, String> loadConstants(Context context, String ver1, String ver2, String ver3) {
        createPreference(context);

        Map<String, String> retDic = new HashMap<String, String>();

        String jsonStr = loadConstantsJSONString(context, ver1, ver2, ver3);
        if (TextUtils.isEmpty(jsonStr)) {
            return retDic;
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                // Entries with a missing or empty "key" are skipped, and a missing "value" becomes
                // "". A repeated key keeps the last value:
                // [{"key":"a","value":"1"},{"value":"2"},{"key":"a"}] yields {a=""}.
                String key = jsonObj.optString("key", "");

                if (key.length() == 0) {
                    continue;
                }

                retDic.put(key, jsonObj.optString("value", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retDic;
    }

    private static String loadConstantsJSONString(Context context, String ver1, String ver2, String ver3) {
        createPreference(context);

        // The three parts are joined with no separator, e.g. "1","2","3" gives "123", so
        // ("1","23","x") and ("12","3","x") share one entry.
        String keyConstants = ver1 + ver2 + ver3;
        return preferences.getString(keyConstants, "");
    }

    private static String makeChecksum(String inMsg) {
        // A fixed suffix is appended before hashing, so the result differs from a plain SHA-256 of
        // the stored string.
        String msg = inMsg + "CheckSumGenerate";
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(
                    msg.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Either failure returns null, so loadChecksum can return null.
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; ++i) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading one, giving
            // two zero-padded digits per byte: byte 0x0a gives 266, then "10a", then "0a". A
            // 32-byte SHA-256 digest becomes 64 characters.
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16)
                    .substring(1));
        }
        return sb.toString();
    }

    public static void saveConstants(Context context, String ver1, String ver2, String ver3, String strJson) {
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        String keyConstants = ver1 + ver2 + ver3;
        // Overwrites any earlier table under the same key; strJson is stored as given and parsed
        // only when loadConstants runs.
        editor.putString(keyConstants, strJson);
        editor.commit();
    }

    public static void setAgreeTermsOfService(Context context, String agreeType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = TERMS_OF_SERVICE + agreeType;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, "TRUE");
        editor.commit();
    }

    public static void setCity(Context context, String city) {
        if (context == null) {
            return;
        }

        // A null or empty city is ignored, so this method never clears a saved city.
        if (TextUtils.isEmpty(city)) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // "A1" in any case is stored only when no city is saved yet; otherwise the saved city is
        // kept and the editor is dropped without commit. Example: with "X" saved, input "a1" keeps
        // "X"; with nothing saved, input "A1" stores "A1".
        if (city.equalsIgnoreCase("A1")) {
            String keepCity = preferences.getString(KEY_CITY, null);
            if (!TextUtils.isEmpty(keepCity)) {
                Log.w(TAG, "city is A1. keep " + keepCity);
                return;
            }
        }

        editor.putString(KEY_CITY, city);
        editor.commit();
    }

    public static void setClientIP(Context context, String clientIP) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(clientIP)) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CLIENT_IP, clientIP);
        editor.commit();
    }

    public static void setCoreVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_CORE_VERSION);
        } else {
            editor.putString(KEY_CORE_VERSION, version);
        }
        editor.commit();
    }

    public static void setCountryCode(Context context, String countryCode) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(countryCode)) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // Same rule as setCity: an "A1" input never replaces a saved non-empty country code.
        if (countryCode.equalsIgnoreCase("A1")) {
            String keepCC = preferences.getString(KEY_COUNTRYCODE, null);
            if (!TextUtils.isEmpty(keepCC)) {
                Log.w(TAG, "countryCode is A1. keep " + keepCC);
                return;
            }
        }

        editor.putString(KEY_COUNTRYCODE, countryCode);
        editor.commit();
    }

    public static void setDeviceKey(Context context, String deviceKey) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICEKEY, deviceKey);
        editor.commit();
    }

    public static void setJoinedCountryCode(Context context, String joinedCountryCode) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // No empty check here: the value, null included, goes straight to putString.
        editor.putString(KEY_JOINED_COUNTRYCODE, joinedCountryCode);
        editor.commit();
    }

    public static void setPlayerID(Context context, String playerID) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // Unlike setDeviceKey, an empty player ID clears the stored one, after which getPlayerID
        // returns null.
        if (TextUtils.isEmpty(playerID)) {
            editor.remove(KEY_PLAYER_ID);
        } else {
            editor.putString(KEY_PLAYER_ID, playerID);
        }
        editor.commit();
    }

    public static void setRegion(Context context, String region) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        String msg = null;
        if (TextUtils.isEmpty(region)) {
            editor.remove(KEY_REGION);
            msg = "region is removed";
        } else {
            editor.putString(KEY_REGION, region);
            msg = "region was set : " + region;
        }

        // Logged before commit, so the message shows the requested change whether or not the write
        // succeeds.
        Log.v(TAG, msg);

        editor.commit();
    }

    public static void setTrackingID(Context context, String trackingID) {
        if (context == null) {
            return;
        }

        // Empty input leaves the previous tracking ID in place.
        if (TextUtils.isEmpty(trackingID)) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TRACKING_ID, trackingID);
        editor.commit();
    }

    public static void setWorld(Context context, String world) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        String msg = null;

        // Same remove-or-store rule as setRegion.
        if (TextUtils.isEmpty(world)) {
            editor.remove(KEY_WORLD);
            msg = "world is removed";
        } else {
            editor.putString(KEY_WORLD, world);
            msg = "world was set : " + world;
        }

        Log.v(TAG, msg);

        editor.commit();
    }
}
