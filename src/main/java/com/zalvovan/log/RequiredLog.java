/*
 * Keeps one JSON object of common fields (device, session, locale, SDK and extension values) that
 * every log record starts from. The constructor fills it once. The session and lifecycle callbacks
 * then refresh chosen fields, and LogExtensionCache change events refresh extension keys. Each
 * callback only wraps its change in a task handed to LogManager.LogThread, so the JSON is changed
 * inside those tasks and not on the caller's thread. When a task really changes a value, it calls
 * the registered RequiredLogEventListener. getRequiredLogJSONCopy gives each record a separate
 * object with a fresh timestamp and key added.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that also acts as a plugin lifecycle receiver (IRequest) and as a listener for
 * extension-cache changes. It only starts receiving cache events once onCreatedSession's task has
 * registered it.
 */
public class RequiredLog implements IRequest, LogExtensionCache.CacheEventListener {

    private static final String TAG = RequiredLog.class.getSimpleName();

    /**
     * Shared state for every method here. Field values are always kept as strings: missing session
     * values become "" rather than null, so the optString(..., "") comparisons in the callbacks
     * treat "absent" and "empty" alike.
     */
    private JSONObject requiredLogJSON = new JSONObject();
    /**
     * Called after a task changes at least one field. A task that finds nothing different does not
     * call it. May stay null, in which case changes are applied silently.
     */
    private RequiredLogEventListener requiredLogEventListener;

    /**
     * Holder idiom: the instance, and so the constructor below, is created when getInstance is
     * first called, not when RequiredLog is loaded.
     */
    private static class CRequiredLogHolder {
        static final RequiredLog instance = new RequiredLog();
    }

