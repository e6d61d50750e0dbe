package com.zalvovan.emailauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EmailAuthDataManager {
    private static SharedPreferences preferences;

    public static final String SETTING_FILENAME = "ZalvovanS.EmailAuth";
    public static final String KEY_VERSION = "ZalvovanS.EmailAuthVersion";
    public static final String KEY_EXPIRES_IN = "ZalvovanS.EmailAuthExpiresIn";
    public static final String KEY_EMAIL_ADDRESS = "ZalvovanS.EmailAuthEmailAddress";
    public static final String KEY_USER_KEY = "ZalvovanS.EmailAuthUserKey";
    public static final String KEY_ACCESS_TOKEN = "ZalvovanS.EmailAuthAccessToken";
    public static final String KEY_REFRESH_TOKEN = "ZalvovanS.EmailAuthRefreshToken";

    private static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    private static String getString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        createPreference(context);
        return preferences.getString(key, defaultValue);
    }

    private static void setString(Context context, String key, String value) {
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
        editor.apply();
    }

    public static String getVersion(Context context) {
        return getString(context, KEY_VERSION, "1.0.0");
    }

    public static void setVersion(Context context, String version) {
        setString(context, KEY_VERSION, version);
    }

    public static long getExpiresIn(Context context) {
        if (context == null) {
            return 0;
        }
        createPreference(context);
        return preferences.getLong(KEY_EXPIRES_IN, 0);
    }

    public static void setExpiresIn(Context context, long expiresIn) {
        if (context == null) {
            return;
        }
        createPreference(context);
        preferences.edit().putLong(KEY_EXPIRES_IN, expiresIn).apply();
    }

    public static String getEmailAddress(Context context) {
        return getString(context, KEY_EMAIL_ADDRESS, "");
    }

    public static void setEmailAddress(Context context, String emailAddress) {
        setString(context, KEY_EMAIL_ADDRESS, emailAddress);
    }

    public static String getUserKey(Context context) {
        return getString(context, KEY_USER_KEY, "");
    }

    public static void setUserKey(Context context, String userKey) {
        setString(context, KEY_USER_KEY, userKey);
    }

    public static void setAccessToken(Context context, String accessToken) {
        setString(context, KEY_ACCESS_TOKEN, accessToken);
    }

    public static String getRefreshToken(Context context) {
        return getString(context, KEY_REFRESH_TOKEN, "");
    }

    public static void setRefreshToken(Context context, String refreshToken) {
        setString(context, KEY_REFRESH_TOKEN, refreshToken);
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences commonWebViewPreferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        return commonWebViewPreferences.getString("ZalvovanS.CommonWebViewVersion", "");
    }
}
