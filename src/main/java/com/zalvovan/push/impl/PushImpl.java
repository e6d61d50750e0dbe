/*
 * Acts as the SDK's push module singleton: session callbacks register this device with the push
 * server or delete a world's registration, and public methods query or change the notice, game and
 * night-notice allow states, send pushes to other players and schedule local notifications through
 * AlarmManager or JobScheduler. The push server URL is cached on session creation, and methods
 * that check it report a not-initialized result until it is set. Allow states are stored as
 * 1000000 plus three decimal digits for notice, game and night notice, where a nonzero digit means
 * on. Server calls run asynchronously through PushNetwork and report through listener callbacks.
 * Device registration is skipped when a saved fingerprint of the push data is unchanged.
 */
package com.zalvovan.push.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import c.g.e.a;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Push.GetAllowPushNotificationListener;
import com.zalvovan.Push.GetUsePushNotificationListListener;
import com.zalvovan.Push.GetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.SendPushNotificationListener;
import com.zalvovan.Push.SetAllowPushNotificationListener;
import com.zalvovan.Push.SetUsePushNotificationListener;
import com.zalvovan.Push.SetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.UsePush;
import com.zalvovan.Push.WorldAllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.push.LocalPushJobService;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the module's shared state: the push URL, the in-memory registration token, the last
 * registered locale, and the force-update and ignore-hour settings. Only one instance exists,
 * obtained through getInstance, and the session drives it through the IRequest callbacks.
 */
