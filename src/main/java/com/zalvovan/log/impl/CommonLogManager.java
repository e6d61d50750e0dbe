/*
 * Keeps one process-wide JSON object of common log fields (player, session, device, locale,
 * network and extension values) that other log code copies and stamps before sending. The
 * constructor fills the fields once. Session callbacks, onResume, onConfigurationChanged and
 * extension-cache callbacks queue tasks on LogThread that reread their sources and write any
 * differences. Most of them then tell the registered listener on the main thread and resend fresh
 * game and platform log context keys through LogContextSender. Device data maps are built on
 * demand, and after a session is created they are also sent in full and then periodically in their
 * changeable part.
 */
package com.zalvovan.log.impl;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import kotlin.jvm.functions.Function3;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationManagerCompat;

import kotlin.Unit;

/**
 * Acts as the IRequest plug-in for session and activity callbacks and as the cache listener for
 * extension values; the callbacks that change commonLogJSON do so in tasks put on LogThread, while
 * the constructor and the auth-data listener write to it directly.
 */
public class CommonLogManager implements IRequest, LogExtensionCache.CacheEventListener {
    private static final String TAG = CommonLogManager.class.getSimpleName();

    /**
     * Key shared by the constructor, onCreatedSession and the asynchronous app set ID callback, so
     * a late result overwrites the same field that the synchronous lookup filled.
     */
    private static final String KEY_APP_SET_ID = "I_NMAppSetID";

    /**
     * Written to the log at construction and compared by isNewVersion against the stored value; a
     * change here makes the next onInitializedSession send a new-version log.
     */
    private static final String VERSION = "4.9.0.2.3";

    /**
     * Set through setCommonLogEventListener and read only when the posted main-thread runnable
     * runs; while it is null, update events are dropped.
     */
    private CommonLog.CommonLogEventListener commonLogEventListener;
    /**
     * Shared field set that every log copy is cloned from; outside this class it is only handed
     * out as a string or as a freshly parsed copy, never as the live object.
     */
    private JSONObject commonLogJSON;
    /**
     * Raised by onStop and consumed by the next onResume task, which clears it; together with
     * changedBackgroundTime it decides whether the session ID is rotated.
     */
    private boolean isBackGround = false;
    /**
     * Epoch seconds of the last onStop, compared against getSessionIdTimeout(), which is also in
     * seconds.
     */
    private long changedBackgroundTime;
    /**
     * Current session ID, also stored under I_NMSessionID; replaced only by onResume after a long
     * enough background stay.
     */
    private String sessionId;
    /**
     * Key of the last game log context sent; starts empty and is replaced by sendLogContextKey,
     * and a success reply moves the game log state to 2 only while its key still equals this
     * value.
     */
    private String gameLogContextKey;
    /**
     * Platform counterpart of gameLogContextKey, with the same stale-reply rule for the platform
     * log state.
     */
    private String platformLogContextKey;
    /**
     * Set by the first onCreatedSession task; later created sessions skip registering the cache
     * listener and starting another periodic timer.
     */
    private boolean isPeriodicDeviceLogStarted = false;

    public String getGameLogContextKey() {
        return gameLogContextKey;
    }

    public String getPlatformLogContextKey() {
        return platformLogContextKey;
    }

    /**
     * Holder class defers building the singleton until getInstance is first called; JVM class
     * initialization makes that construction happen once even with concurrent callers.
     */
    private static class CommonLogHolder {
        static final CommonLogManager instance = new CommonLogManager();
    }

    public static CommonLogManager getInstance() {
        return CommonLogHolder.instance;
    }

