/*
 * Collects static helpers for an Android app: device and network facts, screen size, manifest
 * metadata, resource lookups, hashing, time-zone text, cookie clearing and JSON conversion. Three
 * identifier lookups (advertising ID, OAID, app set ID) share one pattern. Each returns any value
 * already in memory or in UtilsDataManager storage right away, starts a background fetch, and
 * reports the fresh value later through a callback. The static fields hold the in-memory
 * advertising ID and OAID copies and their "already fetched" flags. The JSON helpers toMap, toList
 * and fromJson call each other recursively to turn org.json trees into plain maps and lists, and
 * toJSON goes the other way.
 */
package com.zalvovan.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.UtilsDataManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of utility methods.
 */
public class Utils {

    /**
     * Receives the app set ID from getAppSetId, either at once from storage or later after the
     * async fetch; it gets an empty string when the AppSet class cannot be loaded.
     */
    public interface OnGetAppSetIdListener {
        void onGetAppSetId(String appSetId);
    }

    /**
     * Receives the advertising ID from getAdvertisingId; it gets an empty string when the ID is
     * disabled or the client class cannot be loaded.
     */
    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId);
    }

    static final String TAG = "Utils";
    static final String getAdvertisingIdThreadName = "getAdvertisingIdThread";

    /**
     * Fully qualified class name that getAdvertisingId probes with containsClass before trying to
     * fetch an advertising ID.
     */
    public static final String GoogleAdvertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    /**
     * In-memory advertising ID, written by the fetch callback and by the storage read in
     * getAdvertisingId; it is only treated as final once isGetAdId is true.
     */
    static String advertisingId = new String();
    /**
     * Set to true once a background advertising ID fetch has reported back; after that,
     * getAdvertisingId and getIsLimitAdTrackingEnabled answer from memory and start no new thread.
     */
    static boolean isGetAdId;
    static boolean isLimitAdTrackingEnabled = false;

    /**
     * Set only when a fetch produced a non-empty OAID, so an empty result lets the next getOaid
     * call try again.
     */
    static boolean isGetOaid = false;
    static String oaid = "";

    /**
     * Class name probed by getAppSetId; if it cannot be loaded, no fetch is tried and listeners
     * get an empty string.
     */
    private static final String APP_SET_ID_CLASS_NAME = "com.google.android.gms.appset.AppSet";

    /**
     * Returns the real display size as "width, height" in pixels, for example "1080, 2340", or an
     * empty string for a null activity.
     */
    public static String getScreenSize(Activity context) {
        String result = "";
        if (context == null) {
            Log.e(TAG, "getScreenSize. context is null");
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            // On API 30 and later, the activity's own display is used; if it is null, dm stays
            // zeroed and the result is "0, 0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Display display = context.getDisplay();
                if (display != null) {
                    display.getRealMetrics(dm);
                }
            } else {
                WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(dm);
            }

            int width = dm.widthPixels;
            int height = dm.heightPixels;

            result = width + ", " + height;
        }

        return result;
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    public static String getScreenSize(Context context) {
        String result = new String();
        if (context == null) {
            Log.e(TAG, "getScreenSize. context is null");
        } else {
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            StringBuffer buffer = new StringBuffer();
            buffer.append(width)
                    .append(", ")
                    .append(height);

            result = buffer.toString();
        }

        return result;
    }

    /**
     * Upper-cases only the first character, so "pixel 7" becomes "Pixel 7", and returns "" for
     * null or empty input.
     */
    private static String capitalize(String s) {
        if (s != null && s.length() != 0) {
            char first = s.charAt(0);
            return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
        } else {
            return "";
        }
    }

    /**
     * Returns false for a null context or permission; otherwise true only when the app context
     * reports PERMISSION_GRANTED for the caller or the app itself.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean value = false;
        if (context == null) {
            return value;
        }
        if (permission == null) {
            return value;
        }
        value = context.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        return value;
    }

    /**
     * Expires the session cookies for three hosts, each with and without a leading dot, on the
     * activity's UI thread; with a null activity nothing happens.
     */
    public static void clearEveryZalvovanCookies(final Activity context) {
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCookie(context, ".vendor-one.example");
                setCookie(context, "vendor-one.example");
                setCookie(context, ".vendor-two.example");
                setCookie(context, "vendor-two.example");
                setCookie(context, ".vendor-three.example");
                setCookie(context, "vendor-three.example");
            }
        });
    }

    /**
     * Check class
     *
     * @param className Class name
     * @return 'true' if the class can be loaded, 'false' otherwise.
     */
    public static boolean containsClass(String className) {
        boolean result = false;
        try {
            Class.forName(className);
            result = true;
        } catch (ClassNotFoundException e) {
        }

        return result;
    }

    /**
     * Convert dp to pixel
     *
     * @param dp Value in dp.
     * @param context Context
     * @return Pixel value.
     */
    public static int dpToPixel(float dp, Context context) {
        // The scale is densityDpi over the 160 dpi baseline; at 480 dpi, 10 dp gives 10 × 3.0 = 30
        // px, and the cast truncates any fraction toward zero.
        Resources r = context.getResources();
        return (int) (dp * (r.getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Maps one org.json value to plain Java: JSONObject.NULL becomes null, objects and arrays
     * recurse through toMap and toList, and any other value is returned unchanged.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    /**
     * Get locale for Accept-Language
     * @return {"Accept-Language" : language}
     */
    public static Map<String, String> getAcceptLanguage() {
        // Builds the header value as language-country in lower case, so a default locale of en_US
        // gives "en-us"; a locale with no country gives "en-".
        Map<String, String> header = new HashMap<>();

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        StringBuffer hcValueBuffer = new StringBuffer();
        hcValueBuffer.append(language)
                .append("-")
                .append(country);
        header.put("Accept-Language", hcValueBuffer.toString().toLowerCase(locale));

        return header;
    }

    /**
     * Returns at once and may also call back later; with the client class missing it calls back ""
     * and returns null.
     */
    public static String getAdvertisingId(Context context, AdvertisingIdCallback callback){
        if(!containsClass(GoogleAdvertisingIdClientClassName)){
            Log.w(TAG, "com.google.android.gms.ads.identifier.AdvertisingIdClient Class not found");
            if (callback != null) {
                callback.onReceived("");
            }
            return null;
        }

        // The enabled flag is read once, up front, and that value decides both the return value
        // and what the later callback passes on.
        boolean isEnabled = getAdvertisingIdEnabled();

        // After a completed fetch, the in-memory ID is used and no thread is started.
        if(isGetAdId) {
            String result = "";
            if (isEnabled) {
                result = advertisingId;
            }

            if (callback != null) {
                callback.onReceived(result);
            }
            return result;
        }

        // A dedicated background HandlerThread hosts the fetch, and its callback quits the thread
        // after the result is stored.
        HandlerThread handlerThread = new HandlerThread(getAdvertisingIdThreadName, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        Looper subThreadLooper = handlerThread.getLooper();
        AdvertisingIdHandler handler = new AdvertisingIdHandler(
                subThreadLooper,
                context,
                new AdvertisingIdHandler.AdvertisingIdCallback() {
                    @Override
                    public void onReceived(String id, boolean isLimitAdTrackingEnabled) {
                        // Stores the ID and the limit-tracking flag in memory and in
                        // UtilsDataManager before setting isGetAdId, so later calls see consistent
                        // values.
                        advertisingId = id;
                        Utils.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
                        UtilsDataManager.setAdvertisingId(context, id);
                        UtilsDataManager.setIsLimitAdTrackingEnabled(context, isLimitAdTrackingEnabled);
                        isGetAdId = true;

                        if (callback != null) {
                            callback.onReceived(isEnabled ? id : "");
                        }
                        handlerThread.quit();
                    }
                }
        );
        // Message 0 starts the work in AdvertisingIdHandler; the code below runs without waiting
        // for the fetch.
        handler.sendEmptyMessage(0);

        // The synchronous result is the value stored by an earlier fetch, which may be empty on
        // first use; it is blanked when the ID is disabled.
        advertisingId = UtilsDataManager.getAdvertisingId(context);
        String result = "";
        if (isEnabled) {
            result = advertisingId;
        }
        return result;
    }

    /**
     * Decides whether the advertising ID may be used, with later sources overriding earlier ones.
     * The configuration setting comes first, then a session value "advertisingIdEnabledDefault" of
     * "true" or "false" in any case. Last comes a per-player stored flag that falls back to the
     * value so far. Any other session text leaves the configuration value in place.
     */
    public static boolean getAdvertisingIdEnabled() {
        boolean isEnabled = ConfigurationImpl.getInstance().getUseAdvertisingId();

        String defaultFlag = SessionImpl.getInstance().getUrl("advertisingIdEnabledDefault");
        if(!TextUtils.isEmpty(defaultFlag)) {
            if (defaultFlag.equalsIgnoreCase("true")) {
                isEnabled = true;
            } else if (defaultFlag.equalsIgnoreCase("false")) {
                isEnabled = false;
            }
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // Without an application context or a player ID, the per-player stored flag cannot be
        // read, so the value so far is returned.
        if (context == null) {
            Log.w(TAG, "context is null");
            return isEnabled;
        }

        String playerId = SessionImpl.getInstance().getPlayerID();
        if(TextUtils.isEmpty(playerId)) {
            return isEnabled;
        }

        isEnabled = UtilsDataManager.getAdvertisingIdEnabled(context, playerId, isEnabled);
        return isEnabled;
    }

    /**
     * Get Android ID
     *
     * @param context Context
     * @return Android Id
     */
    public static String getAndroidID(Context context) {
        // Reads Settings.Secure.ANDROID_ID through the application context's content resolver;
        // returns null for a null context.
        String androidID = null;
        if (context == null) {
            Log.e(TAG, "getAndroidID. context is null");
        } else {
            androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidID;
    }

    public static int getAnimId(Context context, String animName) {
        // Returns the anim resource ID in the app's own package, or 0 when no anim with that name
        // exists.
        return context.getResources().getIdentifier(animName, "anim", context.getPackageName());
    }

    /**
     * Returns the stored app set ID, or an empty value on first use while a fetch runs.
     */
    public static String getAppSetId(Context context, OnGetAppSetIdListener onGetAppSetIdListener) {
        if(!containsClass(APP_SET_ID_CLASS_NAME)){
            Log.w(TAG, APP_SET_ID_CLASS_NAME + " Class not found");
            if (onGetAppSetIdListener != null) {
                onGetAppSetIdListener.onGetAppSetId("");
            }
            return "";
        }

        // A stored ID is returned and reported at once, so the async helper is only used while
        // nothing is stored yet.
        String uuid = UtilsDataManager.getAppSetId(context);
        if(!TextUtils.isEmpty(uuid)) {
            if (onGetAppSetIdListener != null) {
                onGetAppSetIdListener.onGetAppSetId(uuid);
            }
            return uuid;
        }

        // The helper's result is stored before the listener runs, so the next call takes the
        // stored path.
        AppSetIdHelper.INSTANCE.getId(context, new AppSetIdHelper.Callback() {
            @Override
            public void onReceived(@NonNull String uuid) {
                UtilsDataManager.setAppSetId(context, uuid);
                if (onGetAppSetIdListener != null) {
                    onGetAppSetIdListener.onGetAppSetId(uuid);
                }
            }
        });

        // Here uuid is the empty stored value, so the caller must rely on the listener for the
        // fetched ID.
        return uuid;
    }

    /**
     * Version name of the application.
     *
     * @param context Context object.
     * @return Version name.
     */
    public static String getAppVersion(Context context) {
        // Returns the versionName from the app's own PackageInfo, or "" for a null context; if the
        // package lookup throws, the trace is printed and "" is returned.
        if (context == null) {
            return "";
        }

        String version = "";
        try {
            version = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Get the name of the application.
     *
     * @param context Context object.
     * @return Application name.
     */
    public static String getApplicationName(Context context) {
        // Returns the label from the manifest application entry as resolved by the package
        // manager, or "" if there is no package manager.
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return "";
        }

        ApplicationInfo ai = context.getApplicationInfo();
        CharSequence chars = ai.loadLabel(pm);
        return chars.toString();
    }

    @SuppressLint("MissingPermission")
    public static String getCellularKind(Context context) {
        // Returns null for a null context or when READ_PHONE_STATE is not granted, so callers must
        // handle null as well as the labels below.
        String type = null;
        if (context == null) {
            return type;
        }

        String permission = Manifest.permission.READ_PHONE_STATE;
        if (!checkPermission(context, permission)) {
            Log.e(TAG, "READ_PHONE_STATE permission not granted");
            return type;
        }

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Groups the data network type into a generation label. EDGE and GPRS give "2G", HSPA+
        // gives "3G", LTE gives "4G" and NR gives "5G". IWLAN, UNKNOWN and any unlisted type give
        // "unknown".
        switch (manager.getDataNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                type = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                type = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                type = "5G";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                type = "unknown";
                break;
        }
        return type;
    }

    @SuppressLint("NewApi")
    public static String getClipData(Context context) {
        // Returns the text of the first clip item, or null when there is no clip, no items, or the
        // first item has no text.
        String copyTxt = null;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                if (clipData.getItemAt(0).getText() != null) {
                    copyTxt = clipData.getItemAt(0).getText().toString();
                }
            }
        }

        return copyTxt;

    }

    /**
     * Synchronized, so concurrent callers run one at a time, but the value is still
     * System.currentTimeMillis.
     */
    public static synchronized long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Device model name
     *
     * @return Model name of this device.
     */
    public static String getDeviceModelName() {
        // If the model already starts with the manufacturer, matched case-sensitively, only the
        // model is shown; otherwise the capitalized manufacturer is put before it, so "acme" and
        // "X1" give "Acme X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns the drawable resource ID in the app's own package, or 0 when not found.
     */
    public static int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Hashes the first signing certificate of the app's own package with the "SHA" digest and
     * Base64-encodes it with DEFAULT flags, which add a trailing newline. Returns null when there
     * are no signatures or any exception is caught.
     */
    public static String getFacebookKeyHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                return new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the SHA-256 hex digest of the device identifier from getMid with a fixed suffix
     * appended, or null when getMid gives nothing, for example on API 29 and later or without
     * READ_PHONE_STATE.
     */
    public static String getHashedMid(Context context) {
        String value = null;

        String mid = null;
        mid = getMid(context);
        if (TextUtils.isEmpty(mid)) {
            return value;
        }

        String key = "nchina";
        String hashParam = mid + key;
        value = getSHA256Digit(hashParam);

        return value;
    }

    /**
     * Returns the manifest icon resource ID of the application, which is 0 when none is set.
     */
    public static int getIconResourceID(Context context) {
        return context.getApplicationContext().getApplicationInfo().icon;
    }

    /**
     * Uses the in-memory flag once a fetch has completed; before that it reloads the stored flag
     * into memory, so the result matches the last stored fetch.
     */
    public static boolean getIsLimitAdTrackingEnabled(Context context){
        if(isGetAdId)
            return  isLimitAdTrackingEnabled;
        else {
            isLimitAdTrackingEnabled = UtilsDataManager.getIsLimitAdTrackingEnabled(context);
            return isLimitAdTrackingEnabled;
        }
    }

    /**
     * Returns the layout resource ID in the app's own package, or 0 when not found.
     */
    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    /**
     * Computes the MD5 digest of the given text.
     *
     * @param message Text to hash.
     * @return 32 digit hashed data of unsigned character
     */
    public static String getMD5Digest(String message) {
        // Returns null for null or empty input, and also when a digest or encoding exception is
        // caught.
        String message_hashed = null;

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "input is null or empty");
            return message_hashed;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] messageDigestMD5 = messageDigest.digest(message.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigestMD5.length; i++) {
                // Masking with 0xFF turns the signed byte into 0–255, and a single hex digit is
                // padded: byte 0x05 gives "5" and then "05", so the 16 bytes always give 32
                // characters.
                String hex = Integer.toString(messageDigestMD5[i] & 0xFF, 16);
                if (1 == hex.length()) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            message_hashed = hexString.toString();
            // The hex text is upper-cased with the English locale, so it does not change with the
            // device language.
            message_hashed = message_hashed.toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }

        return message_hashed;
    }

    /**
     * Throws JSONException when strKey is missing or not an object; nested objects and arrays
     * become maps and lists.
     */
    public static Map<String, Object> getMap(JSONObject json, String strKey) throws JSONException {
        return toMap(json.getJSONObject(strKey));
    }

    /**
     * Reads a boolean from the manifest meta-data of the app's own package; a missing key, missing
     * bundle or lookup failure gives false.
     */
    public static boolean getMetaDataBoolean(Context context, String name) {
        if (context == null) {
            Log.e(TAG, "getMetaDataBoolean. context is null");
            return false;
        }

        boolean value = false;
        try {
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                value = bundle.getBoolean(name);
                Log.v(TAG, "getMetaDataBoolean. value : " + value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Reads an int from the manifest meta-data; a missing key, missing bundle or lookup failure
     * gives 0, so callers cannot tell 0 apart from absent.
     */
    public static int getMetaDataInteger(Context context, String name) {
        if (context == null) {
            Log.e(TAG, "getMetaDataInteger. context is null");
            return 0;
        }

        int value = 0;
        try {
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                value = bundle.getInt(name);
                Log.v(TAG, "getMetaDataInteger. value : " + value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Reads a string from the manifest meta-data and logs it at verbose level; returns null for a
     * null context, a missing bundle or a missing key.
     */
    public static String getMetaDataString(Context context, String keyName) {
        if (context == null) {
            Log.e(TAG, "getMetaDataString. context is null");
            return null;
        }

        String metaString = null;
        try {
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                metaString = bundle.getString(keyName);
                StringBuffer logBuffer = new StringBuffer();
                logBuffer.append("getMetaDataString. ")
                        .append(keyName)
                        .append(" : ")
                        .append(metaString);
                Log.v(TAG, logBuffer.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaString;
    }

    /**
     * Get the mobile identification number of the phone.
     *
     * @param context Context object.
     * @return Mobile identification number of the phone.
     */
    @SuppressLint("MissingPermission")
    public static String getMid(Context context) {
        // Returns the telephony device identifier only on API 28 and below with READ_PHONE_STATE
        // granted; otherwise null, with an error logged only for a null context, a missing
        // permission or a null manager.
        String mid = null;

        String errorMsg;
        if (context == null) {
            errorMsg = "context is null";
        } else if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            errorMsg = "READ_PHONE_STATE permission not granted";
        } else {
            TelephonyManager telephonyManager = null;
            Object o = context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (o != null) {
                telephonyManager = (TelephonyManager) o;
            }
            if (telephonyManager == null) {
                errorMsg = "telephonyManager is null";
            } else {
                // Android 9 (Api-28) and below only.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // O(Api-26) 미만은 getDeviceId()
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mid = telephonyManager.getDeviceId();
                    } else { // O(Api-26) 이상
                        mid = telephonyManager.getImei();
                    }
                    // Returning here skips the error log, even when the telephony call itself
                    // returned null.
                    return mid;
                }
                // On API 29 and later, null is returned without logging.
                return null;
            }
        }
        Log.e(TAG, errorMsg);

        return null;
    }

    /**
     * Get the current network type,
     * if no network is available, returns "NONE".
     *
     * @param context Context object.
     * @return wifi type or network unavailable(=none)
     */
    public static String getNetwork(Context context) {
        // Returns "WWAN" for a cellular transport, "WIFI" for Wi-Fi, and "NONE" otherwise.
        String network = "NONE";

        String errorMsg;
        if (context == null) {
            errorMsg = "context is null";
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network nw = connectivityManager.getActiveNetwork();
                NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                if (actNw != null) {
                    // Cellular is checked first, so a network reporting both transports yields
                    // "WWAN"; other transports such as ethernet fall through to "NONE".
                    if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "WWAN";
                    } else if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "WIFI";
                    }
                }
                return network;
            } else {
                errorMsg = "connectivityManager is null";
            }
        }
        // Only a null context or a null connectivity manager get here, and both are logged at
        // warning level.
        Log.w(TAG, errorMsg);

        return network;
    }

    /**
     * Returns null for a null context; otherwise the telephony manager's network operator name.
     */
    public static String getNetworkOperater(Context context) {
        String operator = null;

        if (context == null) {
            return operator;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        operator = telephonyManager.getNetworkOperatorName();

        return operator;
    }

    /**
     * Returns the cached or stored OAID at once; a fresh value comes later through the callback.
     */
    public static String getOaid(Context context, OaidHelper.OaidCallback oaidCallback){
        if(isGetOaid) {
            if(oaidCallback != null) {
                oaidCallback.onReceived(oaid);
            }
            return oaid;
        }

        // The OaidHelper fetch runs on a new plain thread, and each call that misses the cache
        // starts another one.
        Thread thread = new Thread() {
            @Override
            public void run() {
                OaidHelper.Info info = new OaidHelper(context).fetch();
                String id = "";
                if(info != null && info.getId() != null) {
                    id = info.getId();
                }
                Log.i(TAG, "OAID : " + id);
                // Only a non-empty ID is cached and stored; an empty result leaves isGetOaid
                // false, so later calls fetch again.
                if(!TextUtils.isEmpty(id)){
                    oaid = id;
                    UtilsDataManager.setOaid(context, id);
                    isGetOaid = true;
                }
                if (oaidCallback != null) {
                    String fOaid = id;
                    // The callback is posted to the main looper, so it runs on the main thread and
                    // receives "" when nothing was found.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            oaidCallback.onReceived(fOaid);
                        }
                    });
                }
            }
        };
        thread.start();

        // The immediate result is the value stored by an earlier successful fetch; the fetch
        // thread may overwrite oaid later.
        oaid = UtilsDataManager.getOaid((Context)context);

        return oaid;
    }

    /**
     * Returns 0 when context, type or name is null, and 0 when the resource does not exist in the
     * app's package.
     */
    public static int getResourceId(Context context, String type, String targetName) {
        if (context == null) {
            return 0;
        }

        if (type == null) {
            return 0;
        }

        if (targetName == null) {
            return 0;
        }

        return context.getResources().getIdentifier(targetName, type, context.getPackageName());
    }

    /**
     * Computes the SHA-256 digest of the given text.
     * @param message Text to hash.
     * @return 64 digit hashed data of unsigned character
     */
    public static String getSHA256Digit(String message) {
        // Returns null for null or empty input, and also when a digest or encoding exception is
        // caught.
        String message_hashed = null;

        if (TextUtils.isEmpty(message)) {
            Log.w(TAG, "input is null or empty");
            return message_hashed;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] messageDigestSHA256 = messageDigest.digest(message.getBytes("UTF-8"));
            StringBuilder hexStringSHA256 = new StringBuilder();
            for (int i = 0; i < messageDigestSHA256.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading "1":
                // byte 0x0a gives 266, then "10a", then "0a". The 32 bytes give 64 lowercase
                // characters.
                hexStringSHA256.append(Integer.toString((messageDigestSHA256[i] & 0xff) + 0x100, 16).substring(1));
            }

            message_hashed = hexStringSHA256.toString();
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }

        return message_hashed;
    }

    /**
     * Returns the string resource ID in the app's own package, or 0 when not found.
     */
    public static int getStringId(Context context, String resourceName) {
        return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
    }

    /**
     * Retrieve the theme of the AndroidManifest.xml file.
     *
     * @param context Context object.
     * @return Application theme resource id.
     */
    public static int getTheme(Context context) {
        // Returns the theme resource ID from the manifest application entry, or 0 for a null
        // context, no theme set, or a failed package lookup.
        if (context == null) {
            return 0;
        }

        int themeResId = 0;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            themeResId = applicationInfo.theme;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return themeResId;
    }

    /**
     * Parses text such as "...T10:15:30+0900" with a numeric Z offset into epoch milliseconds.
     * Text that does not match the pattern is caught as ParseException, printed, and gives 0; a
     * null argument is not handled here.
     */
    public static long getTime(String datetime) {
        Date date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            date = format.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeZone() {
        // The formatter uses its own default time zone, not the calendar's GMT zone. So the offset
        // printed is the device default zone at this moment.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(tz, Locale.getDefault());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
        String timeZone = simpleDateFormat.format(cal.getTime());
        // Reformats the RFC 822 offset by inserting a colon and prefixing "GMT", so "+0900"
        // becomes "GMT+09:00" and "-0530" becomes "GMT-05:30".
        timeZone = "GMT" + timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);

        return timeZone;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeZoneOnLog() {
        // Formats the default zone's current offset and inserts a colon after the sign and hours,
        // so "+0900" becomes "+09:00".
        Date currentTime = Calendar.getInstance().getTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
        String timeZone = simpleDateFormat.format(currentTime);
        timeZone = timeZone.substring(0, 3) + ":" + timeZone.substring(3);

        return timeZone;
    }

    /**
     * Combines FLAG_UPDATE_CURRENT with FLAG_IMMUTABLE, so a PendingIntent built with this reuses
     * its existing entry and cannot be changed by the receiver.
     */
    public static int getUpdateCurrentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Returns the view ID for the name in the app's own package, or 0 when not found.
     */
    public static int getViewId(Context context, String viewName) {
        return context.getResources().getIdentifier(viewName, "id", context.getPackageName());
    }

    /**
     * Treats the string as a URI and asks whether any activity handles ACTION_VIEW for it among
     * default-category matches; returns false for a null context or action, or when nothing
     * matches.
     */
    public static boolean isAvailableIntent(Context context, String intentAction) {
        boolean value = false;

        if (context == null) {
            return value;
        }

        if (intentAction == null) {
            return value;
        }

        Uri uri = Uri.parse(intentAction);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null) {
            return value;
        }

        if (list.size() > 0) {
            value = true;
        }
        return value;
    }

    /**
     * org.json returns null from names() for an object with no keys, so this is true only for an
     * empty object; a null argument throws.
     */
    public static boolean isEmptyObject(JSONObject object) {
        return object.names() == null;
    }

    /**
     * Check whether the class exists or not.
     *
     * @param className Class name
     * @return 'true' if the class can be loaded, 'false' otherwise.
     */
    public static boolean isExistClass(String className) {
        // Same result as containsClass: true only if Class.forName finds the class.
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Check whether file exists or not.
     *
     * @param context Context object.
     * @param filename Given filename.
     * @return 'true' if file exists, 'false' otherwise.
     */
    public static boolean isExistFile(Context context, String filename) {
        // Looks only inside the app's internal files directory and returns false when the name
        // refers to a directory.
        File file = new File(context.getFilesDir(), filename);
        return file.exists() && !file.isDirectory();
    }

    @Deprecated
    public static boolean isInstalledPackage(Context context, String packageName) {
        // Returns true when the package manager knows the package name; a NameNotFoundException
        // means it is not installed.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Check if api call is running on main thread.
     */
    public static boolean isMainThread() {
        // True only when the current thread's looper is the main looper; threads without a looper
        // get null and so false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Uses the application context from ActivityManager and returns false when it is null.
     */
    public static boolean isNetworkConnected() {
        boolean networkAvailable = false;

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return networkAvailable;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network nw = connectivityManager.getActiveNetwork();
            NetworkCapabilities actualNw = connectivityManager.getNetworkCapabilities(nw);

            // A network counts as connected if it has any of these five transports: cellular,
            // Wi-Fi, Bluetooth, ethernet or VPN.
            int[] networkArry = {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN};

            if (actualNw != null) {
                for(int network : networkArry){
                    if (actualNw.hasTransport(network)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return networkAvailable;
    }

    /**
     * Needs both an application context and a player ID; if either is missing, a warning is logged
     * and nothing is stored.
     */
    public static void setAdvertisingIdEnabled(boolean enabled) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.w(TAG, "context is null");
            return;
        }

        String playerId = SessionImpl.getInstance().getPlayerID();
        if(TextUtils.isEmpty(playerId)) {
            Log.w(TAG, "playerId is empty");
            return;
        }

        // Stores the flag per player, which getAdvertisingIdEnabled reads back as its final
        // override.
        UtilsDataManager.setAdvertisingIdEnabled(context, playerId, enabled);

        // Update for platform log
        getAdvertisingId(context, new AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                LogExtensionCache.getInstance().put("I_PlatformADID", advertisingId);
            }
        });
    }

    /**
     * Overwrites nine named cookies for the given host with empty values and an expiry in the
     * past, which makes the WebView cookie store drop them.
     */
    private static void setCookie(Context context, String url) {
        CookieHelper.startSync(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        try {
            cookieManager.setCookie(url, "PublicToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "UserToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "PersistentToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "PersistentSignToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "MobileVerification=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "UserNumber=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "DisplayCn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(url, "cn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Flush writes the cookie changes to persistent storage, so the deletions survive an app
        // restart.
        CookieManager.getInstance().flush();
    }

    /**
     * Converts plain Java to org.json recursively. A map becomes a JSONObject with keys taken from
     * key.toString(), any Iterable becomes a JSONArray, and any other value is returned as-is. If
     * an exception is caught, an empty JSONObject is returned in place of the whole result.
     */
    public static Object toJSON(Object object) {
        try {
            if (object instanceof Map) {
                JSONObject json = new JSONObject();
                Map map = (Map) object;
                for (Object key : map.keySet()) {
                    json.put(key.toString(), toJSON(map.get(key)));
                }
                return json;
            } else if (object instanceof Iterable) {
                JSONArray json = new JSONArray();
                for (Object value : ((Iterable) object)) {
                    json.put(toJSON(value));
                }
                return json;
            } else {
                return object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Converts each element through fromJson, so nested arrays and objects become lists and maps
     * and JSONObject.NULL becomes null.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * Builds a HashMap from the object's keys, converting each value through fromJson; key order
     * is not kept, and an empty object gives an empty map.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            map.put(key, fromJson(value));
        }

        return map;
    }
}