    /**
     * Whether a context exists at the first getInstance call decides which branch runs. Without
     * one, every session- or device-derived field is set to "" so the key still exists.
     * onCreatedSession later fills them in properly.
     */
    private RequiredLog() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        try {
            if (context == null) {
                requiredLogJSON.put("I_CountryCD", new String());
                requiredLogJSON.put("I_PID", new String());
                requiredLogJSON.put("I_TID", new String());
                requiredLogJSON.put("I_GameVersion", new String());
                requiredLogJSON.put("I_UDID", new String());
                requiredLogJSON.put("I_PlatformADID", new String());
                requiredLogJSON.put("I_City", new String());
                requiredLogJSON.put("I_World", new String());
                requiredLogJSON.put("I_Region", new String());
                requiredLogJSON.put("I_JoinedCountryCode", new String());
            } else {
                requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                requiredLogJSON.put("I_UDID", getAndroidID(context));
                requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                requiredLogJSON.put("I_City", getCity());
                requiredLogJSON.put("I_World", getWorld());
                requiredLogJSON.put("I_Region", getRegion());
                requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
            }
            // These fields need no context, so both branches set them. I_ChannelType starts at
            // "100", the same value getChannelTypeData returns when no channel is connected.
            requiredLogJSON.put("I_OS", "1");/* ANDROID */
            requiredLogJSON.put("I_DeviceOSVersion", android.os.Build.VERSION.RELEASE);
            requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
            requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
            requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
            requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
            requiredLogJSON.put("I_ChannelType", "100");
            requiredLogJSON.put("I_ConnectIP", getClientIP());
            requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

            // Extension values are copied last, so an extension key with the same name as a
            // built-in field overrides it. Null values are skipped rather than stored. A
            // JSONException anywhere in the try stops the remaining puts.
            for (String key : LogExtensionCache.getInstance().keySet()) {
                String val = LogExtensionCache.getInstance().get(key);
                if (val != null) {
                    requiredLogJSON.put(key, val);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever advertising ID Utils has right away ("" if none) and also passes a
     * callback. When the callback fires, it queues a task that overwrites I_PlatformADID. So the
     * stored value may change after this method has returned, and that change does not notify the
     * listener.
     */
    private String getAdvertisingID(Context context) {
        String gaid = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(final String advertisingId) {
                synchronized (this) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null or empty ID from the callback is stored as "", keeping
                                // the field a string.
                                requiredLogJSON.put("I_PlatformADID", TextUtils.isEmpty(advertisingId) ? new String() : advertisingId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    LogManager.LogThread.getInstance().put(task);
                }
            }
        });

        return TextUtils.isEmpty(gaid) ? new String() : gaid;
    }

    /**
     * Same empty-string normalisation as the other getters, but an empty ANDROID_ID is also logged
     * as an error.
     */
    private String getAndroidID(Context context) {
        String androidID = Utils.getAndroidID(context);

        if (TextUtils.isEmpty(androidID)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            androidID = new String();
        }

        return androidID;
    }

    /**
     * Builds I_ChannelType from the channels that have a non-empty connected ID stored in
     * ChannelDataManager, joining their codes with commas in getChannelKeys order. For example, if
     * two of three channels are connected and their codes are A and B, the result is "A,B". If
     * none are connected, flag stays true and the result is "100".
     */
    private String getChannelTypeData() {
        boolean flag = true;
        StringBuffer channelType = new StringBuffer();
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        for (String key : channelManager.getChannelKeys()) {
            if (!TextUtils.isEmpty(ChannelDataManager.getConnectedChannelID(context, key))) {
                // Adds a comma only between codes, so there is no leading or trailing comma.
                if (channelType.length() > 0) {
                    channelType.append(",");
                }
                channelType.append(channelManager.getChannel(key).getCode());
                flag = false;
            }
        }

        if (flag) {
            channelType.append("100");
        }

        return channelType.toString();
    }

    /**
     * This getter and the ones for client IP, joined country code, region and world below all turn
     * a null or empty session value into "". That keeps put from receiving null and matches the ""
     * default used in the change checks.
     */
    private String getCity() {
        String city = SessionImpl.getInstance().getCity();
        return TextUtils.isEmpty(city) ? new String() : city;
    }

    private String getClientIP() {
        String clientIP = SessionImpl.getInstance().getClientIP();
        return TextUtils.isEmpty(clientIP) ? new String() : clientIP;
    }

    public static RequiredLog getInstance() {
        return CRequiredLogHolder.instance;
    }

    private String getJoinedCountryCode() {
        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        return TextUtils.isEmpty(joinedCountryCode) ? new String() : joinedCountryCode;
    }

    private String getRegion() {
        String region = SessionImpl.getInstance().getRegion();
        return TextUtils.isEmpty(region) ? new String() : region;
    }

    private String getWorld() {
        String world = SessionImpl.getInstance().getWorld();
        return TextUtils.isEmpty(world) ? new String() : world;
    }

    /**
     * Serialises under the instance lock, so callers get a string snapshot rather than the live
     * object.
     */
    synchronized String getRequiredLogElements() {
        return requiredLogJSON.toString();
    }

    /**
     * Each log record gets its own object, built by parsing the snapshot string. Changes to it
     * therefore never reach requiredLogJSON.
     */
    JSONObject getRequiredLogJSONCopy() {
        JSONObject logJSON;
        try {
            // The pattern separates milliseconds with a colon rather than a dot. Locale.US keeps
            // the digits ASCII whatever the device locale is.
            String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(Calendar.getInstance().getTime());
            // A random UUID has 36 characters. Removing its 4 hyphens and upper-casing leaves a
            // 32-character hex key per record.
            String logKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

            logJSON = new JSONObject(getRequiredLogElements());
            logJSON.put("I_Now", nowTime);
            logJSON.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
            logJSON.put("I_LogKey", logKey);
        } catch (JSONException e) {
            e.printStackTrace();
            logJSON = new JSONObject();
        }

        return logJSON;
    }

    /**
     * Called by LogExtensionCache when a key is added. The lock only covers creating and queuing
     * the task. The comparison and the put run later inside the task. The cache value is read when
     * the task runs, not when the event is raised.
     */
    @Override
    public synchronized void notifyElementPut(final Map<String, Object> cache, final String key) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    // Existing keys are overwritten only when the string differs, so repeating the
                    // same value does not notify the listener. A key not yet present always counts
                    // as a change. The value is cast to String, so the cache must hold strings for
                    // these keys.
                    if (requiredLogJSON.has(key)) {
                        String strCurVal = requiredLogJSON.getString(key);
                        String strNewVal = (String) cache.get(key);
                        if (!strCurVal.equals(strNewVal)) {
                            requiredLogJSON.put(key, strNewVal);
                            isUpdated = true;
                        }
                    } else {
                        requiredLogJSON.put(key, (String) cache.get(key));
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    /**
     * A removal notifies the listener only if the key was actually present in the JSON.
     */
    @Override
    public synchronized void notifyElementRemoved(Map<String, Object> cache, final String key) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                if (requiredLogJSON.has(key)) {
                    requiredLogJSON.remove(key);
                    isUpdated = true;
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    /**
     * Same logic as notifyElementPut: an unchanged value is ignored, and a new or different value
     * is stored and reported.
     */
    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> cache, final String key) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    if (requiredLogJSON.has(key)) {
                        String strCurVal = requiredLogJSON.getString(key);
                        String strNewVal = (String) cache.get(key);
                        if (!strCurVal.equals(strNewVal)) {
                            requiredLogJSON.put(key, strNewVal);
                            isUpdated = true;
                        }
                    } else {
                        requiredLogJSON.put(key, (String) cache.get(key));
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // nop
    }

    /**
     * newConfig is ignored. The task re-reads Locale.getDefault() when it runs and updates
     * I_LanguageCD only if it changed.
     */
    @Override
    public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String prevLanguage = requiredLogJSON.optString("I_LanguageCD", "");
                    String newLanguage = Locale.getDefault().toString();

                    if (!prevLanguage.equals(newLanguage)) {
                        requiredLogJSON.put("I_LanguageCD", newLanguage);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    /**
     * Rewrites every common field from the current session and device state, whatever was stored
     * before. Then it copies extension values again, the same way the constructor does. This task
     * never calls the listener, even when values change.
     */
    @Override
    public synchronized void onCreatedSession() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();
                try {
                    requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                    requiredLogJSON.put("I_OS", "1");/* ANDROID */
                    requiredLogJSON.put("I_DeviceOSVersion", android.os.Build.VERSION.RELEASE);
                    requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                    requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                    requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                    requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                    requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                    requiredLogJSON.put("I_ChannelType", "100");
                    requiredLogJSON.put("I_ConnectIP", getClientIP());
                    requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                    requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                    requiredLogJSON.put("I_Region", getRegion());
                    requiredLogJSON.put("I_UDID", getAndroidID(context));
                    // getAdvertisingID again returns the current value and also queues a later
                    // overwrite through its callback.
                    requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                    requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
                    requiredLogJSON.put("I_World", getWorld());
                    requiredLogJSON.put("I_City", getCity());
                    requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

                    for (String key : LogExtensionCache.getInstance().keySet()) {
                        String val = LogExtensionCache.getInstance().get(key);
                        if (val != null) {
                            requiredLogJSON.put(key, val);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Registration is outside the try, so it happens even if a put failed. From then
                // on extension changes arrive through the notifyElement methods.
                LogExtensionCache.getInstance().registerListener(RequiredLog.this);
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    @Override
    public void onDestroy() {
        // nop
    }

    /**
     * Refreshes the player ID and sets the channel type back to "100". optString defaults the
     * missing key to "100", so an absent I_ChannelType is not rewritten and does not count as a
     * change.
     */
    @Override
    public synchronized void onInitializedSession() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String prevPID = requiredLogJSON.optString("I_PID", "");
                    String newPID = SessionImpl.getInstance().getPlayerID();
                    if (!prevPID.equals(newPID)) {
                        requiredLogJSON.put("I_PID", newPID);
                        isUpdated = true;
                    }

                    String prevChannelType = requiredLogJSON.optString("I_ChannelType", "100");
                    if (!prevChannelType.equals("100")) {
                        requiredLogJSON.put("I_ChannelType", "100");
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    @Override
    public void onPause() {
        // nop
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // nop
    }

    /**
     * Only the time zone is refreshed on resume, and the listener is called only if Utils reports
     * a different value from the stored one.
     */
    @Override
    public synchronized void onResume() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String prevTimeZone = requiredLogJSON.optString("I_TimeZone", "");
                    String newTimeZone = Utils.getTimeZoneOnLog();

                    if (!prevTimeZone.equals(newTimeZone)) {
                        requiredLogJSON.put("I_TimeZone", newTimeZone);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    /**
     * Refreshes region, joined country code and channel type. For example, with two connected
     * channels the stored "100" becomes their comma-joined codes and the listener is called once,
     * even if several fields changed.
     */
    @Override
    public synchronized void onSignedSession() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String prevRegion = requiredLogJSON.optString("I_Region", "");
                    String newRegion = getRegion();

                    if (!prevRegion.equals(newRegion)) {
                        requiredLogJSON.put("I_Region", newRegion);
                        isUpdated = true;
                    }

                    String prevJoinedCountryCode = requiredLogJSON.optString("I_JoinedCountryCode", "");
                    String newJoinedCountryCode = getJoinedCountryCode();

                    if (!prevJoinedCountryCode.equals(newJoinedCountryCode)) {
                        requiredLogJSON.put("I_JoinedCountryCode", newJoinedCountryCode);
                        isUpdated = true;
                    }

                    String prevChannelType = requiredLogJSON.optString("I_ChannelType", "100");
                    String newChannelType = getChannelTypeData();

                    if (!prevChannelType.equals(newChannelType)) {
                        requiredLogJSON.put("I_ChannelType", newChannelType);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    @Override
    public void onStop() {
        // nop
    }

    /**
     * actionCode selects which fields to refresh. 1 and 2 refresh the world; 3 and 4 refresh
     * region, joined country code, channel type and player ID; 5 refreshes the channel type only.
     * Every other code changes nothing.
     */
    @Override
    public synchronized void onUpdatedSession(final int actionCode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                switch (actionCode) {
                    case 1:
                    case 2:
                        try {
                            String prevWorld = requiredLogJSON.optString("I_World", "");
                            String newWorld = getWorld();
                            if (!prevWorld.equals(newWorld)) {
                                requiredLogJSON.put("I_World", newWorld);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Each field is compared separately, and isUpdated accumulates across them, so
                    // any single difference is enough to notify the listener once. A JSONException
                    // skips the rest of this case's fields.
                    case 3:
                    case 4:
                        try {
                            String prevRegion = requiredLogJSON.optString("I_Region", "");
                            String newRegion = getRegion();
                            if (!prevRegion.equals(newRegion)) {
                                requiredLogJSON.put("I_Region", newRegion);
                                isUpdated = true;
                            }

                            String prevJoinedCountryCode = requiredLogJSON.optString("I_JoinedCountryCode", "");
                            String newJoinedCountryCode = getJoinedCountryCode();
                            if (!prevJoinedCountryCode.equals(newJoinedCountryCode)) {
                                requiredLogJSON.put("I_JoinedCountryCode", newJoinedCountryCode);
                                isUpdated = true;
                            }

                            String prevChannelType = requiredLogJSON.optString("I_ChannelType", "100");
                            String newChannelType = getChannelTypeData();
                            if (!prevChannelType.equals(newChannelType)) {
                                requiredLogJSON.put("I_ChannelType", newChannelType);
                                isUpdated = true;
                            }

                            String prevPID = requiredLogJSON.optString("I_PID", "");
                            String newPID = SessionImpl.getInstance().getPlayerID();
                            if (!prevPID.equals(newPID)) {
                                requiredLogJSON.put("I_PID", newPID);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            String prevChannelType = requiredLogJSON.optString("I_ChannelType", "100");
                            String newChannelType = getChannelTypeData();
                            if (!prevChannelType.equals(newChannelType)) {
                                requiredLogJSON.put("I_ChannelType", newChannelType);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Unknown codes leave isUpdated false, so the listener is not called.
                    default:
                        // nop
                        break;
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };
        LogManager.LogThread.getInstance().put(task);
    }

    /**
     * Replaces any previous listener; passing null turns notifications off. Tasks read the field
     * when they finish, so the listener in place at that moment is the one called.
     */
    public void setRequiredLogEventListener(RequiredLogEventListener listener) {
        requiredLogEventListener = listener;
    }

    /**
     * Receives only a bare signal. Readers fetch the new values through getRequiredLogJSONCopy or
     * getRequiredLogElements.
     */
    public interface RequiredLogEventListener {
        void onUpdated();
    }
}
