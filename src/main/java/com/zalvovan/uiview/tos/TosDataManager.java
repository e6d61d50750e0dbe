package com.zalvovan.uiview.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import android.preference.PreferenceManager;

public class TosDataManager {

    static final String TAG = TosDataManager.class.getSimpleName();

    private static SharedPreferences preferences;
    /**
     * Terms of service saved setting file name
     */
    public static final String SETTING_FILENAME = "ZalvovanS.Tos";
    /**
     * Terms of service version key name
     */
    public static final String KEY_VERSION = "ZalvovanS.TosVersion";
    /**
     * Buy limit level expire time key name
     */
    public static final String KEY_BUY_LIMIT_EXPIRE = "ZalvovanS.Tos.Buy.Limit.Expire";
    /**
     * Buy limit level key name
     */
    public static final String KEY_BUY_LIMIT_LEVEL = "ZalvovanS.Tos.Buy.Limit.Level";



    public static final String KEY_AGE_GATE_BIRTH_DATE = "ZalvovanS.Tos.AgeGate.BirthDate";
    public static final String KEY_COPPA_STATUS = "ZalvovanS.Tos.Coppa.Status";
    public static final String KEY_COPPA_AGE = "ZalvovanS.Tos.Coppa.Age";


    static void createPreference(Context context) {
        if ( preferences == null ) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Get TermsOfService version name
     * <br/>
     * eg) TosVersion is stored version, if present.
     * @param context application context
     * @return Version or null
     */
    public static String getVersion(Context context) {
        if ( context == null ) return null;
        createPreference(context);
        return preferences.getString(KEY_VERSION, "1.0.0.4000");
    }

    /**
     * Set TermsOfService Version name
     * <br/>
     * eg) Set TosVersion
     * @param context application context
     * @param version the value to be set
     */
    public static void setVersion(Context context, String version) {
        if ( context == null ) return;
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if ( TextUtils.isEmpty(version) ) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

    /**
     * Get buy limit level expire time
     * <br/>
     * eg) BuyLimitLevelExpireTime is stored level expire time, if present.
     * @param context application context
     * @param userKey user key
     * @return expire time or -1 [milliseconds]
     */
    public static long getBuyLimitExpire(Context context, String userKey) {
        createPreference(context);
        return preferences.getLong(KEY_BUY_LIMIT_EXPIRE + "_" + userKey, -1);
    }

    /**
     * Set buy limit level expire time
     * <br/>
     * eg) Set BuyLimitLevelExpireTime
     * @param context application context
     * @param userKey user key
     * @param exprieTime expire time [milliseconds]
     */
    public static void setBuyLimitExpire(Context context, String userKey, long exprieTime) {
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_BUY_LIMIT_EXPIRE + "_" + userKey, exprieTime);
        editor.apply();
    }

    /**
     * Get buy limit level
     * <br/>
     * eg) BuyLimitLevel is stored level, if present.
     * @param context application context
     * @param userKey user key
     * @return buy limit level or -10(default, undefined)
     */
    public static int getBuyLimitLevel(Context context, String userKey) {
        createPreference(context);
        return preferences.getInt(KEY_BUY_LIMIT_LEVEL + "_" + userKey, -10);
    }

    /**
     * Set buy limit level
     * <br/>
     * eg) Set BuyLimitLevel
     * @param context application context
     * @param userKey user key
     * @param level the level to be set
     */
    public static void setBuyLimitLevel(Context context, String userKey, int level) {
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_BUY_LIMIT_LEVEL + "_" + userKey, level);
        editor.apply();
    }

    /**
     * Get CommonWebView version name
     * <br/>
     * eg) CommonWebViewVersion
     * @param context application context
     * @return Version or null
     */
    public static String getCommonWebViewVersion(Context context) {
        if ( context == null ) return null;
        return context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE)
                .getString("ZalvovanS.CommonWebViewVersion", "");
    }

    /**
     * Get age gate birth date
     * @param context application context
     * @param userKey user key
     * @return birth date or empty string
     */
    public static String getAgeGateBirthDate(Context context, String userKey) {
        createPreference(context);
        return preferences.getString(KEY_AGE_GATE_BIRTH_DATE + "_" + userKey, "");
    }

    /**
     * Set age gate birth date
     * @param context application context
     * @param userKey user key
     * @param birthDate birth date
     */
    public static void setAgeGateBirthDate(Context context, String userKey, String birthDate) {
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_AGE_GATE_BIRTH_DATE + "_" + userKey, birthDate);
        editor.apply();
    }

    /**
     * Get coppa age
     * @param context application context
     * @param userKey user key
     * @return Age
     */
    public static int getCoppaAge(Context context, String userKey) {
        createPreference(context);
        return preferences.getInt(KEY_COPPA_AGE + "_" + userKey, 16);
    }

    /**
     * Set coppa age
     * @param context application context
     * @param userKey user key
     * @param age COPPA Age
     */
    public static boolean setCoppaAge(@NonNull Context context, String userKey, int age) {
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_COPPA_AGE + "_" + userKey, age);
        editor.apply();
        return true;
    }

    /**
     * Get coppa status
     * @param context application context
     * @param userKey user key
     * @return status, 1 if not stored
     */
    public static int getCoppaStatus(Context context, String userKey) {
        createPreference(context);
        return preferences.getInt(KEY_COPPA_STATUS + "_" + userKey, 1);
    }

    /**
     * Set coppa status
     * @param context application context
     * @param userKey user key
     * @param status COPPA status
     */
    public static boolean setCoppaStatus(@NonNull Context context, String userKey, int status) {
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_COPPA_STATUS + "_" + userKey, status);
        editor.apply();
        return true;
    }
    
    //LBS 정책 동의 저장
    private static final String LBS_AGREEMENT_LOCAL = "LOCAL_LBS_AGREEMENT";
    private static final String LBS_AGREEMENT_SERVER = "SERVER_LBS_AGREEMENT";

    public static boolean setLocalLBSAgreement(Context context, String userKey) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(LBS_AGREEMENT_LOCAL + userKey, true);
        return editor.commit();
    }
    public static boolean getLocalLBSAgreement(Context context, String userKey) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LBS_AGREEMENT_LOCAL + userKey, false);
    }
    public static boolean setServerLBSAgreement(Context context, String userKey) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(LBS_AGREEMENT_SERVER + userKey, true);
        return editor.commit();
    }
    public static boolean getServerLBSAgreement(Context context, String userKey) {
        return  PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LBS_AGREEMENT_SERVER + userKey, false);
    }

    //약관동의
    private static final String TERMS_OF_SERVICE_AGREEMENT = "TERMS_OF_SERVICE_PERMISSION";

    public static boolean setAgreeTermsOfServicePermission(Context context, String userKey) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(TERMS_OF_SERVICE_AGREEMENT + userKey, true);
        return editor.commit();
    }

    public static boolean getAgreeTermsOfServicePermission(Context context, String userKey) {
       return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TERMS_OF_SERVICE_AGREEMENT + userKey, false);
    }
}