public class PushImpl
        implements IRequest {
    @Override
    public void onCreatedSession() {
        // Every method that calls isExistPushUrl depends on this having run; without it they
        // report result 65537 "Not initialized" and make no request.
        pushUrl = SessionImpl.getInstance().getUrl("pushUrl");
    }

    @Override
    public void onInitializedSession() {
        // Clearing the recorded locale means onConfigurationChanged does nothing until
        // updatePushInfo records a new one.
        language = null;
    }

    @Override
    public void onSignedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // After sign-in, registers the device for the signed player with operate type U. The
        // request is still skipped inside updatePushInfo when nothing in the fingerprint has
        // changed.
        updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);

        // Runs after the registration call is started; the registration itself completes
        // asynchronously.
        savePushCustomized();
    }

    /**
     * Only update type 2 with a worldID entry asks the push server to delete that world's
     * registration with operate type D. Any other type, or a map without the worldID key, does
     * nothing. The value is cast to String, so it must be a String.
     */
    public void onUpdateSession(int type, Map<String, Object> params) {
        if (2 == type) {
            if (!params.containsKey("worldID")) {
                return;
            }

            String worldID = (String) params.get("worldID");
            Context context = ActivityManager.getInstance().getApplicationContext();
            updatePush(context, NM_PUSH_OPERATE_TYPE_DELETE, worldID);
        }
    }

    @Override
    public void onUpdatedSession(int status) {
        // Statuses 1, 3 and 4 trigger a re-registration with operate type U; any other status is
        // ignored.
        if ((status == 3)
                || (status == 4)
                || (status == 1)) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Re-register when the locale changed since the last update.
        String language = this.language;
        // language stays null until updatePushInfo passes validation, so no re-registration
        // happens before a first registration attempt. Example: recorded "en_US" and a new default
        // of "ko_KR" trigger an update, and that update records "ko_KR".
        if (language != null && !language.equals(Locale.getDefault().toString())) {
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        }
    }

    /**
     * Constants for push server device operate type
     */
    static final String NM_PUSH_OPERATE_TYPE_UPDATE = "U";
    /**
     * U is sent on sign-in, session status changes and locale changes; D is sent when a world is
     * removed from the session. After a successful D request, the world's saved allow flag is
     * overwritten with -1.
     */
    static final String NM_PUSH_OPERATE_TYPE_DELETE = "D";

    public static final String TAG = "ZalvovanS.Push";

    /**
     * Cap on pending jobs, checked before scheduling. The negative constants that follow are the
     * failure returns of setLocalNotification and setLocalNotificationWithJobScheduler; a
     * successful call returns the generated notification ID instead.
     */
    public final int JOB_MAX_SIZE = 100;
    public final int CAN_NOT_USE_NOTIFICATION_ID = -1;
    public final int ACTIVITY_IS_NULL = -2;
    public final int JOB_SCHEDULER_IS_NULL = -3;
    public final int MORE_THAN_MAX_SIZE = -4;
    public final int SCHEDULE_FAILED = -5;

    private static final int PUSH_CONFIG_OFF = 1;

    /**
     * Callback for getPushInfo. On success jsonData is the server's "device" object; on every
     * failure it is null.
     */
    public interface GetRegistedDataListener {
        /**
         * Push server device data result callback
         *
         * @param result   : Communication Result
         * @param jsonData : json data.
         */
        void onReceived(Result result, JSONObject jsonData);
    }

    public interface InitializeListener {
        /**
         * Push module initialization result callback
         *
         * @param result initialization result
         */
        void onInitialized(Result result);
    }

    /**
     * Callback for updatePushInfo. It is delivered through responseOnUpdate, so it runs on the UI
     * thread whenever an activity is available.
     */
    public interface UpdatePushListener {
        /**
         * updatePushInfo result callback
         *
         * @param result updatePushInfo communication result
         */
        void onUpdated(Result result);
    }

    /**
     * JobService target for setLocalNotificationWithJobScheduler. The constructor sets it only on
     * API 26 and above, so it stays null on older devices.
     */
    private ComponentName mServiceComponent;
    private InitializeListener initializeListener;

    /**
     * When true, updatePushInfo sends the registration even if the fingerprint matches the saved
     * one.
     */
    private boolean isForceUpdate = false;
    /**
     * Only stored and returned here; the default is true.
     */
    private boolean isUsePushUi = true;

    /**
     * The IgnoreTime range is 0 ~ 24.
     */
    private int ignoreStartHour = 0;
    /**
     * Both hours are only stored and read back here. setIgnoreTime clamps each one on its own and
     * does not require start to come before end.
     */
    private int ignoreEndHour = 0;

    /**
     * Push Server's domain url
     */
    private String pushUrl;

    /**
     * Push server registered token
     */
    private String registrationId;

    private String senderId;

    /**
     * Locale string recorded by the latest updatePushInfo call that passed validation. It is null
     * before that and again after onInitializedSession.
     */
    private String language = null;

    /**
     * Initialization-on-demand holder: the JVM creates the instance once, thread-safely, the first
     * time getInstance touches this class. The constructor's context lookup therefore happens on
     * that first call.
     */
    private static class PushImplHolder {
        static final PushImpl instance = new PushImpl();
    }

    public static PushImpl getInstance() {
        return PushImplHolder.instance;
    }


    /**
     * On API 26 and above, resolves the JobService component from the manifest meta-data key
     * net.zalvovan.local.push.custom.jobservice. An empty value, or a class that cannot be loaded,
     * falls back to LocalPushJobService. The application context is read from ActivityManager at
     * construction time.
     */
    private PushImpl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = ActivityManager.getInstance().getApplicationContext();

            String serviceName = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom.jobservice");
            if (TextUtils.isEmpty(serviceName)) {
                mServiceComponent = new ComponentName(context, LocalPushJobService.class);
            } else {
                try {
                    mServiceComponent = new ComponentName(context, Class.forName(serviceName));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "set Zalvovan LocalPushService");
                    mServiceComponent = new ComponentName(context, LocalPushJobService.class);
                }
            }
        }
    }

    private boolean isExistPushUrl() {
        // True only when onCreatedSession stored a non-empty URL.
        if (TextUtils.isEmpty(pushUrl)) return false;

        return true;
    }

    /**
     * Generate unique local notification id.
     *
     * @param context Application Context
     * @return Local Notification ID
     */
    private int generateLocalNotificationID(Context context) {
        // Works as a persistent counter: each call loads the last ID, adds one and saves the
        // result before returning, so consecutive calls give consecutive IDs. Example: saved 41
        // returns 42 and stores 42. The value becomes the PendingIntent request code or the job
        // ID.
        PushDataManager pushDataManager = new PushDataManager(context);

        // load saved id
        int result = pushDataManager.loadCurrentLocalNotificationID();

        // if saved data is out of int range. set default value.
        if (Integer.MAX_VALUE <= result) {
            // Reached only when the saved value equals Integer.MAX_VALUE. Resetting to 0 keeps the
            // increment below from wrapping to a negative ID, so the next ID is 1.
            Log.d(TAG, "Saved current Local Notification ID is max value. set default");

            // default value.
            result = 0;
        }

        // With a saved value of 20140626, the next ID becomes 20140628 instead of 20140627.
        if (20140626 == result) {
            Log.d(TAG, new StringBuffer().append("Saved current Local Notification ID is already defined value. set another value.")
                    .append("\ncurrent value : ").append(20140627)
                    .append("\nchanged value : ").append(20140627)
                    .toString());

            // another value.
            result = 20140627;
        }

        // id range : 1 ~ +2147483647
        result += 1;

        Log.d(TAG, "Generate localNotificationID : " + result);

        // Saved before returning, so the ID is used up even if the caller later fails to schedule
        // anything.
        pushDataManager.saveCurrentLocalNotificationID(result);

        return result;
    }

    /**
     * Generate allowCode
     *
     * @param notice Notice push allow state
     * @param game Game push allow state
     * @param nightNotice Night Notice push allow state
     * @return allow code
     */
    public int generateAllowCode(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
        // Delegates with a null world, so the player's own saved flag supplies the digits for NONE
        // arguments.
        return generateAllowCode(null, notice, game, nightNotice);
    }

    /**
     * Generate allowCode
     *
     * @param worldID World ID
     * @param notice Notice push allow state
     * @param game Game push allow state
     * @param nightNotice Night Notice push allow state
     * @return allow code
     */
    public int generateAllowCode(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
        SessionImpl session = SessionImpl.getInstance();
        // The base digits when nothing is saved are 111, all on. A saved flag replaces them after
        // the 1000000 offset is subtracted; for example, 1000101 gives 101.
        int pushAllowFlag = 111;

        Context context = ActivityManager.getInstance().getApplicationContext();
        PushDataManager pushDataManager = new PushDataManager(context);

        // An empty worldID reads the player-level flag; otherwise the flag saved for that player
        // and world is read.
        if (TextUtils.isEmpty(worldID)) {
            if (true == pushDataManager.isContainPushAllowFlag(session.getPlayerID())) {
                pushAllowFlag = pushDataManager.loadPushAllowFlag(session.getPlayerID()) - 1000000;
            }
        } else {
            if (true == pushDataManager.isContainPushAllowFlag(session.getPlayerID(), worldID)) {
                pushAllowFlag = pushDataManager.loadPushAllowFlag(session.getPlayerID(), worldID) - 1000000;
            }
        }

        // Each argument fills one decimal digit: hundreds for notice, tens for game, ones for
        // night notice. ON writes 1, OFF writes 0, and NONE copies that digit from the saved flag.
        // Example: saved 1000101 with notice NONE, game ON and night OFF gives 100 + 10 + 0 = 110,
        // returned as 1000110.
        int code = 0;
        if (AllowPushNotification.NONE == notice) {
            // For a three-digit stripped flag this takes the hundreds digit: 101 / 10 / 10 = 1.
            code += ((pushAllowFlag / 10) / 10) * 100;
        } else if (AllowPushNotification.ON == notice) {
            code += 100;
        }

        if (AllowPushNotification.NONE == game) {
            // Takes the tens digit: 101 / 10 % 10 = 0, so a NONE game stays off.
            code += ((pushAllowFlag / 10) % 10) * 10;
        } else if (AllowPushNotification.ON == game) {
            code += 10;
        }

        if (AllowPushNotification.NONE == nightNotice) {
            code += (pushAllowFlag % 10);
        } else if (AllowPushNotification.ON == nightNotice) {
            code += 1;
        }

        // The offset makes the stored code seven digits, so an all-off code is 1000000, which is
        // the value isCanUseNotification treats as disabled.
        code += 1000000;
        return code;
    }

    /**
     * Reverses generateAllowCode: it strips the 1000000 offset and turns each digit into ON when
     * nonzero and OFF when zero. Example: 1000101 gives notice ON, game OFF, night notice ON, and
     * the default world flag 1000110 gives ON, ON, OFF.
     */
    private WorldAllowPushNotification createWorldAllowPushNotification(
            String worldID, int allowFlag) {
        allowFlag -= 1000000;
        AllowPushNotification notice =
                (0 == ((allowFlag / 10) / 10)) ? AllowPushNotification.OFF : AllowPushNotification.ON;
        AllowPushNotification game =
                (0 == ((allowFlag / 10) % 10)) ? AllowPushNotification.OFF : AllowPushNotification.ON;
        AllowPushNotification nightNotice =
                (0 == (allowFlag % 10)) ? AllowPushNotification.OFF : AllowPushNotification.ON;

        return new WorldAllowPushNotification(worldID, notice, game, nightNotice);
    }

    private String getRegistrationId(Context context) {
        // Reads the token saved in PushDataManager, not the registrationId field; the allow-state
        // requests use this saved copy.
        PushDataManager pushDataManager = new PushDataManager(context);

        String result = pushDataManager.loadRegistrationId();

        return result;
    }

    /**
     * Whether push notifications are allowed for the current player.
     *
     * @param context : Application Context
     */
    public static boolean isCanUseNotification(Context context) {
        PushDataManager pushDataManager = new PushDataManager(context);

        // Returns false only when the player's stored flag is exactly 1000000, meaning all three
        // digits are off. Any other stored value, such as 1000100, counts as usable.
        return 1000000 != pushDataManager.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
    }

    /**
     * Push Server domain info save
     */
    private void savePushCustomized() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String customizePush = SessionImpl.getInstance().getUrl("customizedPush");
        // commit writes synchronously on the calling thread, here the sign-in callback, and its
        // success result is not checked.
        SharedPreferences pref = context.getSharedPreferences("NM_PUSH_CUSTOM",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("customizedPush", customizePush);
        editor.commit();
    }

    /**
     * Refreshes the registration token, then registers. The token last written to the
     * FcmRefreshedToken preferences is copied into PushDataManager and reloaded into the
     * registrationId field, which updatePushInfo validates, so this copy must happen before that
     * call. Nothing happens when usePush is off in Configuration, and the outcome is only logged.
     */
    private void updatePush(Context context, String operateType) {
        if (!Configuration.getUsePush()) {
            Log.v(TAG, "try to updatePush. but usePush is false");
            return;
        }

        // Uses the Android ID when available and otherwise the session's device key;
        // updatePushInfo rejects an empty result.
        String deviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "updatePush. AndroidID is null");
            deviceKey = SessionImpl.getInstance().getDeviceKey();
        }

        String playerID = SessionImpl.getInstance().getPlayerID();
        String gameToken = SessionImpl.getInstance().getGameToken();

        Log.d(TAG, "loadRegistrationId");
        String refreshedToken = context.getSharedPreferences("FcmRefreshedToken", Context.MODE_PRIVATE)
                .getString("fcmRegistrationId", null);

        PushDataManager pushDataManager = new PushDataManager(context);
        pushDataManager.saveRegistrationId(refreshedToken);
        registrationId = pushDataManager.loadRegistrationId();

        // Sends the player-level allow flag. The world that gets registered is whatever
        // session.getWorld() returns inside updatePushInfo.
        updatePushInfo(context, playerID, pushDataManager.loadPushAllowFlag(playerID), deviceKey, gameToken, operateType,
                new UpdatePushListener() {
                    @Override
                    public void onUpdated(Result result) {
                        Log.v(TAG, "updatePushInfo " + result);
                    }
                });
    }

    /**
     * World-specific variant used for deletion. Unlike the two-argument version it does not
     * refresh the token, so it relies on registrationId having been set by an earlier updatePush
     * or setRegistrationId. An empty field makes updatePushInfo fail with "registrationId is
     * null".
     */
    private void updatePush(Context context, String operateType, String worldID) {
        if (!Configuration.getUsePush()) {
            Log.v(TAG, "try to updatePush. but usePush is false");
            return;
        }

        String deviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "updatePush. AndroidID is null");
            deviceKey = SessionImpl.getInstance().getDeviceKey();
        }

        String playerID = SessionImpl.getInstance().getPlayerID();
        String gameToken = SessionImpl.getInstance().getGameToken();

        PushDataManager pushDataManager = new PushDataManager(context);
        updatePushInfo(context, playerID, pushDataManager.loadPushAllowFlag(playerID), deviceKey, gameToken, operateType,
                worldID, new UpdatePushListener() {
                    @Override
                    public void onUpdated(Result result) {
                        Log.v(TAG, "updatePushInfo " + result);
                    }
                });
    }

    public void setIsUsePushUi(boolean isUsePushUi) {
        this.isUsePushUi = isUsePushUi;
    }

    public boolean getIsUsePushUi() {
        return isUsePushUi;
    }

    public void setIsForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
    }

    public void setDefaultInitializeListener() {
        this.initializeListener = null;
    }

    public void setIgnoreTime(int ignoreStartHour, int ignoreEndHour) {
        // Each hour outside 0..24 is logged and replaced with 0 independently. Example:
        // setIgnoreTime(22, 30) stores 22 and 0.
        if (ignoreStartHour < 0 || 24 < ignoreStartHour) {
            Log.e(TAG, "Wrong value ignoreStartHour : " + ignoreStartHour + "\nset ignoreStartHour 0");
            ignoreStartHour = 0;
        }

        if (ignoreEndHour < 0 || 24 < ignoreEndHour) {
            Log.e(TAG, "Wrong value ignoreEndHour : " + ignoreEndHour + "\nset ignoreEndHour 0");
            ignoreEndHour = 0;
        }

        this.ignoreStartHour = ignoreStartHour;
        this.ignoreEndHour = ignoreEndHour;

        Log.i(TAG, new StringBuffer().append("setIgnoreTime Called")
                .append("\nignoreStartHour : ").append(ignoreStartHour)
                .append("\nignoreEndHour : ").append(ignoreEndHour)
                .toString());
    }

    public int getIgnoreStartHour() {
        return ignoreStartHour;
    }

    public int getIgnoreEndHour() {
        return ignoreEndHour;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * Sets only the in-memory token; updatePushInfo saves it through PushDataManager after a
     * successful server response.
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public InitializeListener getInitializeListener() {
        return initializeListener;
    }

    public void getUseLocalPushNotificationList(Context context, GetUsePushNotificationListListener getUsePushNotificationListListener) {
        // Reads the saved list synchronously and always reports code 0. An empty list means
        // nothing was saved or the saved JSON could not be read.
        List<UsePush> list = getUsePushList(context);

        getUsePushNotificationListListener.onGet(new Result(0, "Success"), list);
    }

    /**
     * Parses the saved JSON array of objects carrying isUse and notificationID. Empty storage
     * gives an empty list. On a JSONException, the entries parsed before the failure are kept and
     * the rest are dropped.
     */
    private static List<UsePush> getUsePushList(Context context) {
        PushDataManager pushDataManager = new PushDataManager(context);
        String savedUseLocalNotificationJson = pushDataManager.loadUseLocalNotifications();

        List<UsePush> list = new ArrayList<UsePush>();

        if (!TextUtils.isEmpty(savedUseLocalNotificationJson)) {
            // make list
            try {
                JSONArray jsonArray = new JSONArray(savedUseLocalNotificationJson);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boolean use = jsonObject.getBoolean("isUse");
                    int notificationID = jsonObject.getInt("notificationID");

                    UsePush usePush = new UsePush(notificationID, use);
                    list.add(usePush);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * An ID is blocked only if some saved entry with that ID has isUse false; an ID with no entry
     * is allowed. Example: with entries (5, true) and (7, false), ID 7 returns false while 5 and 9
     * return true.
     */
    public static boolean isCanUseLocalNotification(Context context, int notificationID) {
        List<UsePush> list = getUsePushList(context);
        for (UsePush usePush : list) {
            if (usePush.getNotificationID() != notificationID)
                continue;

            if (!usePush.isUse()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Persists the flag synchronously and always reports success. setLocalNotification and
     * setLocalNotificationWithJobScheduler read it when they schedule.
     */
    public void setUseLocalPushNotification(Context context, boolean flag, int notificationID, SetUsePushNotificationListener setUsePushNotificationListener) {
        PushDataManager pushDataManager = new PushDataManager(context);

        pushDataManager.saveUseLocalNotifications(flag, notificationID);

        Log.d(TAG, new StringBuffer().append("Saved usePushNotification use : ").append(flag).append(", notificationID : ").append(notificationID).toString());

        setUsePushNotificationListener.onSet(new Result(0, "Success"));
    }

    /**
     * Request the device information registered at the push server.
     *
     * @param context                 : Application Context
     * @param getRegistedDataListener : Result callback
     */
    public void getPushInfo(Context context, final GetRegistedDataListener getRegistedDataListener) {
        // The pre-checks report through the listener only when it is non-null, and they stop
        // before any network call.
        if (false == isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != getRegistedDataListener)
                getRegistedDataListener.onReceived(new Result(65537, "Not initialized"), null);
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != getRegistedDataListener)
                getRegistedDataListener.onReceived(new Result(196610, "Context is null"), null);
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "pushUrl is null");
            if (null != getRegistedDataListener)
                getRegistedDataListener.onReceived(new Result(196610, "pushUrl is null"), null);
            return;
        }

        SessionImpl session = SessionImpl.getInstance();
        // Falls back to the session's device key when no Android ID is available; the server
        // lookup below is keyed by this device key alone.
        String deviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "getPushInfo. AndroidID is null");
            deviceKey = session.getDeviceKey();
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            if (null != getRegistedDataListener)
                getRegistedDataListener.onReceived(new Result(196610, "deviceKey is null"), null);
            return;
        }

        // HTTP REST API(Asynchronous) execute
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing errorCode defaults to -1 and is reported as a server error.
                        // Only errorCode 0 passes the "device" object on; a missing "device" key
                        // throws into the JSONException branch, which reports 196613.
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            JSONObject device = jsonObject.getJSONObject("device");
                            Log.i(TAG, "pushInfo : " + device);
                            getRegistedDataListener.onReceived(result, device);
                        } else {
                            Result errorResult = new Result(65538, "get push data server error. errorCode : " + errorCode);
                            getRegistedDataListener.onReceived(errorResult, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result errorResult = new Result(196613, e.getMessage());
                        getRegistedDataListener.onReceived(errorResult, null);
                    }
                } else {
                    getRegistedDataListener.onReceived(result, null);
                }
            }
        };

        PushNetwork.getDevicesV3(pushUrl, deviceKey, httpListener);
    }

    /**
     * Request the push allow state of the user.
     *
     * @param context                          : Application Context
     * @param userKey                          : User key
     * @param getAllowPushNotificationListener : Result callback
     */
    public void requestAllowPush(Context context, String userKey,
                                 final GetAllowPushNotificationListener getAllowPushNotificationListener) {
        // Every failure path, local or remote, reports all three states as OFF along with the
        // error result, so callers must check the result before using the states.
        if (false == isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != getAllowPushNotificationListener) {
                AllowPushNotification off = AllowPushNotification.OFF;
                getAllowPushNotificationListener.onGet(new Result(65537, -111002, "Not initialized"), off, off, off);
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != getAllowPushNotificationListener) {
                AllowPushNotification off = AllowPushNotification.OFF;
                getAllowPushNotificationListener.onGet(new Result(196610, -111003, "Context is null"), off, off, off);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "push url is null");
            if (null != getAllowPushNotificationListener) {
                AllowPushNotification off = AllowPushNotification.OFF;
                getAllowPushNotificationListener.onGet(new Result(196610, -111002, "push url is null"), off, off, off);
            }
            return;
        }

        // Uses the token saved in PushDataManager, so the request cannot be made until a
        // registration has stored one.
        String savedRegistrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(savedRegistrationId)) {
            Log.e(TAG, "registrationId is null");
            if (null != getAllowPushNotificationListener) {
                AllowPushNotification off = AllowPushNotification.OFF;
                getAllowPushNotificationListener.onGet(new Result(196610, -111100, "registrationId is null"), off, off, off);
            }
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "userKey is null");
            if (null != getAllowPushNotificationListener) {
                AllowPushNotification off = AllowPushNotification.OFF;
                getAllowPushNotificationListener.onGet(new Result(196610, -111103, "userKey is null"), off, off, off);
            }
            return;
        }

        // HTTP REST API(Asynchronous) execute
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Each of the three fields defaults to false, so a field missing from
                        // resultData reads as OFF.
                        if (true == jsonObject.optBoolean("success", false)) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");
                            AllowPushNotification notice = resultData.optBoolean("allowNoticePush", false)
                                    ? AllowPushNotification.ON : AllowPushNotification.OFF;
                            AllowPushNotification game = resultData.optBoolean("allowGamePush", false)
                                    ? AllowPushNotification.ON : AllowPushNotification.OFF;
                            AllowPushNotification nightNotice = resultData.optBoolean("allowNightNoticePush", false)
                                    ? AllowPushNotification.ON : AllowPushNotification.OFF;
                            getAllowPushNotificationListener.onGet(result, notice, game, nightNotice);
                        } else {
                            // The server's errorCode becomes the detail code of the result; optInt
                            // returns 0 when it is absent.
                            int errorCode = jsonObject.optInt("errorCode");
                            Result errorResult = new Result(65538, errorCode,
                                    "get allow push server error. errorCode : " + errorCode);
                            AllowPushNotification off = AllowPushNotification.OFF;
                            getAllowPushNotificationListener.onGet(errorResult, off, off, off);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result errorResult = new Result(196613, -111004, e.getMessage());
                        AllowPushNotification off = AllowPushNotification.OFF;
                        getAllowPushNotificationListener.onGet(errorResult, off, off, off);
                    }
                } else {
                    AllowPushNotification off = AllowPushNotification.OFF;
                    getAllowPushNotificationListener.onGet(result, off, off, off);
                }
            }
        };

        PushNetwork.getAllowPush(pushUrl, savedRegistrationId, userKey, httpListener);
    }

    /**
     * Update the push allow state of the user.
     *
     * @param context                          : Application Context
     * @param userKey                          : User key
     * @param notice                           : Notice push allow state
     * @param game                             : Game push allow state
     * @param nightNotice                      : Night notice push allow state
     * @param gameToken                        : Security key with the game server
     * @param setAllowPushNotificationListener : Result callback
     */
    public void requestUpdateAllowPush(final Context context, final String userKey,
                                       final AllowPushNotification notice,
                                       final AllowPushNotification game,
                                       final AllowPushNotification nightNotice,
                                       String gameToken,
                                       final SetAllowPushNotificationListener setAllowPushNotificationListener) {
        // The listener must be non-null, because every path calls it directly.
        if (false == isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            setAllowPushNotificationListener.onSet(new Result(65537, -110002, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            setAllowPushNotificationListener.onSet(new Result(196610, -110003, "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.w(TAG, "pushUrl is null");
            setAllowPushNotificationListener.onSet(new Result(196609, -110002, "pushUrl is null"));
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.w(TAG, "userKey is null");
            setAllowPushNotificationListener.onSet(new Result(196609, -110103, "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.w(TAG, "gameToken is null");
            setAllowPushNotificationListener.onSet(new Result(196609, -110001, "gameToken is null"));
            return;
        }

        String savedRegistrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(savedRegistrationId)) {
            Log.e(TAG, "registrationId is null");
            setAllowPushNotificationListener.onSet(new Result(65538, -110100, "registrationId is null"));
            return;
        }

        AllowPushNotification none = AllowPushNotification.NONE;
        // At least one state must be ON or OFF; NONE for all three is rejected before any request.
        if (none == notice && none == game && none == nightNotice) {
            Log.e(TAG, "Notice push, game push, night notice push is none");
            setAllowPushNotificationListener.onSet(new Result(65538, -110101, "Notice push, game push, night notice push is none"));
            return;
        }

        // HTTP REST API(Asynchronous) execute
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (true == jsonObject.optBoolean("success")) {
                            // On success the stored flag is rebuilt locally, so a NONE argument
                            // keeps that digit of the player's previous flag rather than taking
                            // any server value. Example: a previous flag of 1000111 with OFF,
                            // NONE, NONE stores 1000011.
                            int allowCode = generateAllowCode(notice, game, nightNotice);
                            new PushDataManager(context.getApplicationContext()).savePushAllowFlag(userKey, allowCode);
                            setAllowPushNotificationListener.onSet(result);
                            return;
                        }

                        // Any response without success set to true becomes code 65538 carrying the
                        // server errorCode, or -1 when that is absent.
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        setAllowPushNotificationListener.onSet(new Result(65538, errorCode, "Push update error code : " + errorCode));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setAllowPushNotificationListener.onSet(new Result(196613, -110004, e.getMessage()));
                    }
                } else {
                    // A transport failure is wrapped as code 65538 with detail -110000, and the
                    // original result appears only in the message text.
                    setAllowPushNotificationListener.onSet(new Result(65538, -110000, "Push update error " + result));
                }
            }
        };

        PushNetwork.postAllowPush(pushUrl, savedRegistrationId, notice, game, nightNotice, userKey, gameToken,
                Utils.getAppVersion(context), httpListener);
    }

    /**
     * Update the push allow state per world.
     *
     * @param context                                 : Application Context
     * @param worldAllowPushNotifications             : Allow states per world
     * @param setWorldsAllowPushNotificationListener  : Result callback
     */
    public void requestUpdateWorldsAllowPush(Context context,
                                             List<WorldAllowPushNotification> worldAllowPushNotifications,
                                             final SetWorldsAllowPushNotificationListener setWorldsAllowPushNotificationListener) {
        // World settings go to the session's columbusPushUrl, not pushUrl, so onCreatedSession
        // does not initialize this path.
        String columbusPushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");
        if (TextUtils.isEmpty(columbusPushUrl)) {
            Log.e(TAG, "Not initialized");
            if (null != setWorldsAllowPushNotificationListener)
                setWorldsAllowPushNotificationListener.onSet(new Result(65537, -112002, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            setWorldsAllowPushNotificationListener.onSet(new Result(196610, -112003, "Context is null"));
            return;
        }

        String savedRegistrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(savedRegistrationId)) {
            Log.e(TAG, "registrationId is null");
            setWorldsAllowPushNotificationListener.onSet(new Result(65538, -112100, "registrationId is null"));
            return;
        }

        if (null == worldAllowPushNotifications || 0 == worldAllowPushNotifications.size()) {
            Log.e(TAG, "worldAllowPushNotifications is null or empty");
            setWorldsAllowPushNotificationListener.onSet(new Result(196610, -112101, "worldAllowPushNotifications is null or empty"));
            return;
        }

        // Maps each non-empty worldID to its merged allow code, where a NONE digit comes from that
        // world's own saved flag, or from 111 when none is saved. A repeated worldID keeps the
        // code of its last entry.
        final Map allowMap = new HashMap<>();
        for (WorldAllowPushNotification worldAllowPushNotification : worldAllowPushNotifications) {
            String worldID = worldAllowPushNotification.getWorldID();
            if (TextUtils.isEmpty(worldID)) {
                Log.e(TAG, "worldID is null or empty. skip...");
                continue;
            }

            allowMap.put(worldID, generateAllowCode(worldID, worldAllowPushNotification.getNotice(),
                    worldAllowPushNotification.getGame(), worldAllowPushNotification.getNightNotice()));
        }

        // Created before the request so that the callback can save results without touching the
        // context again.
        final PushDataManager fpushDataManager = new PushDataManager(context.getApplicationContext());

        // HTTP REST API(Asynchronous) execute
        PushNetwork.postWorldsAllowPush(columbusPushUrl, savedRegistrationId, allowMap, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (true == jsonObject.optBoolean("success", false)) {
                            // The whole map is saved under the current session player only after
                            // the server confirms; nothing is stored on failure.
                            fpushDataManager.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), allowMap);
                            setWorldsAllowPushNotificationListener.onSet(result);
                            return;
                        }

                        String resultData = jsonObject.optString("resultData");
                        int errorCode = jsonObject.optInt("errorCode");
                        setWorldsAllowPushNotificationListener.onSet(new Result(65538, errorCode, resultData));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setWorldsAllowPushNotificationListener.onSet(new Result(196613, -112004, e.getMessage()));
                    }
                } else {
                    setWorldsAllowPushNotificationListener.onSet(new Result(65538, -112000, "Push update error " + result));
                }
            }
        });
    }

    /**
     * Request the push allow state per world.
     *
     * @param context                                : Application Context
     * @param getWorldsAllowPushNotificationListener : Result callback
     */
    public void requestWorldsAllowPush(Context context,
                                       final GetWorldsAllowPushNotificationListener getWorldsAllowPushNotificationListener) {
        // Reads per-world settings from columbusPushUrl and caches each one locally after a
        // successful response.
        String columbusPushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");
        if (TextUtils.isEmpty(columbusPushUrl)) {
            Log.e(TAG, "Not initialized");
            if (null != getWorldsAllowPushNotificationListener)
                getWorldsAllowPushNotificationListener.onGet(new Result(65537, -113002, "Not initialized"), null);
            return;
        }

        String savedRegistrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(savedRegistrationId)) {
            Log.e(TAG, "registrationId is null");
            if (null != getWorldsAllowPushNotificationListener)
                getWorldsAllowPushNotificationListener.onGet(new Result(196610, -113100, "registrationId is null"), null);
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != getWorldsAllowPushNotificationListener)
                getWorldsAllowPushNotificationListener.onGet(new Result(196610, -113003, "Context is null"), null);
            return;
        }

        final PushDataManager fpushDataManager = new PushDataManager(context.getApplicationContext());

        // HTTP REST API(Asynchronous) execute
        PushNetwork.getWorldAllowPush(columbusPushUrl, savedRegistrationId, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (true == jsonObject.optBoolean("success")) {
                            Map<String, Object> resultData = Utils.toMap(jsonObject.getJSONObject("resultData"));
                            List<WorldAllowPushNotification> list = new ArrayList<WorldAllowPushNotification>();
                            for (String worldID : resultData.keySet()) {
                                // Fall back to the player's flag when the server has no value for the world.
                                int allowFlag = fpushDataManager.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
                                // A null or zero value keeps the player's flag. Example:
                                // resultData {w1: 1000101, w2: 0} with player flag 1000111 yields
                                // w1 as notice ON, game OFF, night ON and w2 as all ON, and both
                                // are saved per world. Values are cast to Integer, so the server
                                // must send integers.
                                if (resultData.get(worldID) != null && ((Integer) resultData.get(worldID)).intValue() != 0) {
                                    allowFlag = (Integer) resultData.get(worldID);
                                }

                                list.add(createWorldAllowPushNotification(worldID, allowFlag));
                                fpushDataManager.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), worldID, allowFlag);
                            }

                            getWorldsAllowPushNotificationListener.onGet(result, list);
                            return;
                        }

                        // A failure response passes the server's resultData text as the message,
                        // together with a null list.
                        String resultData = jsonObject.optString("resultData");
                        int errorCode = jsonObject.optInt("errorCode");
                        getWorldsAllowPushNotificationListener.onGet(new Result(65538, errorCode, resultData), null);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getWorldsAllowPushNotificationListener.onGet(new Result(196613, -113004, e.getMessage()), null);
                    }
                } else {
                    getWorldsAllowPushNotificationListener.onGet(new Result(65538, -113000, "Push request error " + result), null);
                }
            }
        });
    }

    /**
     * Register push information to the Push server to receive push messages.
     *
     * @param context   : Application Context
     * @param playerID  : Player ID
     * @param allowFlag : Notification Information
     * @param deviceKey : Device key
     * @param gameToken : Security key with the game server
     */
    public void updatePushInfo(final Context context, final String playerID, final int allowFlag,
                               final String deviceKey, final String gameToken,
                               final UpdatePushListener updatePushListener) {
        // Defaults the operate type to U.
        updatePushInfo(context, playerID, allowFlag, deviceKey, gameToken, NM_PUSH_OPERATE_TYPE_UPDATE, updatePushListener);
    }

    /**
     * Register push information to the Push server to receive push messages.
     *
     * @param context   : Application Context
     * @param playerID  : Player ID
     * @param allowFlag : Notification Information
     * @param deviceKey : Device key
     * @param gameToken : Security key with the game server
     */
    public void updatePushInfo(final Context context, final String playerID, final int allowFlag,
                               final String deviceKey, final String gameToken, final String operateType,
                               final UpdatePushListener updatePushListener) {
        // The validation order sets the reported code: usePush off gives 196611 and a missing push
        // URL 65537, followed by checks for a null context, an empty gameToken, playerID or
        // deviceKey, an empty registrationId field and an empty operateType. Each failure returns
        // through responseOnUpdate without a request.
        if (!Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            responseOnUpdate(updatePushListener, new Result(196611,
                    "usePush is false. If you use this API, set usePush true first"));
            return;
        }

        if (false == isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            responseOnUpdate(updatePushListener, new Result(65537, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            responseOnUpdate(updatePushListener, new Result(196610, "Context is null"));
            return;
        }

        // Post body validation check
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            responseOnUpdate(updatePushListener, new Result(196609, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(playerID)) {
            Log.e(TAG, "userKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "deviceKey is null"));
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            responseOnUpdate(updatePushListener, new Result(65538, "registrationId is null"));
            return;
        }

        if (TextUtils.isEmpty(operateType)) {
            Log.e(TAG, "operateType is null");
            responseOnUpdate(updatePushListener, new Result(65538, "operateType is null"));
            return;
        }

        // Recorded before the skip check, so onConfigurationChanged compares against this locale
        // even when no request is sent.
        this.language = Locale.getDefault().toString();

        SessionImpl session = SessionImpl.getInstance();

        // Used for compare with exist push information.
        final String fpushInfo = new StringBuffer()
                .append("SDKVersion=").append(Configuration.getSDKVersion())
                .append(",PlayerID=").append(playerID)
                .append(",RegistrationID=").append(registrationId)
                .append(",AppVersion=").append(Utils.getAppVersion(context))
                .append(",Locale=").append(this.language)
                .append(",CountryCode=").append(session.getCountryCode())
                .append(",JoinedCountryCode=").append(session.getJoinedCountryCode())
                .append(",Region=").append(session.getRegion())
                .append(",TimeZone=").append(Utils.getTimeZoneOnLog())
                .append(",Zone=").append(Configuration.getZone())
                .toString();

        final PushDataManager fpushDataManager = new PushDataManager(context.getApplicationContext());
        // The fingerprint saved after the last accepted registration; it is empty before the first
        // success.
        final String savedPushInfo = fpushDataManager.loadPushInfo();

        // Push allow
        boolean isContainWorldID = true;
        // The world comes from the session. With no world, the check below is skipped and the
        // fingerprint alone decides.
        final String worldID = session.getWorld();
        if (worldID != null) {
            // For U, the request may be skipped only if this player already has a flag for the
            // world; for D, only if it has none. Example: same fingerprint, operate U, and world
            // w1 without a saved flag forces a request, so the default flag gets written.
            if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                isContainWorldID = fpushDataManager.isContainPushAllowFlag(playerID, worldID);
            } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                isContainWorldID = !fpushDataManager.isContainPushAllowFlag(playerID, worldID);
            }
        }

        // DB update check
        boolean isSaveDb = !TextUtils.isEmpty(savedPushInfo) && fpushInfo.equals(savedPushInfo) ? true : false;
        isSaveDb = isSaveDb && isContainWorldID;

        // Skips the network call and reports code 0 "Success" when the fingerprint matches the
        // saved one and the world state fits, unless isForceUpdate is set. An empty saved
        // fingerprint always forces the request.
        if (false == isForceUpdate && true == isSaveDb) {
            Log.v(TAG, fpushInfo + "\nall data is equals. not updated");
            responseOnUpdate(updatePushListener, new Result(0, "Success"));
            return;
        }

        // HTTP REST API(Asynchronous) execute
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only errorCode 0 counts as success; a missing errorCode defaults to -1
                        // and is reported as a failure with nothing saved.
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            // The token and fingerprint are saved only after the server accepts,
                            // so after a failed request the next call sends again.
                            fpushDataManager.saveRegistrationId(registrationId);
                            fpushDataManager.savePushInfo(fpushInfo);

                            if (worldID != null) {
                                if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                                    if (!fpushDataManager.isContainPushAllowFlag(playerID, worldID)) {
                                        // A world first registered with U gets the default flag
                                        // 1000110, read as notice ON, game ON, night notice OFF. D
                                        // overwrites an existing world flag with -1.
                                        fpushDataManager.savePushAllowFlag(playerID, worldID, 1000110);
                                    }
                                } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                                    if (fpushDataManager.isContainPushAllowFlag(playerID, worldID)) {
                                        fpushDataManager.savePushAllowFlag(playerID, worldID, -1);
                                    }
                                }
                            }

                            // The listener is notified before the analytics call is made.
                            responseOnUpdate(updatePushListener, result);
                            ZalvovanLog.updatePush();
                        } else {
                            responseOnUpdate(updatePushListener, new Result(65538,
                                    new StringBuffer().append("Push update error code : ").append(errorCode).toString()));
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseOnUpdate(updatePushListener, new Result(196613, e.getMessage()));
                    }
                } else {
                    responseOnUpdate(updatePushListener, new Result(65538,
                            new StringBuffer().append("Push update error ").append(result).toString()));
                }
            }
        };

        // Sends the player-level allowFlag passed in; worldID may be null.
        PushNetwork.postDevicesV3(pushUrl, registrationId, deviceKey, allowFlag,
                playerID, gameToken, Utils.getAppVersion(context), operateType, worldID, httpListener);
    }

    /**
     * Same flow as the overload above, except that the world comes from the worldID argument and
     * the fingerprint has no Zone segment.
     */
    public void updatePushInfo(final Context context, final String playerID, final int allowFlag,
                               final String deviceKey, final String gameToken, final String operateType, final String worldID,
                               final UpdatePushListener updatePushListener) {
        if (!Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            responseOnUpdate(updatePushListener, new Result(196611,
                    "usePush is false. If you use this API, set usePush true first"));
            return;
        }

        if (false == isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            responseOnUpdate(updatePushListener, new Result(65537, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            responseOnUpdate(updatePushListener, new Result(196610, "Context is null"));
            return;
        }

        // Post body validation check
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            responseOnUpdate(updatePushListener, new Result(196609, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(playerID)) {
            Log.e(TAG, "userKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "deviceKey is null"));
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            responseOnUpdate(updatePushListener, new Result(65538, "registrationId is null"));
            return;
        }

        if (TextUtils.isEmpty(operateType)) {
            Log.e(TAG, "operateType is null");
            responseOnUpdate(updatePushListener, new Result(65538, "operateType is null"));
            return;
        }

        this.language = Locale.getDefault().toString();

        SessionImpl session = SessionImpl.getInstance();

        // Used for compare with exist push information.
        final String fpushInfo = new StringBuffer()
                .append("SDKVersion=").append(Configuration.getSDKVersion())
                .append(",PlayerID=").append(playerID)
                .append(",RegistrationID=").append(registrationId)
                .append(",AppVersion=").append(Utils.getAppVersion(context))
                .append(",Locale=").append(this.language)
                .append(",CountryCode=").append(session.getCountryCode())
                .append(",JoinedCountryCode=").append(session.getJoinedCountryCode())
                .append(",Region=").append(session.getRegion())
                .append(",TimeZone=").append(Utils.getTimeZoneOnLog())
                .toString();

        final PushDataManager fpushDataManager = new PushDataManager(context.getApplicationContext());
        final String savedPushInfo = fpushDataManager.loadPushInfo();

        // Push allow
        boolean isContainWorldID = true;
        // A null worldID leaves the skip decision to the fingerprint alone.
        if (worldID != null) {
            if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                isContainWorldID = fpushDataManager.isContainPushAllowFlag(playerID, worldID);
            } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                isContainWorldID = !fpushDataManager.isContainPushAllowFlag(playerID, worldID);
            }
        }

        // DB update check
        boolean isSaveDb = !TextUtils.isEmpty(savedPushInfo) && fpushInfo.equals(savedPushInfo) ? true : false;
        isSaveDb = isSaveDb && isContainWorldID;

        if (false == isForceUpdate && true == isSaveDb) {
            Log.v(TAG, fpushInfo + "\nall data is equals. not updated");
            responseOnUpdate(updatePushListener, new Result(0, "Success"));
            return;
        }

        // HTTP REST API(Asynchronous) execute
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            fpushDataManager.saveRegistrationId(registrationId);
                            fpushDataManager.savePushInfo(fpushInfo);

                            if (worldID != null) {
                                if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                                    if (!fpushDataManager.isContainPushAllowFlag(playerID, worldID)) {
                                        // Same world bookkeeping as above: the default 1000110
                                        // after U and -1 after D, each written only when the
                                        // opposite state was found.
                                        fpushDataManager.savePushAllowFlag(playerID, worldID, 1000110);
                                    }
                                } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                                    if (fpushDataManager.isContainPushAllowFlag(playerID, worldID)) {
                                        fpushDataManager.savePushAllowFlag(playerID, worldID, -1);
                                    }
                                }
                            }

                            responseOnUpdate(updatePushListener, result);
                            ZalvovanLog.updatePush();
                        } else {
                            responseOnUpdate(updatePushListener, new Result(65538,
                                    new StringBuffer().append("Push update error code : ").append(errorCode).toString()));

                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseOnUpdate(updatePushListener, new Result(196613, e.getMessage()));
                    }
                } else {
                    responseOnUpdate(updatePushListener, new Result(65538,
                            new StringBuffer().append("Push update error ").append(result).toString()));
                }
            }
        };

        PushNetwork.postDevicesV3(pushUrl, registrationId, deviceKey, allowFlag,
                playerID, gameToken, Utils.getAppVersion(context), operateType, worldID, httpListener);
    }

    /**
     * Delivers the result to UpdatePushListener, on the UI thread when an activity is available.
     *
     * @param updatePushListener result callback
     * @param result             result to deliver
     */
    private void responseOnUpdate(final UpdatePushListener updatePushListener,
                                  final Result result) {
        // A null listener drops the result silently. Without a current activity, the listener runs
        // on the calling thread; otherwise it is posted to the UI thread, where runOnUiThread runs
        // it at once if already on that thread.
        if (updatePushListener == null) return;

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is null");
            updatePushListener.onUpdated(result);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePushListener.onUpdated(result);
            }
        });
    }

    /**
     * Send the message to a specific player.
     *
     * @param context                      : Application Context
     * @param pushMessage                  : Notification Message to send.
     * @param toPlayerIDList               : List of receiving player IDs
     * @param pushOption                   : Additional values put into the push message.
     * @param sendPushNotificationListener : Result callback interface for sending push.
     */
    public void sendPush(final Context context,
                         String pushMessage,
                         List<String> toPlayerIDList,
                         Map<String, Object> pushOption,
                         final SendPushNotificationListener sendPushNotificationListener) {
        // The pre-checks stop with distinct detail codes before any request, and the listener may
        // be null on every path.
        if (false == isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != sendPushNotificationListener)
                sendPushNotificationListener.onSend(new Result(65537, -109002, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != sendPushNotificationListener)
                sendPushNotificationListener.onSend(new Result(196610, -109003, "Context is null"));
            return;
        }

        String gameCode = Configuration.getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null");
            if (null != sendPushNotificationListener)
                sendPushNotificationListener.onSend(new Result(196609, -109104, "gameCode is null"));
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "pushUrl is null");
            if (null != sendPushNotificationListener)
                sendPushNotificationListener.onSend(new Result(196609, -109002, "pushUrl is null"));
            return;
        }

        SessionImpl session = SessionImpl.getInstance();
        String gameToken = session.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            if (null != sendPushNotificationListener)
                sendPushNotificationListener.onSend(new Result(196609, -109001, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(pushMessage)) {
            Log.e(TAG, "pushMessage is null or size 0");
            if (null != sendPushNotificationListener)
                sendPushNotificationListener.onSend(new Result(196610, -109100, "pushMessage is null or size 0"));
            return;
        }

        if (null == toPlayerIDList || 0 == toPlayerIDList.size()) {
            Log.e(TAG, "toPlayerIDList is null or size 0");
            if (null != sendPushNotificationListener)
                sendPushNotificationListener.onSend(new Result(196610, -109101, "toPlayerIDList is null or size 0"));
            return;
        }

        // Create a query parameter
        final Map<String, String> params = new HashMap<String, String>();

        // Set the message
        JSONObject jsonObject = new JSONObject();
        // The message JSON holds "alert" plus every pushOption entry, so an option named alert
        // overwrites the message. A JSONException is printed and the object built so far is still
        // sent.
        try {
            jsonObject.put("alert", pushMessage);
            if (null != pushOption) {
                for (String key : pushOption.keySet()) {
                    jsonObject.put(key, pushOption.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuffer stringBuffer = new StringBuffer();
        // Recipients are joined with commas; for example, p1 and p2 become "p1,p2".
        for (String playerID : toPlayerIDList) {
            if (0 != stringBuffer.length()) stringBuffer.append(",");
            stringBuffer.append(playerID);
        }

        params.put("userKey", session.getPlayerID()); //user key
        params.put("to", stringBuffer.toString());
        params.put("message", jsonObject.toString());

        // HTTP REST API(Asynchronous) execute
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        String errorMessage = jsonObject.optString("errorMessage");

                        if (errorCode == 0) {
                            if (null != sendPushNotificationListener)
                                sendPushNotificationListener.onSend(result);

                            // Submit the analytics log
                            String toPlayerIDs[] = params.get("to").replace(" ", "").split(",");
                            for (String toPlayerID : toPlayerIDs) {
                                ZalvovanLog.sendPush(toPlayerID);
                            }
                        } else {
                            // errorCode and errorMessage from the response body are folded into a
                            // result with code 65538.
                            Result newResult = new Result(65538, errorCode,
                                    new StringBuffer().append("send push error. erorrCode : ").append(errorCode)
                                            .append(", erorMessage : ").append(errorMessage).toString());
                            if (null != sendPushNotificationListener)
                                sendPushNotificationListener.onSend(newResult);
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result errorResult = new Result(196613, -109004, e.getMessage());
                        if (null != sendPushNotificationListener)
                            sendPushNotificationListener.onSend(errorResult);
                    }
                } else {
                    if (null != sendPushNotificationListener)
                        sendPushNotificationListener.onSend(result);
                }
            }
        };

        PushNetwork.postMessagesInGame(pushUrl, gameCode, params, gameToken, httpListener);
    }

    /**
     * Using the local notification request.
     *
     * @param context        : Application Context
     * @param sec            : Delay time in seconds before the notification is shown.
     * @param message        : The message text to pop up in notification
     * @param notificationID : Notification ID that can be enabled or disabled by setUseLocalPushNotification
     * @param soundFileName  : Sound file name passed to the local push service
     * @param pushOption     : Map Format. pushOption.
     * @return generated local notification ID, or CAN_NOT_USE_NOTIFICATION_ID on failure
     */
    public int setLocalNotification(final Context context, int sec, String message,
                                    final int notificationID, String soundFileName,
                                    Map<String, Object> pushOption) {
        // Returns CAN_NOT_USE_NOTIFICATION_ID (-1) before doing anything else when this
        // notification ID was disabled through setUseLocalPushNotification.
        if (!isCanUseLocalNotification(context, notificationID)) {
            Log.d(TAG, new StringBuffer()
                    .append("Can not excute setLocalNotification. cause of setting.")
                    .append("\nnotificationId=").append(notificationID)
                    .append(", isUse=").append(false)
                    .toString());

            return CAN_NOT_USE_NOTIFICATION_ID;
        }

        Intent intent;
        // The target service comes from the manifest meta-data key net.zalvovan.local.push.custom,
        // falling back to LocalPushService when the value is empty or cannot be loaded.
        // cancelLocalNotification resolves it the same way, which it must do to match the alarm.
        String serviceEnterprise = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        if (TextUtils.isEmpty(serviceEnterprise)) {
            intent = new Intent(context, LocalPushService.class);
        } else {
            try {
                intent = new Intent(context, Class.forName(serviceEnterprise));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
                intent = new Intent(context, LocalPushService.class);
            }
        }

        intent.putExtra("message", message);
        intent.putExtra("notificationId", notificationID);
        intent.putExtra("soundFileName", soundFileName);

        // String, Integer, Long and Boolean values keep their types as extras. Anything else,
        // including null, is stored as String.valueOf(value), so a null option arrives as the text
        // "null".
        if (pushOption != null) {
            String stringValue;

            for (String key : pushOption.keySet()) {
                Object value = pushOption.get(key);
                stringValue = null;

                if (value instanceof String) {
                    stringValue = (String) value;
                } else if (value instanceof Integer) {
                    intent.putExtra(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    intent.putExtra(key, ((Long) value).longValue());
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, ((Boolean) value).booleanValue());
                } else {
                    stringValue = String.valueOf(value);
                }

                if (stringValue != null) {
                    intent.putExtra(key, stringValue);
                }
            }
        }

        // A fresh ID per call, used as the PendingIntent request code so that alarms do not
        // replace each other; callers need the returned value to cancel.
        int localNotificationID = generateLocalNotificationID(context);

        // For the same service class and request code, getService returns the existing
        // PendingIntent and FLAG_UPDATE_CURRENT replaces its extras. FLAG_IMMUTABLE is added on
        // API 23 and above.
        PendingIntent pendingIntent =
                PendingIntent.getService(context,
                        localNotificationID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // 알람에 시간 설정.
        long currentTimeMillis = System.currentTimeMillis();
        // 1000L makes the multiplication long, so large sec values cannot overflow an int; for
        // example, sec 3600 adds 3,600,000 ms.
        long triggerAtMillis = currentTimeMillis + (sec * 1000L);

        // Only a negative sec puts the trigger before now, because an int times 1000 stays far
        // inside the long range. Such calls return -1 after an ID has already been consumed.
        if (currentTimeMillis > triggerAtMillis) {
            Log.e(TAG, "Can not excute setLocalNotification. cause of paramter[sec]. sec is too big.");
            return CAN_NOT_USE_NOTIFICATION_ID;
        }

        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at a wall-clock time and wakes the device, and from API 19 on the
            // platform may deliver it inexactly. A SecurityException from the alarm service
            // returns -1.
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
            return CAN_NOT_USE_NOTIFICATION_ID;
        }

        Log.d(TAG, new StringBuffer().append("alarmManager setting.")
                .append("\ncurrentTimeMillis : ").append(currentTimeMillis)
                .append("\ntriggerAtMillis : ").append(triggerAtMillis)
                .append("\nlocalNotificationID : ").append(localNotificationID)
                .toString());

        return localNotificationID;
    }

    /**
     * JobScheduler variant of setLocalNotification. It returns the generated ID on success, or
     * CAN_NOT_USE_NOTIFICATION_ID, ACTIVITY_IS_NULL, MORE_THAN_MAX_SIZE or SCHEDULE_FAILED. It
     * takes no sound file and targets mServiceComponent from the constructor.
     */
    @SuppressLint("MissingPermission")
    public int setLocalNotificationWithJobScheduler(Context context, int sec, String message, int notificationID, Map<String, Object> pushOption) {
        if (!isCanUseLocalNotification(context, notificationID)) {
            if (Configuration.getUseLog())
                Log.d(TAG, String.format(Locale.US, new StringBuffer()
                                .append("Can not excute setLocalNotification. cause of setting.")
                                .append("\nnotificationId=%d, isUse=false")
                                .toString(),
                        notificationID));
            return CAN_NOT_USE_NOTIFICATION_ID;
        }

        // The ID is also the job ID. JobScheduler replaces a pending job that has the same ID, so
        // fresh IDs keep jobs apart.
        int localNotificationID = generateLocalNotificationID(context);

        long delaySeconds = (long) sec;
        long deadlineSeconds = 60L;

        // A "deadline" value from the session URL map replaces the default 60-second window when
        // it parses to a number in 0..600; values out of range or non-numeric text keep 60.
        String deadline = SessionImpl.getInstance().getUrl("deadline");
        if (!TextUtils.isEmpty(deadline)) {
            try {
                long seconds = Long.parseLong(deadline);
                if (0 <= seconds && seconds <= 600) {
                    deadlineSeconds = seconds;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        JobInfo.Builder builder = new JobInfo.Builder(localNotificationID, mServiceComponent);
        // Example: sec 30 with deadline 120 gives a minimum latency of 30000 ms and an override
        // deadline of 150000 ms. With deadline "900" the default applies and the deadline becomes
        // 90000 ms.
        builder.setMinimumLatency(delaySeconds * 1000);
        builder.setOverrideDeadline((delaySeconds + deadlineSeconds) * 1000);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.d(TAG, "activity is null");
            return ACTIVITY_IS_NULL;
        }

        // The job is marked persisted across reboot only when this check returns
        // PERMISSION_GRANTED, because JobInfo.Builder requires RECEIVE_BOOT_COMPLETED for
        // persisted jobs.
        int hasPermission = a.a(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        if (hasPermission == PackageManager.PERMISSION_GRANTED)
            builder.setPersisted(true);
        else
            builder.setPersisted(false);

        PersistableBundle localData = new PersistableBundle();
        localData.putString("message", message);
        localData.putInt("notificationId", notificationID);

        // Typed the same way as in setLocalNotification, except that null values are skipped
        // instead of being stored as "null"; PersistableBundle accepts only these basic types.
        if (pushOption != null) {
            for (String key : pushOption.keySet()) {
                Object value = pushOption.get(key);

                if (value == null) {
                    continue;
                } else if (value instanceof String) {
                    localData.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    localData.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    localData.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    localData.putBoolean(key, (Boolean) value);
                } else {
                    localData.putString(key, String.valueOf(value));
                }
            }
        }
        builder.setExtras(localData);

        Log.d(TAG, "Scheduling job");
        int result;

        if (activity != null) {
            JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // Refuses once 100 or more of this app's jobs are pending, returning -4 before
                // calling schedule.
                if (jobScheduler.getAllPendingJobs().size() >= JOB_MAX_SIZE) {
                    Log.d(TAG, "Apps may not schedule more than 100 distinct jobs");
                    return MORE_THAN_MAX_SIZE;
                }

                // schedule returns either RESULT_SUCCESS or RESULT_FAILURE; failure maps to -5.
                if (jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
                    if (Configuration.getUseLog())
                        Log.d(TAG, String.format(Locale.US, new StringBuffer().append("JobScheduler setting.")
                                        .append("\nsetMinimumLatency : %d ")
                                        .append("\nsetOverrideDeadline : %d ")
                                        .append("\nlocalNotificationID : %d")
                                        .toString(),
                                delaySeconds, delaySeconds + deadlineSeconds, localNotificationID));
                    return localNotificationID;
                } else {
                    Log.d(TAG, "jobScheduler result is failure.");
                    return SCHEDULE_FAILED;
                }
            } else {
                result = JOB_SCHEDULER_IS_NULL;
                Log.d(TAG, "jobScheduler is null");
            }
        } else {
            result = ACTIVITY_IS_NULL;
            Log.d(TAG, "activity is null");
        }
        return result;
    }

    /**
     * Deleting a specific local notification request query.
     *
     * @param context        Application Context
     * @param notificationID The local notification ID returned by setLocalNotification
     * @return always true
     */
    public boolean cancelLocalNotification(Context context, int notificationID) {
        // Rebuilds an intent for the same service class that setLocalNotification used.
        // PendingIntent matching ignores extras, so the class and the request code, which must be
        // the ID returned by setLocalNotification, select the alarm. Returns true whether or not
        // an alarm existed.
        Intent intent = null;

        String serviceEnterprise = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        if (TextUtils.isEmpty(serviceEnterprise)) {
            intent = new Intent(context, LocalPushService.class);
        } else {
            try {
                intent = new Intent(context, Class.forName(serviceEnterprise));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
                intent = new Intent(context, LocalPushService.class);
            }
        }

        PendingIntent pendingIntent =
                PendingIntent.getService(context,
                        notificationID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        Log.v(TAG, "Cancel local notification success");

        return true;
    }

    /**
     * Cancels the job whose ID was returned by setLocalNotificationWithJobScheduler. A true result
     * only means the scheduler was reached, not that such a job existed.
     */
    public boolean cancelLocalNotificationWithJobScheduler(int notificationID) {
        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.v(TAG, "Cancel local notification failed. activity is null");
            return false;
        }

        JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(notificationID);
            Log.v(TAG, "Cancel local notification success");
            return true;
        } else {
            Log.v(TAG, "Cancel local notification failed. job scheduler is null");
            return false;
        }
    }

    /**
     * Delete all of the posted notifications.
     *
     * @param context : Application Context
     */
    public void deleteAllNotification(Context context) {
        // Removes every notification this app has posted, including ones that were not created
        // through this class.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
}