    /**
     * Reads the application context from ActivityManager; when none is available yet, the
     * context-dependent fields are written as empty strings so the keys exist and onCreatedSession
     * can fill them later.
     */
    private CommonLogManager() {
        android.util.Log.i(TAG, "[Plug-in Version] Log : " + VERSION);
        commonLogJSON = new JSONObject();
        Context context = ActivityManager.getInstance().getApplicationContext();

        // A random UUID has 36 characters; dropping its four dashes and upper-casing leaves 32
        // uppercase hex digits, the same format onResume uses when it rotates the ID.
        sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        // Registered during construction so a later player ID change refreshes the advertising ID
        // field.
        AuthDataManager.INSTANCE.addListener(authDataManagerListener);

        // Empty until the first sendLogContextKey, so no success reply can match before then.
        gameLogContextKey = "";
        platformLogContextKey = "";

        if(context == null) {
            try {
                commonLogJSON.put("I_CountryCD", "");
                commonLogJSON.put("I_PID", "");
                commonLogJSON.put("I_TID", "");
                commonLogJSON.put("I_GameVersion", "");
                commonLogJSON.put("I_UDID", "");
                commonLogJSON.put("I_PlatformADID", "");
                commonLogJSON.put(KEY_APP_SET_ID, "");
                commonLogJSON.put("I_City", "");
                commonLogJSON.put("I_World", "");
                commonLogJSON.put("I_Region", "");
                commonLogJSON.put("I_JoinedCountryCode", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Each put sits in its own try block so a failure on one field does not skip the
            // fields after it.
            try {
                commonLogJSON.put("I_CountryCD", getCountryCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_UDID", getAndroidID(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Stores whatever value is available now; the callback inside getAdvertisingID may
                // replace it later through a LogThread task.
                commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put(KEY_APP_SET_ID, getAppSetId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_City", getCity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_World", getWorld());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_Region", getRegion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The fields from here on do not need a context and are written whichever branch ran
        // above.
        try {
            commonLogJSON.put("I_OS", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_ChannelType", "100");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_ConnectIP", getClientIP());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_GameCode", Configuration.getGameCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_NMSessionID", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Second copy of the client IP already stored under I_ConnectIP; onCreatedSession
            // refreshes both keys.
            commonLogJSON.put("I_NMMobileIP", getClientIP());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_NMManufacturer", capitalize(Build.MANUFACTURER));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_NMModel", capitalize(Build.MODEL));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // OAID and MID fields are written only for the NChina SDK type; other types skip them here
        // and in onCreatedSession.
        if (Configuration.getSDKType() == Configuration.SDKType.NChina) {
            try {
                commonLogJSON.put("I_NMOAID", getOaid());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                commonLogJSON.put("I_NMHMID", getMid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Extension values are copied after the built-in fields, so an extension key that matches
        // a built-in one replaces it; null values are skipped rather than stored.
        Set<String> keySet = LogExtensionCache.getInstance().keySet();
        for (String key : keySet) {
            String value = LogExtensionCache.getInstance().get(key);
            if(value == null) {
                continue;
            }
            try {
                commonLogJSON.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Market is added only when configured and not already supplied by the extension cache, so
        // an extension value for I_NMMarket wins.
        String market = Configuration.getMarket();
        if (!TextUtils.isEmpty(market)) {
            if (!commonLogJSON.has("I_NMMarket")) {
                try {
                    commonLogJSON.put("I_NMMarket", market);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Upper-cases only the first character: "abc" becomes "Abc", "Xyz" is returned unchanged, and
     * null or "" becomes "".
     */
    private String capitalize(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }

        char first = name.charAt(0);
        if (Character.isUpperCase(first)) {
            return name;
        } else {
            return Character.toUpperCase(first) + name.substring(1);
        }
    }

    /**
     * Serializes the live object under this instance's lock; copies are parsed from that string,
     * which gives callers an independent snapshot.
     */
    synchronized String getCommonLog() {
        return commonLogJSON.toString();
    }

    public void setCommonLogEventListener(CommonLog.CommonLogEventListener listener) {
        commonLogEventListener = listener;
    }

    /**
     * Builds a sender whose success replies are moved onto LogThread before the keys are compared;
     * failure replies do nothing, so the affected log state stays where sendLogContextKey left it.
     */
    private LogContextSender createLogContextSender() {
        LogContextSender sender = new LogContextSender();
        sender.setOnSendListener(new LogContextSender.OnSendListener() {
            @Override
            public void onSuccessGame(final String logContextKey) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A reply for an older key is ignored: if keys A and then B were sent, the
                        // reply for A no longer equals gameLogContextKey and the state stays
                        // unchanged.
                        if(logContextKey.equals(gameLogContextKey)) {
                            LogManager.getInstance().changeGameLogState(2);
                        }
                    }
                };
                // The key check runs on LogThread, the same queue whose tasks assign the keys
                // through sendLogContextKey.
                LogThread.getInstance().put(runnable);
            }

            @Override
            public void onFailureGame() {}

            @Override
            public void onSuccessPlatform(final String logContextKey) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Same stale-key check for the platform side.
                        if(logContextKey.equals(platformLogContextKey)) {
                            LogManager.getInstance().changePlatformLogState(2);
                        }
                    }
                };
                LogThread.getInstance().put(runnable);
            }

            @Override
            public void onFailurePlatform() {}
        });
        return sender;
    }

    /**
     * Returns a fresh object per call, parsed from the serialized common fields and stamped with
     * local time, a timestamp, an event time and a new log key; edits to it do not reach
     * commonLogJSON.
     */
    JSONObject getCommonLogJSONCopy() {
        JSONObject jsonObject;
        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe and a shared
            // instance would need locking.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            Calendar calendar = Calendar.getInstance();
            String time = format.format(calendar.getTime());
            // Per-log key of 32 lowercase hex digits, unlike the uppercase session ID.
            String logKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);

            jsonObject = new JSONObject(getCommonLog());
            jsonObject.put("I_Now", time);

            // One clock read feeds both I_NMTimestamp and I_NMEventTime, so the two match within a
            // copy.
            long currentTimeMillis = Utils.getCurrentTimeMillis();
            jsonObject.put("I_NMTimestamp", currentTimeMillis);
            jsonObject.put("I_LogKey", logKey);
            jsonObject.put("I_NMEventTime", currentTimeMillis);

        } catch (JSONException e) {
            // On a JSON error the caller gets an empty object rather than null.
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Builds a full device snapshot from package, display, global and system settings, audio,
     * power and notification state, then merges getChangeableDeviceData; the context must be
     * non-null because it is dereferenced right away.
     */
    public Map<String, Object> getDeviceData(Context context) {
        Map<String, Object> values = new HashMap<>();

        // GameCode is also written by getChangeableDeviceData; the putAll at the end overwrites it
        // with the same value.
        values.put("GameCode", Configuration.getGameCode());

        String packageName = context.getPackageName();
        values.put("packageName", packageName);

        PackageManager packageManager = context.getPackageManager();

        // If the package lookup fails, firstInstallTime and lastUpdateTime are simply absent from
        // the map.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;

            values.put("firstInstallTime", firstInstallTime);
            values.put("lastUpdateTime", lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Pixel counts and dpi are widened to long; xdpi, ydpi and density stay float.
        long screenWidth = displayMetrics.widthPixels;
        long screenHeight = displayMetrics.heightPixels;
        long dpi = displayMetrics.densityDpi;
        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;
        float density = displayMetrics.density;

        values.put("widthPixels", screenWidth);
        values.put("heightPixels", screenHeight);
        values.put("densityDpi", dpi);
        values.put("xdpi", xdpi);
        values.put("ydpi", ydpi);
        values.put("density", density);

        // Each setting read falls back to -1 when the setting is missing, so -1 marks unknown
        // rather than off.
        int autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
        int autoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, -1);
        int airplaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
        int bluetoothOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BLUETOOTH_ON, -1);
        int adbEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, -1);
        // Roaming goes through a helper because its source depends on the app's target SDK and
        // granted permissions.
        int roamingValue = getDataRoamingValue(context);
        int wifiOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, -1);
        int developmentSettingEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1);
        int wifiSleepPolicy = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, -1);
        int wifiMaxDhcpRetryCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_MAX_DHCP_RETRY_COUNT, -1);

        values.put("autoTime", autoTime);
        values.put("autoTimeZone", autoTimeZone);
        values.put("airplaneModeOn", airplaneModeOn);
        values.put("bluetoothOn", bluetoothOn);
        values.put("adbEnabled", adbEnabled);
        values.put("dataRoaming", roamingValue);
        values.put("wifiOn", wifiOn);
        values.put("developmentSettingEnabled", developmentSettingEnabled);
        values.put("wifiSleepPolicy", wifiSleepPolicy);
        values.put("wifiMaxDhcpRetryCount", wifiMaxDhcpRetryCount);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the stream-volume keys are left out instead of being set to a
        // default.
        if (audioManager != null) {
            int streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int streamNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int streamVoiceCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int streamSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            int streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int streamDtmf = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);

            values.put("streamMusic", streamMusic);
            values.put("streamRing", streamRing);
            values.put("streamNotification", streamNotification);
            values.put("streamVoiceCall", streamVoiceCall);
            values.put("streamSystem", streamSystem);
            values.put("streamAlarm", streamAlarm);
            values.put("streamDtmf", streamDtmf);
        }

        // System settings use the same -1 fallback; fontScale is read as a float.
        float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, -1);
        int screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        int userRotation = Settings.System.getInt(context.getContentResolver(), Settings.System.USER_ROTATION, -1);
        int autoCaps = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_CAPS, -1);
        int autoPunctuate = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE, -1);
        int autoReplace = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE, -1);

        values.put("fontScale", fontScale);
        values.put("screenBrightness", screenBrightness);
        values.put("userRotation", userRotation);
        values.put("textAutoCaps", autoCaps);
        values.put("textAutoPunctuate", autoPunctuate);
        values.put("textAutoReplace", autoReplace);

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Boolean power states are stored as 1 or 0, matching the numeric style of the
            // settings values.
            int isInteractive = powerManager.isInteractive() ? 1 : 0;
            int isPowerSaveMode = powerManager.isPowerSaveMode() ? 1 : 0;
            int isDeviceIdleMode = powerManager.isDeviceIdleMode() ? 1 : 0;
            int isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName) ? 1 : 0;

            values.put("isInteractive", isInteractive);
            values.put("isPowerSaveMode", isPowerSaveMode);
            values.put("isDeviceIdleMode", isDeviceIdleMode);
            values.put("isIgnoringBatteryOptimizations", isIgnoringBatteryOptimizations);
        }

        NotificationManagerCompat checker = NotificationManagerCompat.from(context);
        if(checker != null) {
            values.put("areNotificationsEnabled", checker.areNotificationsEnabled() ? 1 : 0);
        }

        // Merged last so the changeable values are part of the full snapshot too.
        values.putAll(getChangeableDeviceData(context));

        return values;
    }

    /**
     * Collects the values that drift over time (battery, memory, storage, CPU time); the periodic
     * timer in onCreatedSession sends this map on its own.
     */
    public Map<String, Object> getChangeableDeviceData(Context context) {
        Map<String, Object> values = new HashMap<>();

        values.put("GameCode", Configuration.getGameCode());

        BatteryManager batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            int chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            int currentAverage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            long energyCounter = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);

            values.put("batteryPropertyCapacity", capacity);
            values.put("batteryPropertyChargeCounter", chargeCounter);
            values.put("batteryPropertyCurrentAverage", currentAverage);
            values.put("batteryPropertyCurrentNow", currentNow);
            values.put("batteryPropertyEnergyCounter", energyCounter);

            // isCharging is read on every API level here, while BATTERY_PROPERTY_STATUS is added
            // only on API 26 (O) and later.
            int version = Build.VERSION.SDK_INT;
            int isCharging = batteryManager.isCharging() ? 1 : 0;
            values.put("isCharging", isCharging);

            if (version >= Build.VERSION_CODES.O) {
                int status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                values.put("batteryPropertyStatus", status);
            }
        }

        android.app.ActivityManager activityManager =
                (android.app.ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
            // getMemoryInfo fills the MemoryInfo object in place.
            activityManager.getMemoryInfo(memoryInfo);
            long availableMemorySize = memoryInfo.availMem;
            long threshold = memoryInfo.threshold;
            int lowMemory = memoryInfo.lowMemory ? 1 : 0;
            long totalMemorySize = memoryInfo.totalMem;

            values.put("availMem", availableMemorySize);
            values.put("threshold", threshold);
            values.put("lowMemory", lowMemory);
            values.put("totalMem", totalMemorySize);
        }

        // Storage figures for the data partition, in bytes.
        long internalMemorySize = getInternalMemorySize();
        long totalInternalMemorySize = getTotalInternalMemorySize();

        values.put("availableInternalMemorySize", internalMemorySize);
        values.put("totalInternalMemorySize", totalInternalMemorySize);

        // CPU time used by this process so far, in milliseconds.
        long cpuTimeMillis = android.os.Process.getElapsedCpuTime();
        values.put("elapsedCpuTime", cpuTimeMillis);

        return values;
    }

    /**
     * Free space on the data partition is available blocks times block size, e.g. 1,000 blocks of
     * 4,096 bytes gives 4,096,000 bytes; both factors are long, so large volumes do not overflow
     * int.
     */
    private long getInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Capacity of the data partition, computed the same way from the total block count.
     */
    private long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    /**
     * Returns 1 or 0 from TelephonyManager, the global DATA_ROAMING setting, or -1. Apps targeting
     * SDK 33 or higher use TelephonyManager on API 29 (Q) and later when at least one of the two
     * listed permissions is granted, and get -1 otherwise; lower targets read the setting. Any
     * exception, including a failed package lookup, yields -1.
     */
    private int getDataRoamingValue(Context context) {
        int result;

        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            int targetSdkVersion = applicationInfo.targetSdkVersion;

            if (targetSdkVersion >= 33) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String[] permissions = new String[] {
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.READ_PHONE_STATE
                    };
                    boolean isPermission = false;

                    // One granted permission out of the two is enough; the loop stops at the
                    // first.
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                            isPermission = true;
                            break;
                        }
                    }
                    if (isPermission) {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        result = telephonyManager.isDataRoamingEnabled() ? 1 : 0;
                    } else {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
            } else {
                result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, -1);
            }

        } catch (Exception e) {
	        result = -1;
        }

        return result;
    }

    /**
     * Returns the app set ID available now, or "". The listener may fire later; its result is
     * written to commonLogJSON through LogThread, with an empty or null ID stored as "".
     */
    private String getAppSetId(Context context) {
        String result = Utils.getAppSetId(context, new Utils.OnGetAppSetIdListener() {
            @Override
            public void onGetAppSetId(final String appSetId) {
                synchronized (this) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (TextUtils.isEmpty(appSetId)) {
                                    commonLogJSON.put(KEY_APP_SET_ID, "");
                                } else {
                                    commonLogJSON.put(KEY_APP_SET_ID, appSetId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The write is queued on LogThread instead of done inside the callback, like
                    // the other callback-driven changes to commonLogJSON.
                    LogThread.getInstance().put(runnable);
                }
            }
        });

        return TextUtils.isEmpty(result) ? "" : result;
    }

    /**
     * Same two-step pattern as getAppSetId: the immediate value is returned now, and a later
     * callback value is written to I_PlatformADID on LogThread.
     */
    private String getAdvertisingID(Context context) {
        String result = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(final String advertisingId) {
                synchronized (this) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (TextUtils.isEmpty(advertisingId)) {
                                    commonLogJSON.put("I_PlatformADID", "");
                                } else {
                                    commonLogJSON.put("I_PlatformADID", advertisingId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    LogThread.getInstance().put(runnable);
                }
            }
        });

        return TextUtils.isEmpty(result) ? "" : result;
    }

    /**
     * Maps a null or empty Android ID to "" and logs an error; any other value is returned as is.
     */
    private String getAndroidID(Context context) {
        String udid = "";

        String androidId = Utils.getAndroidID(context);

        if (TextUtils.isEmpty(androidId)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            udid = "";
        } else {
            udid = androidId;
        }
        return udid;
    }

    /**
     * A null or empty country code becomes "" so the stored field is a string.
     */
    private String getCountryCode() {
        String countryCode = SessionImpl.getInstance().getCountryCode();
        if(TextUtils.isEmpty(countryCode)) {
            countryCode = "";
        }
        return countryCode;
    }

    /**
     * Normalized like getCountryCode; onUpdatedSession and onSignedSession compare this result
     * with the stored I_JoinedCountryCode.
     */
    private String getJoinedCountryCode() {
        String countryCode = SessionImpl.getInstance().getJoinedCountryCode();
        if(TextUtils.isEmpty(countryCode)) {
            countryCode = "";
        }
        return countryCode;
    }

    /**
     * Session ID timeout in seconds, read from the session's URL table: default 1800, and a parsed
     * value is used only when strictly between 0 and 43200. "3600" gives 3600; "0", "43200" or
     * "abc" leave 1800.
     */
    private long getSessionIdTimeout() {
        long timeout = 1800;

        String sessionIdTimeout = SessionImpl.getInstance().getUrl("sessionIdTimeout");
        if(!TextUtils.isEmpty(sessionIdTimeout)) {
            try {
                long timeoutValue = Long.parseLong(sessionIdTimeout);
                if(0 < timeoutValue && timeoutValue < 43200) {
                    timeout = timeoutValue;
                }
                
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return timeout;
    }

    /**
     * Periodic device-data interval in seconds: default 300, and a parsed value is used only when
     * strictly between 60 and 3600. "120" gives 120; "60" and "3600" lie outside the open range
     * and leave 300.
     */
    private long getDeviceDataTimeInterval() {
        long interval = 300;

        String deviceDataTimeInterval = SessionImpl.getInstance().getUrl("deviceDataTimeInterval");
        if(!TextUtils.isEmpty(deviceDataTimeInterval)) {
            try {
                long timeoutValue = Long.parseLong(deviceDataTimeInterval);
                if(60 < timeoutValue && timeoutValue < 3600) {
                    interval = timeoutValue;
                }
                
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return interval;
    }

    /**
     * Client IP from the session, or "" when missing.
     */
    private String getClientIP() {
        String clientIP = SessionImpl.getInstance().getClientIP();
        if(TextUtils.isEmpty(clientIP)) {
            clientIP = "";
        }
        return clientIP;
    }

    /**
     * A null world becomes "", so when the stored I_World is also empty the update tasks see equal
     * strings and report no change.
     */
    private String getWorld() {
        String world = SessionImpl.getInstance().getWorld();
        if(TextUtils.isEmpty(world)) {
            world = "";
        }
        return world;
    }

    private String getCity() {
        String city = SessionImpl.getInstance().getCity();
        if(TextUtils.isEmpty(city)) {
            city = "";
        }
        return city;
    }

    private String getRegion() {
        String region = SessionImpl.getInstance().getRegion();
        if(TextUtils.isEmpty(region)) {
            region = "";
        }
        return region;
    }

    /**
     * Joins with commas the codes of the channels that have a connected ID, in the key set's
     * iteration order; with channels coded a and b connected the result is "a,b", and with none
     * connected it is "100".
     */
    private String getChannelTypeData() {
        StringBuffer buffer = new StringBuffer();
        boolean isNotChannel = true;

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        Set<String> keys = channelManager.getChannelKeys();

        for(String key : keys) {
            String connectedID = ChannelDataManager.getConnectedChannelID(context, key);
            if(!TextUtils.isEmpty(connectedID)) {
                if(buffer.length() > 0) {
                    buffer.append(",");
                }

                buffer.append(channelManager.getChannel(key).getCode());
                isNotChannel = false;
            }
        }

        if(isNotChannel) {
            buffer.append("100");
        }

        return buffer.toString();
    }

    /**
     * OAID for the NChina type; "" when there is no application context or the lookup yields
     * nothing.
     */
    private String getOaid() {
        String oaid = "";

        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            String value = Utils.getOaid(context, null);
            if(!TextUtils.isEmpty(value)) {
                oaid = value;
            }
        }

        return oaid;
    }

    /**
     * MID is looked up only when LogConfiguration enables it; otherwise, or without a context, the
     * result is "".
     */
    private String getMid() {
        String mid = "";
        if (LogConfiguration.isMidEnabled()) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if(context != null) {
                String value = Utils.getMid(context);
                if(!TextUtils.isEmpty(value)) {
                    mid = value;
                }
            }
        }
        return mid;
    }

    /**
     * Auth-data listener registered in the constructor. The typed overload acts only when the
     * changed-key set contains playerID, and it then rewrites I_PlatformADID directly on the
     * calling thread.
     */
    private final Function3 authDataManagerListener = new Function3() {
        @Override
        public Object invoke(Object set, Object map, Object map1) {
            // Bridge from the erased Kotlin Function3 signature to the typed overload below.
            return invoke((Set) set, (Map) map, (Map) map1);
        }

        public Unit invoke(
                Set<String> set,
                Map<String, ?> map,
                Map<String, ?> map1) {
            if (set.contains("playerID")) {
                Log.d(TAG, "PLAYER_ID Changed");
                Context context = ActivityManager.getInstance().getApplicationContext();
                if(context == null) {
                    Log.w(TAG, "context == null");
                    // Without a context the advertising ID cannot be looked up, so the field keeps
                    // its old value.
                    return null;
                }

                try {
                    commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    };

    /**
     * Stores the current plug-in version and reports whether it differs from the saved one.
     */
    boolean isNewVersion(Context context) {
        // The stored version is updated on the first mismatch, so only the first call after a
        // version change returns true; later calls compare equal and return false.
        boolean isNew = false;

        String versionName = VERSION;
        String previousVersion = LogDataManager.getVersion(context);

        if(!previousVersion.equals(versionName)) {
            isNew = true;
            LogDataManager.setVersion(context, versionName);
        }
        return isNew;
    }

    /**
     * The listener field is read when the posted runnable runs on the main thread, not when it is
     * posted.
     */
    void responseUpdateEventOnMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        new Handler(mainLooper).post(new Runnable() {
            @Override
            public void run() {
                if(commonLogEventListener != null) {
                    commonLogEventListener.onUpdated();
                }
            }
        });
    }

    /**
     * Resends context keys only when neither log state is 0; while either is 0, onSignedSession
     * performs the first switch and send instead.
     */
    void updateLogContext() {
        if(LogManager.getInstance().getGameLogState() != 0
                && LogManager.getInstance().getPlatformLogState() != 0) {
            sendLogContextKey(LogConfiguration.isDietGameLog(),
                    LogConfiguration.isDietPlatformLog());
        } else {
            Log.d(TAG, "cannot update: current state is init state");
        }
    }

    /**
     * Moves both log states to 1 first, then builds contexts and new keys according to the diet
     * flags. With both flags, game and platform contexts go out in one send; with one flag, one
     * send marked true for game or false for platform. With neither flag the states still become 1
     * but nothing is sent. A context that fails to build returns early and keeps the old keys.
     */
    private void sendLogContextKey(boolean isDietGameLog, boolean isDietPlatformLog) {
        if(LogManager.getInstance().getGameLogState() != 1) {
            LogManager.getInstance().changeGameLogState(1);
        }

        if(LogManager.getInstance().getPlatformLogState() != 1) {
            LogManager.getInstance().changePlatformLogState(1);
        }

        if(isDietGameLog && isDietPlatformLog) {
            JSONObject gameLogContext = getGameLogContext();
            JSONObject platformLogContext = getPlatformLogContext();

            if(gameLogContext == null) {
                Log.e(TAG, "game log context is null");
                return;
            }

            if(platformLogContext == null) {
                Log.e(TAG, "platform log context is null");
                return;
            }

            // Fresh keys make any pending success reply for the previous keys stale; see
            // createLogContextSender.
            gameLogContextKey = generateLogContextKey();
            platformLogContextKey = generateLogContextKey();

            LogContextSender sender = createLogContextSender();
            sender.send(gameLogContextKey, platformLogContextKey, gameLogContext, platformLogContext);
        } else if(isDietGameLog && !isDietPlatformLog) {
            JSONObject gameLogContext = getGameLogContext();

            if(gameLogContext == null) {
                Log.e(TAG, "game log context is null");
                return;
            }

            gameLogContextKey = generateLogContextKey();

            LogContextSender sender = createLogContextSender();
            sender.send(true, gameLogContextKey, gameLogContext);
        } else if(!isDietGameLog && isDietPlatformLog) {
            JSONObject platformLogContext = getPlatformLogContext();

            if(platformLogContext == null) {
                Log.e(TAG, "platform log context is null");
                return;
            }

            platformLogContextKey = generateLogContextKey();

            LogContextSender sender = createLogContextSender();
            sender.send(false, platformLogContextKey, platformLogContext);
        } else {
            Log.d(TAG, "game & platform Log is origin Log");
        }
    }

    /**
     * 32 lowercase hex digits taken from a random UUID.
     */
    private String generateLogContextKey() {
        return UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * The game context is a plain copy of the common fields; null tells sendLogContextKey that
     * parsing failed.
     */
    private JSONObject getGameLogContext() {
        try {
            return new JSONObject(getCommonLog());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The platform context is the same copy with I_GameCode replaced by a fixed value, so it does
     * not carry the game's code.
     */
    private JSONObject getPlatformLogContext() {
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(getCommonLog());
            jsonObject.put("I_GameCode", "netmarbles");
            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The work runs on LogThread: the common fields are parsed, passed through
     * DeIdentificationManager and serialized again, and if parsing fails the raw string is
     * delivered; the result reaches the listener on the main thread.
     */
    public void getElements(final CommonLog.ElementListener elementListener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String elements = getCommonLog();
                if (TextUtils.isEmpty(elements)) {
                    elements = "{}";
                } else {
                    try {
                        JSONObject log = new JSONObject(elements);
                        log = DeIdentificationManager.INSTANCE.getDeIdentificationLog(log, false);
                        elements = log.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                responseElementsOnMainThread(elementListener, elements);
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * A null listener makes the posted runnable do nothing.
     */
    private void responseElementsOnMainThread(
            final CommonLog.ElementListener elementListener,
            final String elements) {
        Looper mainLooper = Looper.getMainLooper();
        new Handler(mainLooper).post(new Runnable() {
            @Override
            public void run() {
                if (elementListener != null) {
                    elementListener.onGetElements(elements);
                }
            }
        });
    }

    /**
     * Queues a refresh of player ID, channel type and world; the version check below runs right
     * away on the calling thread, not inside the task.
     */
    @Override
    public synchronized void onInitializedSession() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String pid = commonLogJSON.optString("I_PID", "");
                    String currentPID = SessionImpl.getInstance().getPlayerID();
                    if(!pid.equals(currentPID)) {
                        commonLogJSON.put("I_PID", currentPID);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Any channel type other than "100" is reset to "100" here; onUpdatedSession
                    // and onSignedSession recompute it from the connected channels.
                    String channelType = commonLogJSON.optString("I_ChannelType", "100");
                    if(!channelType.equals("100")) {
                        commonLogJSON.put("I_ChannelType", "100");
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String world = commonLogJSON.optString("I_World", "");
                    // getWorld normalizes null to "", matching the "" default used when the key is
                    // absent.
                    String currentWorld = getWorld();
                    if(!world.equals(currentWorld)) {
                        commonLogJSON.put("I_World", currentWorld);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Listener notification and context resend happen only when at least one field
                // changed.
                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(task);

        // isNewVersion stores the new version, so the new-version log goes out once per change of
        // VERSION.
        if(isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            CommonVersionLog.sendNewVersion("Log", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Type 1 or 2 refreshes the world; type 3 or 4 refreshes region, joined country, channel type
     * and player ID; type 5 refreshes channel type only; any other type changes nothing.
     */
    @Override
    public synchronized void onUpdatedSession(final int type) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                switch(type) {
                    case 1 :
                    case 2 : {
                        try {
                            String world = commonLogJSON.optString("I_World", "");
                            String currentWorld = getWorld();
                            if(!world.equals(currentWorld)) {
                                commonLogJSON.put("I_World", currentWorld);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 3 :
                    case 4 : {

                        try {
                            String region = commonLogJSON.optString("I_Region", "");
                            String currentRegion = getRegion();
                            if(!region.equals(currentRegion)) {
                                commonLogJSON.put("I_Region", currentRegion);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String country = commonLogJSON.optString("I_JoinedCountryCode", "");
                            String currentCountry = getJoinedCountryCode();
                            if(!country.equals(currentCountry)) {
                                commonLogJSON.put("I_JoinedCountryCode", currentCountry);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Channel type is recomputed from the connected channels here rather than
                        // reset to "100" as onInitializedSession does.
                        try {
                            String channelType = commonLogJSON.optString("I_ChannelType", "100");
                            String channelTypeData = getChannelTypeData();
                            if(!channelType.equals(channelTypeData)) {
                                commonLogJSON.put("I_ChannelType", channelTypeData);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String pid = commonLogJSON.optString("I_PID", "");
                            String currentPID = SessionImpl.getInstance().getPlayerID();
                            if(!pid.equals(currentPID)) {
                                commonLogJSON.put("I_PID", currentPID);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 5 : {
                        try {
                            String channelType = commonLogJSON.optString("I_ChannelType", "100");
                            String channelTypeData = getChannelTypeData();
                            if(!channelType.equals(channelTypeData)) {
                                commonLogJSON.put("I_ChannelType", channelTypeData);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(task);
    }

    /**
     * Refreshes region, joined country and channel type. Then, if either log state is still 0, it
     * moves both to 1, starts log reprocessing and sends context keys when a diet flag is set.
     */
    @Override
    public synchronized void onSignedSession() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String region = commonLogJSON.optString("I_Region", "");
                    String currentRegion = getRegion();
                    if(!region.equals(currentRegion)) {
                        commonLogJSON.put("I_Region", currentRegion);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String country = commonLogJSON.optString("I_JoinedCountryCode", "");
                    String currentCountry = getJoinedCountryCode();
                    if(!country.equals(currentCountry)) {
                        commonLogJSON.put("I_JoinedCountryCode", currentCountry);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String channelType = commonLogJSON.optString("I_ChannelType", "100");
                    String channelTypeData = getChannelTypeData();
                    if(!channelType.equals(channelTypeData)) {
                        commonLogJSON.put("I_ChannelType", channelTypeData);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // updateLogContext skips while a state is 0, so on the first signing only the
                // block below sends keys.
                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }

                // Runs even if no field changed above, so the first signing moves the states out
                // of 0 whatever the field values are.
                if(LogManager.getInstance().getGameLogState() == 0 ||
                        LogManager.getInstance().getPlatformLogState() == 0) {
                    boolean isDietGameLog = LogConfiguration.isDietGameLog();
                    boolean isDietPlatformLog = LogConfiguration.isDietPlatformLog();

                    // The states are raised to 1 before reprocessing starts; sendLogContextKey
                    // then finds them already at 1 and leaves them.
                    LogManager.getInstance().changeGameLogState(1);
                    LogManager.getInstance().changePlatformLogState(1);
                    LogManager.getInstance().startReprocessLog();
                    if (isDietGameLog || isDietPlatformLog) {
                        CommonLogManager.this.sendLogContextKey(isDietGameLog, isDietPlatformLog);
                    }
                }
            }
        };
        LogThread.getInstance().put(task);
    }

    /**
     * Rewrites most common fields from the current session and device sources, reapplies extension
     * values, and sends the app-open or zone-changed log and the full device data. On the first
     * run it also starts the periodic device-data timer. Unlike the other callbacks, it neither
     * notifies the listener nor resends context keys.
     */
    @Override
    public synchronized void onCreatedSession() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // May be null; the device-data sends below are skipped in that case.
                Context context = ActivityManager.getInstance().getApplicationContext();

                try {
                    commonLogJSON.put("I_CountryCD", getCountryCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_OS", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_ChannelType", "100");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_ConnectIP", getClientIP());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_Region", getRegion());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_UDID", getAndroidID(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put(KEY_APP_SET_ID, getAppSetId(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_World", getWorld());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_City", getCity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_GameCode", Configuration.getGameCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_NMMobileIP", getClientIP());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (Configuration.getSDKType() == Configuration.SDKType.NChina) {
                    try {
                        commonLogJSON.put("I_NMOAID", getOaid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        commonLogJSON.put("I_NMHMID", getMid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Extension values are reapplied after the built-in fields so they keep
                // precedence, as in the constructor.
                Set<String> keySet = LogExtensionCache.getInstance().keySet();
                for (String key : keySet) {
                    String value = LogExtensionCache.getInstance().get(key);
                    if(value == null) {
                        continue;
                    }
                    try {
                        commonLogJSON.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // register to listener for extensions
                if (!isPeriodicDeviceLogStarted) {
                    // Registration happens only on the first run, because the flag is set further
                    // down on that same run.
                    LogExtensionCache.getInstance().registerListener(CommonLogManager.this);
                }

                // send app open Log
                AppOpenLogManager appOpenLogManager = AppOpenLogManager.INSTANCE;
                // The first created session sends the app-open log; later ones send a zone-changed
                // log instead.
                if (appOpenLogManager.isSentAppOpenLog()) {
                    appOpenLogManager.sendZoneChangedLog();
                } else {
                    appOpenLogManager.sendAppOpenLog();
                }

                if (context != null) {
                    // A full device snapshot is sent on every created session that has a context.
                    LogImpl.getInstance().sendPlatformLog(
                            7,
                            1,
                            getDeviceData(context));
                }

                // Later created sessions stop here, so only one periodic timer is started.
                if (isPeriodicDeviceLogStarted) {
                    return;
                }
                isPeriodicDeviceLogStarted = true;
                Handler handler = new Handler(Looper.getMainLooper());
                // The interval is in seconds and is converted to milliseconds both for the first
                // delay and for the timer's tick period; with the default 300 the timer starts
                // 300,000 ms after this point.
                final long interval = getDeviceDataTimeInterval();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A timer with Long.MAX_VALUE duration serves as a repeating tick: each
                        // tick sends only the changeable device data, and onFinish restarts it. It
                        // is built inside a main-thread runnable, so its ticks run on the main
                        // thread.
                        CountDownTimer countDownTimer = new CountDownTimer(Long.MAX_VALUE, interval * 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (context != null) {
                                    LogImpl.getInstance().sendPlatformLog(
                                            7,
                                            2,
                                            getChangeableDeviceData(context));
                                }
                            }

                            @Override
                            public void onFinish() {
                                start();
                            }
                        };
                        countDownTimer.start();
                    }
                }, interval * 1000);
            }
        };
        LogThread.getInstance().put(task);
    }

    /**
     * Empty IRequest callbacks: activity results, permission results and pause need no action
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onPause() {}

    /**
     * Refreshes the time zone and, after a background stay longer than the timeout, replaces the
     * session ID. With the default 1800 s timeout, a stop at 1000 s and a resume at 2900 s (gap
     * 1900) rotate it; a resume at 2800 s (gap 1800) does not, since the test is strictly greater.
     */
    @Override
    public synchronized void onResume() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String timezone = commonLogJSON.optString("I_TimeZone", "");
                    String currentTimeZone = Utils.getTimeZoneOnLog();
                    if(!timezone.equals(currentTimeZone)) {
                        commonLogJSON.put("I_TimeZone", currentTimeZone);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The flag is cleared whether or not the ID rotates, so a second resume without a
                // stop in between does not rotate it.
                if(isBackGround) {
                    isBackGround = false;

                    // Seconds, to match changedBackgroundTime and getSessionIdTimeout.
                    long currentTime = System.currentTimeMillis() / 1000;
                    if(currentTime - changedBackgroundTime > getSessionIdTimeout()) {
                        sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);;

                        try {
                            commonLogJSON.put("I_NMSessionID", sessionId);
                            isUpdated = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(task);
    }

    /**
     * Runs on the caller's thread without queuing and only records the stop; the next onResume
     * task reads these values.
     */
    @Override
    public void onStop() {
        isBackGround = true;
        changedBackgroundTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onDestroy() {}

    /**
     * Only the language code is compared; a locale change updates I_LanguageCD and triggers
     * notification and resend.
     */
    @Override
    public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String language = commonLogJSON.optString("I_LanguageCD", "");
                    String currentLanguage = Locale.getDefault().toString();
                    if(!language.equals(currentLanguage)) {
                        commonLogJSON.put("I_LanguageCD", currentLanguage);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(task);
    }

    // LogExtensionCache listener
    @Override
    public synchronized void notifyElementPut(final Map<String, Object> data, final String key) {
        // Sets the key to the cache's new string value when it is missing or differs; an unchanged
        // value produces no event.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    if(commonLogJSON.has(key)) {
                        String elementStr = commonLogJSON.getString(key);
                        String targetStr = (String)data.get(key);
                        if(!elementStr.equals(targetStr)) {
                            commonLogJSON.put(key, targetStr);
                            isUpdated = true;
                        }
                    } else {
                        String valueStr = (String)data.get(key);
                        commonLogJSON.put(key, valueStr);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(task);
    }

    /**
     * Removes a key the cache dropped; the data map is not consulted.
     */
    @Override
    public synchronized void notifyElementRemoved(final Map<String, Object> data, final String key) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                // Removal counts as an update only when the key was present, so removing an
                // unknown key fires nothing.
                if(commonLogJSON.has(key)) {
                    commonLogJSON.remove(key);
                    isUpdated = true;
                }

                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(task);
    }

    /**
     * Same compare-and-set as notifyElementPut, applied to values replaced in the cache.
     */
    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> data, final String key) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    if(commonLogJSON.has(key)) {
                        String elementStr = commonLogJSON.getString(key);
                        String targetStr = (String)data.get(key);
                        if(!elementStr.equals(targetStr)) {
                            commonLogJSON.put(key, targetStr);
                            isUpdated = true;
                        }
                    } else {
                        String valueStr = (String)data.get(key);
                        commonLogJSON.put(key, valueStr);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(isUpdated) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(task);
    }
}
