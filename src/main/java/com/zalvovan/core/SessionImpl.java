/*
 * Runs one SDK session on Android. Initialization fetches platform constants, sign-in trades the
 * stored player ID and device key for an access token, and the OTP calls issue, look up or redeem
 * one-time codes that move a player ID to another device. The methods share these pieces of state:
 * sessionStatus, the isCalledSignIn guard, a queue of sign-ins deferred until constants arrive,
 * and registered SessionCallbacks, which are notified newest-first. Persistent values are read and
 * written through AuthDataManager and SessionDataManager using the application context, and most
 * getters return null when there is no context. Network replies come back through Function2
 * callbacks, which map server codes to Result objects for the caller's listener.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.log.LogManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.logger.Logger;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import kotlin.jvm.functions.Function2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Process-wide singleton. Every caller shares the same status, queue and callback list through
 * getInstance.
 */
public class SessionImpl {

    private static final String TAG = SessionImpl.class.getName();

    /**
     * The holder idiom builds the instance on the first getInstance call, and JVM class
     * initialization makes sure it is built only once, even when several threads race.
     */
    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    /**
     * Holds sign-in attempts made before the constants are available. The requestGmc2 callback
     * drains it after sessionStatus has settled, and getQueue exposes the live queue to other
     * classes.
     */
    private volatile Queue<Runnable> queue = new LinkedList<Runnable>();

    /**
     * Moves to INITIALIZING when requestGmc2 starts. It becomes INITIALIZED when constants load,
     * or goes back to NONE on failure. checkSessionStatus and resetSession both branch on it.
     */
    private volatile SessionStatus sessionStatus = SessionStatus.NONE;
    /**
     * Set to true by checkSessionStatus once a sign-in is accepted or deferred. While it is true,
     * a second external signIn is rejected. The branches of doSignIn's response callback set it
     * back to false.
     */
    private volatile boolean isCalledSignIn = false;

    /**
     * The notify methods copy this list to an array and walk that copy from the end. The newest
     * registration is called first, and a callback may add or remove entries without disturbing
     * the pass in progress.
     */
    private Vector<SessionCallback> sessionCallbacks = new Vector<SessionCallback>();
    /**
     * JSON object that maps each channel code to that channel's connected player ID, or to an
     * empty string. initialize sets it to "{}", and reloadChannelUserIDJsonString rebuilds it. It
     * is null until initialize runs.
     */
    private String channelUserIDJsonString;
    /**
     * Cached in memory after the first getTrackingID, so storage is read at most once per process
     * once a value exists.
     */
    private String trackingID;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private SessionImpl() {
    }

    /**
     * Same as initialize(listener) with no listener. The outcome is seen only through
     * SessionCallbacks and queued sign-ins.
     */
    public void initialize() {
        initialize(null);
    }

    /**
     * An external call. isInitCalled is false, so the guard against duplicate calls applies.
     */
    public void signIn(Session.SignInListener listener) {
        signIn(listener, false);
    }

    /**
     * Wires auth-store events to session notifications first, so that changes during setup are
     * forwarded. It then makes sure a player ID exists, prepares channels, prefetches device
     * identifiers, records the market, and finally starts the constant fetch that completes
     * initialization.
     */
    public void initialize(final Session.CreateSessionListener listener) {
        AuthDataManager.SessionEventListener sessionEventListener = new AuthDataManager.SessionEventListener() {
            @Override
            public void onSessionChanged(int sessionStatus) {
                // Maps auth-store statuses to session events. 1 means signed. 2, 3 and 4 become
                // onUpdated(3), onUpdated(4) and onUpdated(5). For example, status 3 calls
                // onUpdated(4) and then breaks out to the channel logout below, while status 4
                // returns without logging out.
                switch (sessionStatus) {
                    case 1:
                        onSigned();
                        return;
                    case 2:
                        onUpdated(3);
                        break;
                    case 3:
                        onUpdated(4);
                        break;
                    case 4:
                        onUpdated(5);
                        return;
                    default:
                        return;
                }
                // Reached only by the break in cases 2 and 3. Every other case returns before this
                // line.
                ChannelManager.getInstance().channelLogoutWithoutCurrentChannel("");
            }
        };
        AuthDataManager.INSTANCE.setSessionEventListener(sessionEventListener);

        // The return value is discarded. The call is there so that a player ID is generated and
        // stored before any request needs it.
        checkPlayerID();

        ChannelManager.getInstance().initialize();

        // Both calls pass a null callback, so nothing is consumed here. doSignIn fetches the
        // advertising ID again with a callback.
        initAdvertisingId();
        initAppSetId();

        // The OAID is requested only for the NChina SDK type.
        if (Configuration.getSDKType() == Configuration.SDKType.NChina) {
            initOaid();
        }

        // Gives getZalvovanSDeviceInfo a valid empty JSON object until the first onSigned or
        // reload fills in real channel IDs.
        channelUserIDJsonString = "{}";

        //MarketType
        final String marketType = Configuration.getMarket();
        if (!TextUtils.isEmpty(marketType)) {
            // The market is written only when one is configured and the cache has none yet. For
            // example, a cached value of "A" stays even if the configured market is "B".
            if (TextUtils.isEmpty(LogExtensionCache.getInstance().get("I_NMMarket"))) {
                LogExtensionCache.getInstance().put("I_NMMarket", marketType);
            }
        }

        // makeLogTimer runs as soon as requestGmc2 returns, which can be before the constants
        // arrive.
        requestGmc2(listener);
        LogManager.getInstance().makeLogTimer();
    }

    /**
     * checkSessionStatus either lets the call go on, defers it into the queue, or answers the
     * listener with an error itself. doSignIn runs only when it returns true.
     */
    public void signIn(final Session.SignInListener listener, final boolean isInitCalled) {
        Log.v(TAG, "API called : signIn 1");
        if (checkSessionStatus(listener, isInitCalled)) {
            doSignIn(listener);
        }
    }

    /**
     * Sends a probe GET with the configured probability. For example, latencyUrlChance "30" draws
     * 1..100 and fires on values 1 through 30, so about 30% of calls. It does nothing if the URL
     * is missing, or if the chance is empty, not all digits, or 0.
     */
    private void checkGlobalLatency() {
        PlatformDetails details = PlatformDetails.INSTANCE;
        String latencyUrl = details.get("latencyUrl");
        String latencyUrlChance = details.get("latencyUrlChance");
        if (TextUtils.isEmpty(latencyUrl)) {
            return;
        }
        if (TextUtils.isEmpty(latencyUrlChance)) {
            return;
        }
        if (!TextUtils.isDigitsOnly(latencyUrlChance)) {
            return;
        }
        if (Integer.valueOf(latencyUrlChance) == 0) {
            return;
        }
        // nextInt(100) gives 0..99, and adding 1 shifts that to 1..100. This way a chance of 100
        // always fires and a chance of 1 fires one time in a hundred.
        int percent = (new Random().nextInt(100) + 1);
        if (percent <= Integer.valueOf(latencyUrlChance)) {
            // The result of the task is not read. The probe is fire-and-forget.
            HttpAsyncTask task = new HttpAsyncTask(latencyUrl, "GET");
            task.execute(null);
        }
    }

    /**
     * Returns the stored player ID, or creates one: a random UUID with its dashes removed,
     * upper-cased to 32 hex characters, and saved before it is returned. Returns null when there
     * is no application context.
     */
    private String checkPlayerID() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            return null;
        }

        AuthDataManager authDataManager = AuthDataManager.INSTANCE;
        String savedPlayerID = authDataManager.getPlayerID(context);

        if (TextUtils.isEmpty(savedPlayerID)) {
            savedPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            authDataManager.setPlayerID(context, savedPlayerID);
            Log.d(TAG, "not saved. generate playerID : " + savedPlayerID);
        }

        return savedPlayerID;
    }

    /**
     * Returns true only when sign-in may go ahead now. It rejects a queued retry that runs after
     * initialization failed, and an external call made while one is still pending. Otherwise it
     * sets the pending flag, and if initialization is not done yet it queues a retry and returns
     * false.
     */
    private boolean checkSessionStatus(final Session.SignInListener listener, boolean isInitCalled) {
        // Applies only to queued retries, which pass isInitCalled true. Those run from the
        // requestGmc2 callback after status has become INITIALIZED or gone back to NONE, so status
        // below INITIALIZED means the constant fetch failed.
        if (isInitCalled && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            Result result = new Result(65538, -101101, "Fail to get Zalvovan constants");
            this.responseOnSignIn(listener, result);
            isCalledSignIn = false;
            return false;
        } else if (!isInitCalled && isCalledSignIn == true) {
            Result result = new Result(196614, -101100, "Already API called : signIn");
            this.responseOnSignIn(listener, result);
            isCalledSignIn = false;
            return false;
        }
        // Set before any deferral, so a second external signIn made while the first waits in the
        // queue is rejected with -101100.
        isCalledSignIn = true;

        if (SessionStatus.NONE == sessionStatus) {
            // wait
            Log.d(TAG, "not initialized. waiting...");
            // The retry passes isInitCalled true. It skips the duplicate check (the flag is
            // already true) and is judged by the status check instead.
            Runnable signInRunnable = new Runnable() {
                @Override
                public void run() {
                    signIn(listener, true);
                }
            };

            queue.add(signInRunnable);
            // Nothing is loading yet, so a full initialize is started. Its requestGmc2 callback
            // will run the runnable queued above.
            initialize(null);

            return false;
        } else if (SessionStatus.INITIALIZING == sessionStatus) {
            Log.d(TAG, "session initialing.. waiting...");
            // wait
            Runnable signInRunnable = new Runnable() {
                @Override
                public void run() {
                    signIn(listener, true);
                }
            };

            // A fetch is already in flight, so the retry is only queued. No second initialize is
            // started.
            queue.add(signInRunnable);
            return false;
        }

        return true;
    }

    /**
     * Runs after status has become INITIALIZED. It applies the application locale and then fires
     * onInitializedSession on every callback.
     */
    private void doInitialize() {
        ConfigurationImpl.getInstance().changeApplicationLocale();
        onInitialized();
    }

    /**
     * Builds the response handler first and then fetches the advertising ID. The sign-in request
     * is sent from inside that callback, so it always carries the ID that was received.
     */
    private void doSignIn(final Session.SignInListener listener) {
        Log.v(TAG, "API called : signIn 2");

        // The raw Function2 dispatches to the untyped invoke, which casts its arguments and
        // forwards them to the typed overload below.
        final Function2 resultCallback = new Function2() {
            @Override
            public Object invoke(Object result, Object response) {
                return invoke((Result) result, (JSONObject) response);
            }

            public Unit invoke(Result res, JSONObject response) {
                // A failed transport result is reported right away, with the HTTP status and
                // endpoint added to its message. The one exception is code 65538, which falls
                // through so that the body's errorCode can be examined.
                if (!res.isSuccess() && res.getCode() != 65538) {
                    res = new Result(res.getCode(), res.getDetailCode(), res.getMessage() + " : " + res.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");

                    SessionImpl.this.responseOnSignIn(listener, res);
                    isCalledSignIn = false;
                    return null;
                }

                // optInt returns -1 when errorCode is absent, and the -1 branch below handles that
                // case.
                int errorCode = response.optInt("errorCode", -1);
                String errorMessage = response.optString("errorMessage");
                JSONObject resultData = null;
                // Success. The token, region, joined country, cipher keys and channel keys are
                // taken from resultData and player and persisted together. Only after that do
                // onSigned, the listener and channel auto sign-in run, so all of them read the new
                // data.
                if (errorCode == 0) {

                    try {
                        resultData = response.getJSONObject("resultData");

                        final JSONObject playerJSONObject = resultData.getJSONObject("player");

                        String accessToken = resultData.getString("accessToken");
                        String region = playerJSONObject.optString("gameRegion");
                        String countryCode = playerJSONObject.optString("joinedCountryCode");
                        final JSONArray jsonArray = resultData.optJSONArray("cipherKeyList");

                        Map<String, Object> authInfoMap = new HashMap<String, Object>();

                        authInfoMap.put("gameToken", accessToken);
                        authInfoMap.put("region", region);
                        authInfoMap.put("joinedCountryCode", countryCode);
                        authInfoMap.put("connectedChannelsByAuthServer", makeConnectedChannelsByAuthServer(playerJSONObject));
                        authInfoMap.put("cipherKeyList", jsonArray);

                        // Persisted before onSigned, because reloadChannelUserIDJsonString and the
                        // callbacks read the stored channels and token.
                        AuthDataManager.INSTANCE.set(ActivityManager.getInstance().getApplicationContext(), authInfoMap);

                        onSigned();

                        SessionImpl.this.responseOnSignIn(listener, res);
                        ChannelManager.getInstance().channelAutoSignIn(playerJSONObject);
                        isCalledSignIn = false;

                        // The sign-in log is sent on the shared thread pool, so it does not hold
                        // up the response callback.
                        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                            }
                        });

                    } catch (JSONException e) {
                        // A missing resultData, player or accessToken ends up here and is reported
                        // as 196613. Execution then continues to checkGlobalLatency.
                        e.printStackTrace();

                        res = new Result(196613, e.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                        SessionImpl.this.responseOnSignIn(listener, res);
                    }
                } else if (errorCode == 403) {
                    final String errorCause = response.optString("errorCause");

                    final Activity activity = ActivityManager.getInstance().getActivity();
                    // Without an activity no dialog can be shown. The flag is cleared and nothing
                    // else happens.
                    if (activity == null) {
                        Log.e(TAG, "activity is null");
                        isCalledSignIn = false;
                        return null;
                    }
                    // The button label is looked up by resource name before the switch to the UI
                    // thread.
                    final String buttonText = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ends the app's own process as soon as the user acknowledges
                                    // the message.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                            alertDialog.setMessage(errorCause);
                            alertDialog.show();
                        }
                    });

                    isCalledSignIn = false;
                    return null;
                } else if (errorCode == 410) {
                    // 410 gets its own Result, with -101104 as both code and detail code and the
                    // server's message appended.
                    res = new Result(-101104, -101104, errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    SessionImpl.this.responseOnSignIn(listener, res);
                    isCalledSignIn = false;
                    return null;
                } else if (errorCode == -1) {
                    res = new Result(65538, res.getDetailCode(), res.getMessage() + " : " + res.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    SessionImpl.this.responseOnSignIn(listener, res);
                    isCalledSignIn = false;
                    return null;
                } else {

                    // Any other server code becomes the detail code, and the server's message is
                    // included.
                    res = new Result(65538, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    SessionImpl.this.responseOnSignIn(listener, res);
                    isCalledSignIn = false;
                    return null;
                }

                // Reached only from the errorCode 0 branch, including after a parse exception was
                // caught. Every other branch returns earlier.
                checkGlobalLatency();

                return null;
            }
        };

        // Captured here so the advertising-ID callback can read the Android ID when it builds the
        // request.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adID) {
                SessionNetwork.INSTANCE.signIn(
                        PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                        SessionImpl.this.getPlayerID(),
                        SessionImpl.this.getDeviceKey(),
                        Configuration.getGameCode(),
                        Utils.getAndroidID(context),
                        SessionImpl.this.getCountryCode(),
                        adID,
                        resultCallback);
            }
        });
    }

    /**
     * Reads the stored cipher key list and returns a Cipher for the first entry whose cipherType
     * text contains the requested type's value. This is a substring test: a stored "XY" matches a
     * requested "X". Returns null when there is no context, no stored list, no match, or a JSON
     * error.
     */
    private Cipher getCipherDataAtCipherKeyList(CipherType cipherType) {
        Log.v(TAG, "getCipherDataAtCipherKeyList. cipherType : " + cipherType);

        Context context = ActivityManager.getInstance().getApplicationContext();
        JSONArray jsonArray = null;
        if (context != null) {
            jsonArray = AuthDataManager.INSTANCE.getCipherKeyList(context);
        }
        if (jsonArray == null) {
            Log.v(TAG, "cipherKeyList is null");
            return null;
        }

        try {
            Log.v(TAG, "getCipherDataAtCipherKeyList. jsonArray : " + jsonArray);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // With a null fallback, optString returns null for an absent key, so the secret
                // key or init vector given to Cipher may be null.
                String savedCipherType = jsonObject.optString("cipherType", null);
                String savedSecretKey = jsonObject.optString("secretKey", null);
                String savedAesInitVec = jsonObject.optString("aesInitVec", null);
                if (savedCipherType.contains(cipherType.getValue())) {
                    return new Cipher(cipherType, savedSecretKey, savedAesInitVec);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Derives a stable key from the Android ID and game code. The MD5 digest of
     * "<androidID>_fixedDeviceKey_<gameCode>" is the same on every call for a given device and
     * game. Returns null, after logging, if any input is missing.
     */
    private String getFixedDeviceKey(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            Log.e(TAG, "androidID is null or empty");
            return null;
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null or empty");
            return null;
        }

        return Utils.getMD5Digest(androidID + "_fixedDeviceKey_" + gameCode);
    }

    /**
     * Same derivation as getFixedDeviceKey, but with the "_fixedPlayerID_" infix, so the two
     * values differ for the same device and game.
     */
    private String getFixedPlayerID(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            Log.e(TAG, "androidID is null or empty");
            return null;
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null or empty");
            return null;
        }

        return Utils.getMD5Digest(androidID + "_fixedPlayerID_" + gameCode);
    }

    /**
     * Started during initialize with no callback. The result is not used here.
     */
    private void initAdvertisingId() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAdvertisingId(context, null);
    }

    private void initAppSetId() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAppSetId(context, null);
    }

    /**
     * Reads the logger settings from the platform constants. It turns the logger on only when
     * useLogger is "true" in any letter case, and then configures its URL, authentication value,
     * total size and default market label. It is synchronized, so two overlapping calls cannot
     * interleave their configuration.
     */
    private synchronized void initLogger() {
        final String LoggerUrlSqm = "loggerUrl";
        final String LoggerAuthentification = "loggerAuthentication";
        final String LoggerSize = "loggerSize";
        final String LoggerUseKey = "useLogger";

        String useLogger = PlatformDetails.INSTANCE.get(LoggerUseKey);
        // A missing, null or non-"true" value leaves the logger disabled.
        java.lang.Boolean isUse = false;
        if ("true".equalsIgnoreCase(useLogger)) {
            isUse = true;
        }


        //logger 설정
        Logger.getConfig().setEnable(isUse);

        if (isUse) {
            String loggerUrlString = PlatformDetails.INSTANCE.get(LoggerUrlSqm);
            String loggerSASToken = PlatformDetails.INSTANCE.get(LoggerAuthentification);
            // Falls back to 5 when the setting is absent or empty, or fails to parse. For example,
            // "12" gives 12 and "abc" keeps 5.
            int loggerSizeVal = 5;
            try {
                String loggerSizeStr = PlatformDetails.INSTANCE.get(LoggerSize);
                if (loggerSizeStr != null && loggerSizeStr.length() > 0) {
                    loggerSizeVal = Integer.parseInt(loggerSizeStr);
                }
            } catch (Exception e) {
                // default value
            }


            try {
                URL loggerUrl = new URL(loggerUrlString);
                Logger.init(ActivityManager.getInstance().getApplicationContext(), loggerUrl);
                Logger.setAuthenticateValue(loggerSASToken);
                Logger.getConfig().setLoggerTotalSize(loggerSizeVal);
                // Written only when absent, so a market label set earlier by other code is kept.
                if (Logger.getCommonParams().containsKey("labels.market") == false) {
                    Logger.getCommonParams().put("labels.market", "GGL");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    private void initOaid() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getOaid(context, null);
    }

    /**
     * Adds one entry to jsonResult: the channel's code as key, and its connected player ID as
     * value, or an empty string when there is none. Every known channel therefore appears, even
     * when it has no connection.
     */
    private void makeChannelUserIDJsonObject(JSONObject jsonResult, String receivedCode) {

        Context context = ActivityManager.getInstance().getApplicationContext();

        String channelPlayerID = ChannelDataManager.getConnectedChannelID(context, receivedCode);

        try {
            String key = "";
            if (TextUtils.isEmpty(channelPlayerID)) {
                channelPlayerID = "";
                key = ChannelManager.getInstance().getChannel(receivedCode).getCode();
            } else {
                key = ChannelManager.getInstance().getChannel(receivedCode).getCode();
            }
            jsonResult.put(key, channelPlayerID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a short toast of the active configuration on the UI thread. The dev zone always shows
     * one. The real zone shows one only when UseLog is on. Other zones, a missing zone or no
     * activity show nothing.
     */
    private void notifySettingInfo() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is null");
            return;
        }

        String zoneString = Configuration.getZone();
        if (TextUtils.isEmpty(zoneString)) {
            Log.e(TAG, "zone is null or empty");
            return;
        }

        Runnable runnable = null;
        if (zoneString.equalsIgnoreCase("dev")) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Configuration{zone=dev}", Toast.LENGTH_SHORT).show();
                }
            };
        } else if (zoneString.equalsIgnoreCase("real")) {
            if (Configuration.getUseLog()) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Configuration{UseLog=true}", Toast.LENGTH_SHORT).show();
                    }
                };
            } else {
                return;
            }
        } else {
            return;
        }

        activity.runOnUiThread(runnable);
    }

    /**
     * Delivers the sign-in result on the UI thread when an activity exists. With no activity it
     * calls the listener directly on the current thread. A null listener is ignored.
     */
    private void responseOnSignIn(final Session.SignInListener listener, final Result res) {
        if (listener == null) {
            Log.v(TAG, "responseOnSignIn. listener is null");
            return;
        }

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.w(TAG, "responseOnSignIn. activity is null");
            listener.onSignIn(res);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSignIn(res);
            }
        });
    }

    /**
     * Takes the "localizedLevel" constant into ConfigurationImpl. When the constant is absent, the
     * current level is left as it is.
     */
    private void setLocalizedLevel() {
        String savedLocalizedLevel = getUrl("localizedLevel");
        if (savedLocalizedLevel != null) {
            ConfigurationImpl.getInstance().setLocalizedLevel(savedLocalizedLevel);
        }
    }

    /**
     * Ignores an empty key or value. Nothing is stored when there is no application context.
     */
    public void addConnectedChannelsByAuthServer(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(context, key, value);
        }
    }

    /**
     * Appended to the end, so it is the first callback notified on the next event.
     */
    void addSessionCallback(SessionCallback sessionCallback) {
        sessionCallbacks.add(sessionCallback);
    }

    /**
     * Redeems an OTP so that this device takes over another player's ID. The call needs a game
     * token and an OTP of 8 to 16 ASCII letters or digits. On success it stores the returned
     * player ID and region, clears the token and related fields, and calls the listener and then
     * onInitialized.
     */
    public void copyPlayerIDWithOTP(String otp, final Session.CopyPlayerIDWithOTPListener listener) {
        if (TextUtils.isEmpty(getGameToken())) {
            Log.e(TAG, "Not authenticated");
            listener.onCopy(new Result(196609, -108001, "Not authenticated"), new Session.RestrictOTPInput());
            return;
        }

        if (TextUtils.isEmpty(otp)) {
            listener.onCopy(new Result(393217, -108100, "wrong OTP(null or empty)"), new Session.RestrictOTPInput());
            return;
        }
        int length = otp.length();
        // This length check comes before the pattern check, so an OTP of the wrong length gets its
        // own detail code. For example, "abcd-1234" is 9 characters and passes here, then fails
        // the pattern with -108102.
        if (!(8 <= length && 16 >= length)) {
            listener.onCopy(new Result(393217, -108101, "wrong OTP(length)"), new Session.RestrictOTPInput());
            return;
        }
        // Pattern.matches must match the whole input, so only letters and digits are allowed, 8 to
        // 16 of them.
        if (Pattern.matches("^[a-zA-Z0-9]{8,16}", otp) == false) {
            listener.onCopy(new Result(393217, -108102, "wrong OTP(not maches)"), new Session.RestrictOTPInput());
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        String androidID = Utils.getAndroidID(context);
        // A null Android ID is sent as an empty string.
        if (androidID == null) {
            androidID = "";
        }

        OTPData.OTPVerifyInfo info = new OTPData.OTPVerifyInfo(
                getPlayerID(),
                getDeviceKey(),
                Configuration.getGameCode(),
                getGameToken(),
                otp,
                androidID
        );

        SessionNetwork.INSTANCE.otpVerify(PlatformDetails.INSTANCE.getGatewayUrl(), info, new Function2() {
            @Override
            public Object invoke(Object result, Object response) {
                return invoke((Result) result, (JSONObject) response);
            }

            public Unit invoke(Result res, JSONObject response) {
                Log.d(TAG, "OTPVerify onReceived" + res + ", response : " + response);
                // A failed transport result goes to the listener unchanged.
                if (!res.isSuccess()) {
                    listener.onCopy(res, new Session.RestrictOTPInput());
                    return null;
                }

                try {
                    // A null body is turned into a JSONException, so the catch below reports it as
                    // 196613/108004.
                    if (response == null) {
                        throw new JSONException("response is null");
                    }
                    // A missing resultCode gives -1, which takes the error branch and becomes code
                    // 65538 with detail -1.
                    int errorCode = response.optInt("resultCode", -1);
                    String errorMessage = response.optString("resultMessage");
                    JSONObject resultData = null;
                    if (errorCode == 200) {
                        resultData = response.getJSONObject("resultData");

                        String playerID = resultData.optString("playerId");
                        // A 200 reply without a playerId is still treated as a failure, with
                        // detail code -108103.
                        if (TextUtils.isEmpty(playerID)) {
                            res = new Result(65538, -108103, "response OTPVerify. but playerID is null");
                            listener.onCopy(res, new Session.RestrictOTPInput());
                            return null;
                        }
                        String region = resultData.optString("gameRegion");
                        Context context = ActivityManager.getInstance().getApplicationContext();

                        // gameToken, joinedCountryCode, connectedChannelsByAuthServer, cipherKeyList 값은 모두 null 이다.
                        Map<String, Object> authInfoMap = new HashMap<String, Object>();
                        authInfoMap.put("playerID", playerID);
                        authInfoMap.put("gameToken", null);
                        authInfoMap.put("region", region);
                        authInfoMap.put("joinedCountryCode", null);
                        authInfoMap.put("connectedChannelsByAuthServer", null);
                        authInfoMap.put("cipherKeyList", null);
                        // Stored as the string "TRUE" together with the new player ID and region
                        // in a single set call.
                        authInfoMap.put("shownTermsOfService", "TRUE");

                        // With no context nothing is persisted, but the listener still receives
                        // the success result.
                        if (context != null) {
                            AuthDataManager.INSTANCE.set(context, authInfoMap);
                        }

                        listener.onCopy(res, new Session.RestrictOTPInput());

                        // Runs after the listener, so callbacks see the copied player ID as a
                        // freshly initialized session that has not signed in.
                        onInitialized();
                    } else {
                        String message = "Zalvovan auth server is fail errorCode : " + errorCode + " ,errorMessage : " + errorMessage;
                        // Only 2001 fills RestrictOTPInput, with the fail count (-1 when absent)
                        // and retry time from resultData. 404 and 1001 map to 393217/-105102, 1002
                        // maps to 393218/-105100, and any other code maps to 65538 with the server
                        // code.
                        if (errorCode == 2001) {
                            res = new Result(393219, 105101, message);
                            resultData = response.getJSONObject("resultData");

                            int failCount = resultData.optInt("otpAuthenticationFailCount", -1);
                            String retryDatetime = resultData.optString("retryDatetime");
                            Session.RestrictOTPInput input = new Session.RestrictOTPInput(failCount, retryDatetime);
                            listener.onCopy(res, input);
                            return null;
                        } else if (errorCode == 404 || errorCode == 1001) {
                            res = new Result(393217, -105102, message);
                        } else if (errorCode == 1002) {
                            res = new Result(393218, -105100, message);
                        } else {
                            res = new Result(65538, errorCode, message);
                        }
                        listener.onCopy(res, new Session.RestrictOTPInput());
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    res = new Result(196613, 108004, e.getMessage());
                    listener.onCopy(res, new Session.RestrictOTPInput());
                    return null;
                }
                return null;
            }
        });
    }

    /**
     * Returns the cached string without rebuilding it. Call reloadChannelUserIDJsonString for a
     * fresh value.
     */
    public String getChannelUserIDJsonString() {
        return channelUserIDJsonString;
    }

    /**
     * A null type is rejected with a log message and a null return.
     */
    public Cipher getCipherData(CipherType type) {
        if (type == null) {
            Log.e(TAG, "cipherType is null");
            return null;
        }
        return getCipherDataAtCipherKeyList(type);
    }

    /**
     * Returns null without a context. Otherwise PlatformDetails supplies the value, and setCity
     * stores into SessionDataManager.
     */
    public String getCity() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        return PlatformDetails.INSTANCE.getCity(context);
    }

    public String getClientIP() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        return PlatformDetails.INSTANCE.getClientIP(context);
    }

    /**
     * Starts from the device info map and adds NMGameToken. Then every non-empty
     * NetworkExtensionCache entry is copied in last, so the cache wins on a shared key. For
     * example, a cached "NMRegion" of "X" replaces the stored region.
     */
    public Map<String, String> getCommonCookies() {
        Map<String, String> map = getZalvovanSDeviceInfo();
        map.put("NMGameToken", getGameToken());

        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key : keys) {
                String savedValue = NetworkExtensionCache.getInstance().get(key);
                if (!TextUtils.isEmpty(savedValue)) {
                    map.put(key, savedValue);
                }
            }
        }

        return map;
    }

    /**
     * Builds a JSON string from the stored channel map, with every "Key" removed from each key.
     * For example, "fooKey" becomes "foo". These are the same keys that
     * makeConnectedChannelsByAuthServer kept because they contain "Key".
     */
    public String getConnectedChannelsByAuthServer() {
        JSONObject connectedChannelsByAuthJsonObject = new JSONObject();

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            Map<String, String> connectedChannelsByAuthServerMap = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(context);
            if (connectedChannelsByAuthServerMap != null) {
                for (String key : connectedChannelsByAuthServerMap.keySet()) {
                    String value = connectedChannelsByAuthServerMap.get(key);
                    try {
                        connectedChannelsByAuthJsonObject.put(key.replace("Key", ""), value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return connectedChannelsByAuthJsonObject.toString();
    }

    /**
     * Builds the cookie set for a promotion view. channelingCode is fixed at "100", the player ID
     * appears under three spellings, and region and game token become empty strings when they are
     * not stored.
     */
    public Map<String, String> getCookieForPromotionView() {
        String gameCode = Configuration.getGameCode();
        String market = Configuration.getMarket();
        String timeZone = Utils.getTimeZone();

        Map<String, String> map = new HashMap<String, String>();
        map.put("gameCode", gameCode);
        map.put("channelingCode", "100");
        map.put("timeZone", timeZone);
        map.put("marketType", market);

        // Locale.toString gives the language and country joined by an underscore, for example
        // "en_US".
        map.put("NS_Lang", Locale.getDefault().toString());

        String savedRegion = getRegion();
        if (TextUtils.isEmpty(savedRegion)) {
            map.put("NS_Region", "");
        } else {
            map.put("NS_Region", savedRegion);
        }

        String savedPlayerID = getPlayerID();
        map.put("userId", savedPlayerID);
        map.put("playerID", savedPlayerID);
        map.put("playerId", savedPlayerID);

        String savedGameToken = getGameToken();
        if (TextUtils.isEmpty(savedGameToken)) {
            map.put("gameToken", "");
        } else {
            map.put("gameToken", savedGameToken);
        }

        // only the keys are logged, the map holds the game token
        Log.v(TAG, "cookie keys : " + map.keySet());
        return map;
    }

    public String getCountryCode() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        return PlatformDetails.INSTANCE.getCountryCode(context);
    }

    /**
     * Returns the stored device key, or creates one: a random UUID with its dashes removed,
     * upper-cased, then saved. Every later call returns that value until resetSession or
     * setDeviceKey replaces it. Returns null when there is no context.
     */
    public String getDeviceKey() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            return null;
        }

        AuthDataManager authDataManager = AuthDataManager.INSTANCE;
        String deviceKey = authDataManager.getDeviceKey(context);
        if (TextUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            Log.d(TAG, "deviceKey generate: " + deviceKey);

            authDataManager.setDeviceKey(context, deviceKey);
            Log.d(TAG, "fixedDeviceKey generate : " + deviceKey);
        }
        return deviceKey;
    }

    public String getGameToken() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        return AuthDataManager.INSTANCE.getGameToken(context);
    }

    public String getJoinedCountryCode() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        return AuthDataManager.INSTANCE.getJoinedCountryCode(context);
    }

    /**
     * Builds the device and session header map. The values come from getters that may return null,
     * and HashMap keeps those null entries. NMDeviceKey carries the Android ID from
     * Utils.getAndroidID, not getDeviceKey's value.
     */
    public Map<String, String> getZalvovanSDeviceInfo() {
        Map<String, String> map = new HashMap<String, String>();

        String language = Locale.getDefault().toString();
        String region = getRegion();

        map.put("NS_Lang", language);
        map.put("NS_Region", region);

        map.put("NMLanguage", language);
        map.put("NMDeviceLanguage", ConfigurationImpl.getInstance().getDefaultLanguage());
        map.put("NMRegion", region);
        map.put("NMOSVersion", Build.VERSION.RELEASE);
        map.put("NMPlatform", "Android");
        map.put("NMSDKVersion", Configuration.getSDKVersion());
        map.put("NMPlayerID", getPlayerID());
        map.put("NMCountryCode", getCountryCode());
        map.put("NMJoinedCountryCode", getJoinedCountryCode());
        map.put("NMTimeZone", Utils.getTimeZoneOnLog());
        map.put("NMMarketType", Configuration.getMarket());
        map.put("NMGameCode", Configuration.getGameCode());
        map.put("NMChannelUserID", getChannelUserIDJsonString());
        map.put("NMDeviceModel", Utils.getDeviceModelName());
        map.put("NMWorld", getWorld());
        map.put("NMLocalizedLevel", Configuration.getLocalizedLevel());
        map.put("NMCity", getCity());

        map.put("NMModel", Build.MODEL);
        map.put("NMManufacturer", Build.MANUFACTURER);

        Context context = ActivityManager.getInstance().getApplicationContext();
        Activity activity = ActivityManager.getInstance().getActivity();
        map.put("NMDeviceKey", Utils.getAndroidID(context));
        map.put("NMScreenSize", Utils.getScreenSize(activity));
        map.put("NMNetworkStatus", Utils.getNetwork(context));

        return map;
    }

    /**
     * Goes through checkPlayerID, so when there is a context it creates and stores an ID if none
     * is stored yet.
     */
    public String getPlayerID() {
        return checkPlayerID();
    }

    public Queue<Runnable> getQueue() {
        return queue;
    }

    public String getRegion() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        return AuthDataManager.INSTANCE.getRegion(context);
    }

    public SessionStatus getStatus() {
        return sessionStatus;
    }

    /**
     * Looks in three places in order: the in-memory value, the stored value, then a new
     * 32-character upper-case UUID without dashes, which is saved. An empty stored value is
     * treated as missing and replaced.
     */
    public String getTrackingID() {
        if (null != trackingID) {
            return trackingID;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        trackingID = SessionDataManager.getTrackingID(context);
        if (TextUtils.isEmpty(trackingID)) {
            String tid = UUID.randomUUID().toString().replace("-", "");
            tid = tid.toUpperCase(Locale.ENGLISH);
            SessionDataManager.setTrackingID(context, tid);
            trackingID = tid;

        }
        return trackingID;

    }

    /**
     * Looks up any platform constant by name, not only URLs. setLocalizedLevel uses it for
     * "localizedLevel".
     */
    public String getUrl(String urlName) {
        return PlatformDetails.INSTANCE.get(urlName);
    }

    public String getWorld() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        return AuthDataManager.INSTANCE.getWorldID(context);
    }

    /**
     * Compares the stored core version with the current SDK version and saves the current one when
     * they differ. So it returns true once after each version change and false after that.
     */
    boolean isNewVersion(Context context) {
        String previousSdkVersion = SessionDataManager.getCoreVersion(context);
        String currentSdkVersion = Configuration.getSDKVersion();

        if (!previousSdkVersion.equals(currentSdkVersion)) {

            SessionDataManager.setCoreVersion(context, currentSdkVersion);
            return true;
        }

        return false;
    }

    /**
     * Asks the server for a new OTP. It first checks the static settings: length 8 to 16, life
     * cycle 180 to 86400 seconds, and history period at least 1. It then checks for a game token.
     * On a 200 reply it passes the listener the issued code and the authentication history list.
     */
    public void issueOTP(final Session.IssueOTPListener listener) {
        int length = Session.OTP_LENGTH;
        if (!(8 <= length && 16 >= length)) {
            listener.onIssue(new Result(196610, -106100, "Session.OTP_LENGTH is invalid(8~16) : " + length), "", new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }
        int lifeCycle = Session.OTP_LIFE_CYCLE;
        if (!(180 <= lifeCycle && 86400 >= lifeCycle)) {
            listener.onIssue(new Result(196610, -106101, "Session.OTP_LIFE_CYCLE is invalid(180 ~ 86400) : " + lifeCycle), "", new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        int historyPeriod = Session.OTP_HISTORY_PERIOD;
        if (1 > historyPeriod) {
            listener.onIssue(new Result(196610, -106102, "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + historyPeriod), "", new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        if (TextUtils.isEmpty(getGameToken())) {
            Log.e(TAG, "Not authenticated");
            listener.onIssue(new Result(196609, -106001, "Not authenticated"), "", new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        String androidID = Utils.getAndroidID(context);
        if (androidID == null) {
            androidID = "";
        }

        OTPData.OTPIssueInfo info = new OTPData.OTPIssueInfo(
                getPlayerID(),
                getDeviceKey(),
                ConfigurationImpl.getInstance().getGameCode(),
                getGameToken(),
                Session.OTP_LENGTH,
                Session.OTP_LIFE_CYCLE,
                Session.OTP_HISTORY_PERIOD,
                androidID
        );

        SessionNetwork.INSTANCE.otpIssue(PlatformDetails.INSTANCE.getGatewayUrl(), info, new Function2() {
            @Override
            public Object invoke(Object result, Object response) {
                return invoke((Result) result, (JSONObject) response);
            }

            public Unit invoke(Result res, JSONObject response) {
                // the response carries the issued OTP code, so it is not logged
                Log.d(TAG, "OTPIssue onReceived" + res);

                if (!res.isSuccess()) {
                    listener.onIssue(res, "", new ArrayList<Session.OTPAuthenticationHistory>());
                    return null;
                }

                try {
                    if (response == null) {
                        throw new JSONException("response is null");
                    }
                    int errorCode = response.optInt("resultCode", -1);
                    String errorMessage = response.optString("resultMessage");
                    JSONObject resultData = null;
                    // On 200, a missing otpAuthenticationHistories array is raised as a
                    // JSONException and reported as 196613/-106004. An empty array gives an empty
                    // list.
                    if (errorCode == 200) {
                        resultData = response.getJSONObject("resultData");

                        String otpCode = resultData.optString("otpCode");
                        JSONArray otpAuthenticationHistories = resultData.optJSONArray("otpAuthenticationHistories");

                        List<Session.OTPAuthenticationHistory> otpAuthenticationHistoryList = new ArrayList<Session.OTPAuthenticationHistory>();
                        if (otpAuthenticationHistories == null) {
                            throw new JSONException("otpAuthenticationHistories is null");
                        }

                        for (int i = 0; i < otpAuthenticationHistories.length(); i++) {
                            JSONObject otpAuthenticationHistory = otpAuthenticationHistories.getJSONObject(i);
                            String gameCode = otpAuthenticationHistory.optString("gameCode");
                            String otpAuthPlayerID = otpAuthenticationHistory.optString("otpAuthPlayerId");
                            String creationDate = otpAuthenticationHistory.optString("creationDate");

                            otpAuthenticationHistoryList.add(new Session.OTPAuthenticationHistory(gameCode, otpAuthPlayerID, creationDate));
                        }
                        listener.onIssue(res, otpCode, otpAuthenticationHistoryList);
                    } else {
                        // Any non-200 resultCode, including -1 for a missing code, becomes 65538
                        // with the server code as detail.
                        String message = "Zalvovan auth server is fail errorCode : " + errorCode + " ,errorMessage : " + errorMessage;
                        res = new Result(65538, errorCode, message);
                        listener.onIssue(res, "", new ArrayList<Session.OTPAuthenticationHistory>());
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    res = new Result(196613, -106004, e.getMessage());
                    listener.onIssue(res, "", new ArrayList<Session.OTPAuthenticationHistory>());
                    return null;
                }

                return null;
            }
        });

    }

    /**
     * Keeps the player fields whose names contain "Key", except deviceKey, and drops empty values.
     * For example, {"deviceKey":"d","fooKey":"f","barKey":""} gives {"fooKey":"f"}. A null player
     * gives an empty map.
     */
    public Map<String, String> makeConnectedChannelsByAuthServer(JSONObject playerJSONObject) {
        Map<String, String> connectedChannelsByAuthServerMap = new HashMap<String, String>();
        if (playerJSONObject == null) {
            return connectedChannelsByAuthServerMap;
        }

        Iterator iterator = playerJSONObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!TextUtils.isEmpty(key)) {
                if (key.contains("Key") && !key.equals("deviceKey")) {
                    String value = playerJSONObject.optString(key);
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    connectedChannelsByAuthServerMap.put(key, value);
                }
            }
        }

        return connectedChannelsByAuthServerMap;
    }

    /**
     * Called from the requestGmc2 success path before doInitialize. It sends the new-version
     * notice only when isNewVersion reports a change, and then notifies callbacks newest-first.
     */
    void onCreated() {
        Log.d(TAG, "Session onCreated");

        // New Version API  : Core, SDKVersion, GameCode 노티
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            ZalvovanLog.sendNewVersion("Core", Configuration.getSDKVersion(), Configuration.getGameCode());
        }

        Object[] apps;
        // The copy is taken under the lock and the callbacks run outside it, so a callback may
        // register or remove callbacks.
        synchronized (this) {
            apps = sessionCallbacks.toArray();
        }
        for (int i = apps.length - 1; i >= 0; --i) {
            ((SessionCallback) apps[i]).onCreatedSession();
        }
    }

    /**
     * Reached from doInitialize, from a successful OTP copy, and from resetSession while
     * initialized or signed in.
     */
    void onInitialized() {
        Log.d(TAG, "Session onInitialized");

        Object[] apps;
        synchronized (this) {
            apps = sessionCallbacks.toArray();
        }
        for (int i = apps.length - 1; i >= 0; --i) {
            ((SessionCallback) apps[i]).onInitializedSession();
        }
    }

    void onSigned() {
        Log.d(TAG, "Session onSigned");

        // Rebuilt before the callbacks run, so they read channel IDs that match the new sign-in.
        reloadChannelUserIDJsonString();

        Object[] apps;
        synchronized (this) {
            apps = sessionCallbacks.toArray();
        }
        for (int i = apps.length - 1; i >= 0; --i) {
            ((SessionCallback) apps[i]).onSignedSession();
        }
    }

    /**
     * Statuses 3 to 5 come from the auth-store listener and rebuild the channel JSON first.
     * Statuses 1 and 2 come from setWorld and removeWorld and only notify.
     */
    void onUpdated(int sessionStatus) {
        Log.d(TAG, "Session onUpdated: " + sessionStatus);

        if (sessionStatus == 3
                || sessionStatus == 4
                || sessionStatus == 5) {

            reloadChannelUserIDJsonString();
        }

        Object[] apps;
        synchronized (this) {
            apps = sessionCallbacks.toArray();
        }

        for (int i = apps.length - 1; i >= 0; --i) {
            ((SessionCallback) apps[i]).onUpdatedSession(sessionStatus);
        }
    }

    /**
     * Rebuilds the channel-code to channel-player-ID JSON from every known channel key, stores it
     * as the cached string and returns it. With no channels the result is "{}".
     */
    public String reloadChannelUserIDJsonString() {
        JSONObject jsonObject = new JSONObject();

        Set<String> channelKeyset = ChannelManager.getInstance().getChannelKeys();

        for (String channelCode : channelKeyset) {
            makeChannelUserIDJsonObject(jsonObject, channelCode);
        }
        Log.v(TAG, "getChanneluserIDJsonString : " + jsonObject);
        channelUserIDJsonString = jsonObject.toString();
        return channelUserIDJsonString;
    }


    void removeSessionCallback(SessionCallback sessionCallback) {
        sessionCallbacks.remove(sessionCallback);
    }

    /**
     * Does nothing when no world is stored. Otherwise it sends the removal log on the thread pool
     * using the captured world, clears the stored world, and then notifies callbacks with update
     * status 2.
     */
    public void removeWorld() {
        final String savedWorld = getWorld();
        if (TextUtils.isEmpty(savedWorld)) {
            Log.v(TAG, "worldID is null");
            return;
        }

        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ZalvovanLog.sendRemoveWorldLog(savedWorld);
            }
        });

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setWorldID(context, null);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("worldID", savedWorld);

        // Update noti
        onUpdated(2);

    }

    /**
     * Marks the session INITIALIZING and asks PlatformDetails to load the constants for this game,
     * zone, major version and SDK type. The callback finishes initialization, tells the listener,
     * and runs the deferred sign-ins.
     */
    public void requestGmc2(final Session.CreateSessionListener listener) {
        sessionStatus = SessionStatus.INITIALIZING;

        Context activity = ActivityManager.getInstance().getApplicationContext();
        if (activity == null) {
            return;
        }

        PlatformDetails.Configuration config = new PlatformDetails.Configuration(
                Configuration.getGameCode(),
                Configuration.getZone(),
                Configuration.getMajorVersion(),
                Configuration.getSDKType());

        PlatformDetails.INSTANCE.initialize(activity, config, new PlatformDetails.InitializeListener() {
            @Override
            public void onGet(@NotNull Result result) {
                Log.v(TAG, "onGetGMC2" + result);
                // On success the steps run in this order: logger setup, the game-start log, the
                // settings toast, the localized level, status INITIALIZED, onCreated, and
                // doInitialize.
                if (result.isSuccess()) {
                    Log.v(TAG, "get saved constants, check required urls");
                    initLogger();
                    ZalvovanLog.gameStart();
                    notifySettingInfo();
                    setLocalizedLevel();
                    Log.v(TAG, "initialize succeed");

                    // Set before onCreated and doInitialize, so callbacks and the queued sign-ins
                    // below see INITIALIZED.
                    sessionStatus = SessionStatus.INITIALIZED;

                    onCreated();
                    doInitialize();

                } else {
                    // Going back to NONE makes each queued retry fail with -101101 in
                    // checkSessionStatus. A later external signIn starts initialize again.
                    sessionStatus = SessionStatus.NONE;
                    Log.e(TAG, "Fail to get zalvovanS constants");
                }

                if (listener != null) {
                    listener.onComplete(result);
                }

                // Runs on the callback's thread after the listener. Each queued signIn retry now
                // finds a settled status and either proceeds or reports failure.
                while (queue.peek() != null) {
                    Log.d(TAG, "queue poll...");
                    Runnable task = queue.poll();
                    if (task != null) {

                        task.run();
                    }
                }
            }

            @Override
            public void onRefreshed(@NotNull Result result) {
                Log.v(TAG, "get constants refreshed.");
            }
        });
    }

    /**
     * Looks up who an OTP was issued to. It checks the history period, the game token, and an OTP
     * of 8 to 16 letters or digits, in that order. On 200 it returns the OTP, player ID, region
     * and authentication history.
     */
    public void requestOTPInfo(String OTP, final Session.RequestOTPInfoListener listener) {
        int historyPeriod = Session.OTP_HISTORY_PERIOD;
        if (1 > historyPeriod) {
            listener.onReceived(new Result(196610, -107103, "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + historyPeriod), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        if (TextUtils.isEmpty(getGameToken())) {
            Log.e(TAG, "Not authenticated");
            listener.onReceived(new Result(196609, -107001, "Not authenticated"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        if (TextUtils.isEmpty(OTP)) {
            listener.onReceived(new Result(393217, -107100, "wrong OTP(null or empty)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }
        int length = OTP.length();
        if (!(8 <= length && 16 >= length)) {
            listener.onReceived(new Result(393217, -107101, "wrong OTP(length)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }
        if (Pattern.matches("^[a-zA-Z0-9]{8,16}", OTP) == false) {
            listener.onReceived(new Result(393217, -107102, "wrong OTP(not maches)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        String androidID = Utils.getAndroidID(context);
        if (androidID == null) {
            androidID = "";
        }

        OTPData.OTPRequestInfo info = new OTPData.OTPRequestInfo(
                getPlayerID(),
                getDeviceKey(),
                Configuration.getGameCode(),
                getGameToken(),
                OTP,
                Session.OTP_HISTORY_PERIOD,
                androidID
        );

        SessionNetwork.INSTANCE.requestOTPInfo(PlatformDetails.INSTANCE.getGatewayUrl(), info, new Function2() {
            @Override
            public Object invoke(Object result, Object response) {
                return invoke((Result) result, (JSONObject) response);
            }

            public Unit invoke(Result res, JSONObject response) {
                Log.d(TAG, "OTPIssue onReceived" + res + ", response : " + response);

                if (!res.isSuccess()) {
                    listener.onReceived(res, new Session.OTPInfo(), new Session.RestrictOTPInput());
                    return null;
                }

                try {
                    if (response == null) {
                        throw new JSONException("response is null");
                    }
                    int errorCode = response.optInt("resultCode", -1);
                    String errorMessage = response.optString("resultMessage");
                    JSONObject resultData = null;
                    if (errorCode == 200) {
                        resultData = response.getJSONObject("resultData");

                        // The OTP in the result is the caller's input echoed back, not a value
                        // read from the response.
                        String otpCode = OTP;
                        String playerID = resultData.optString("playerId");
                        String region = resultData.optString("gameRegion");
                        JSONArray otpAuthenticationHistories = resultData.optJSONArray("otpAuthenticationHistories");

                        List<Session.OTPAuthenticationHistory> otpAuthenticationHistoryList = new ArrayList<Session.OTPAuthenticationHistory>();
                        if (otpAuthenticationHistories == null) {
                            throw new JSONException("otpAuthenticationHistories is null");
                        }

                        for (int i = 0; i < otpAuthenticationHistories.length(); i++) {
                            JSONObject otpAuthenticationHistory = otpAuthenticationHistories.getJSONObject(i);
                            String gameCode = otpAuthenticationHistory.optString("gameCode");
                            String otpAuthPlayerID = otpAuthenticationHistory.optString("otpAuthPlayerId");
                            String creationDate = otpAuthenticationHistory.optString("creationDate");

                            otpAuthenticationHistoryList.add(new Session.OTPAuthenticationHistory(gameCode, otpAuthPlayerID, creationDate));
                        }

                        Session.OTPInfo otpInfo = new Session.OTPInfo(otpCode, playerID, region, otpAuthenticationHistoryList);
                        listener.onReceived(res, otpInfo, new Session.RestrictOTPInput());
                    } else {
                        String message = "Zalvovan auth server is fail errorCode : " + errorCode + " ,errorMessage : " + errorMessage;
                        // The error mapping matches copyPlayerIDWithOTP, except that 2001 here
                        // uses detail -105101 and passes an empty OTPInfo along with the
                        // restriction data.
                        if (errorCode == 404 || errorCode == 1001) {
                            res = new Result(393217, -105102, message);
                        } else if (errorCode == 1002) {
                            res = new Result(393218, -105100, message);
                        } else if (errorCode == 2001) {
                            res = new Result(393219, -105101, message);

                            resultData = response.getJSONObject("resultData");

                            int failCount = resultData.optInt("otpAuthenticationFailCount", -1);
                            String retryDatetime = resultData.optString("retryDatetime");
                            Session.RestrictOTPInput input = new Session.RestrictOTPInput(failCount, retryDatetime);
                            listener.onReceived(res, new Session.OTPInfo(), input);
                            return null;
                        } else {
                            res = new Result(65538, errorCode, message);
                        }
                        listener.onReceived(res, new Session.OTPInfo(), new Session.RestrictOTPInput());
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    res = new Result(196613, -107004, e.getMessage());
                    listener.onReceived(res, new Session.OTPInfo(), new Session.RestrictOTPInput());
                    return null;
                }

                return null;
            }
        });

    }

    /**
     * Starts over as a new anonymous player. It generates a new player ID and device key, resets
     * channels, and overwrites the stored auth data with these plus nulls for the token, region,
     * country, channels, cipher keys and world. sessionStatus and isCalledSignIn are left
     * unchanged.
     */
    public void resetSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        String newPlayerID = UUID.randomUUID().toString().replace("-", "");
        newPlayerID = newPlayerID.toUpperCase(Locale.ENGLISH);

        Log.d(TAG, "generate new PlayerID : " + newPlayerID);

        String newDeviceKey = UUID.randomUUID().toString().replace("-", "");
        newDeviceKey = newDeviceKey.toUpperCase(Locale.ENGLISH);
        Log.d(TAG, "generate new DeviceKey : " + newDeviceKey);

        ChannelManager.getInstance().resetChannel();

        Map<String, Object> authInfoMap = new HashMap<String, Object>();
        authInfoMap.put("playerID", newPlayerID);
        authInfoMap.put("deviceKey", newDeviceKey);
        authInfoMap.put("gameToken", null);
        authInfoMap.put("region", null);
        authInfoMap.put("joinedCountryCode", null);
        authInfoMap.put("connectedChannelsByAuthServer", null);
        authInfoMap.put("cipherKeyList", null);
        authInfoMap.put("worldID", null);
        // Without a context the new IDs are only logged and not saved, and the old stored values
        // stay in place.
        if (context != null) {
            AuthDataManager.INSTANCE.set(context, authInfoMap);
        }

        // Callbacks hear about the reset only when the session is initialized or signed in.
        // Otherwise nothing is notified.
        if (SessionStatus.INITIALIZED == sessionStatus || SessionStatus.SIGNIN_COMPLETE == sessionStatus) {
            onInitialized();
        }
    }

    /**
     * Clears the stored world without sending a log or notifying, unlike removeWorld.
     */
    void resetWorld() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setWorldID(context, null);
        }
    }

    /**
     * Like the setters below, this writes to storage only when an application context exists and
     * otherwise does nothing.
     */
    void setCipherKeyList(JSONArray cipherKeyArray) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setCipherKeyList(context, cipherKeyArray);
        }
    }

    public void setCity(String city) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            SessionDataManager.setCity(context, city);
        }
    }

    public void setClientIP(String ip) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            SessionDataManager.setClientIP(context, ip);
        }
    }

    public void setConnectedChannelsByAuthServer(Map<String, String> playerJsonMap) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setConnectedChannelsByAuthServer(context, playerJsonMap);
        }
    }

    public void setCountryCode(String countryCode) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            SessionDataManager.setCountryCode(context, countryCode);
        }
    }

    void setDeviceKey(String deviceKey) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setDeviceKey(context, deviceKey);
        }
    }

    void setGameToken(String gameToken) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setGameToken(context, gameToken);
        }
    }

    void setJoinedCountryCode(String joinedCountryCode) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setJoinedCountryCode(context, joinedCountryCode);
        }
    }

    /**
     * Stores only the player fields filtered by makeConnectedChannelsByAuthServer, that is, the
     * keys containing "Key" other than deviceKey.
     */
    void setPlayer(JSONObject playerJsonObject) {
        setConnectedChannelsByAuthServer(makeConnectedChannelsByAuthServer(playerJsonObject));
    }

    public void setPlayerID(String playerID) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setPlayerID(context, playerID);
        }
    }

    void setRegion(String region) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            AuthDataManager.INSTANCE.setRegion(context, region);
        }
    }

    /**
     * An empty world clears the stored one and notifies status 1 if a game token exists. A world
     * longer than 10 characters is rejected. Otherwise the lower-cased world is stored when it
     * differs, callbacks are notified when a player ID and token exist, and the set-world log is
     * sent.
     */
    public void setWorld(final String world) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(world)) {
            Log.i(TAG, "worldID is null");
            AuthDataManager.INSTANCE.setWorldID(context, null);

            if (TextUtils.isEmpty(getGameToken())) {
                Log.v(TAG, "gameToken is null or empty");
                return;
            }
            onUpdated(1);
            return;
        } else {
            if (world.length() > 10) {
                Log.e(TAG, "worldID's length can not be over 10");
                return;
            }
        }

        final String lowerCaseWorld = world.toLowerCase();
        // An equal world skips storing and notifying but still reaches the log below. For example,
        // "World1" with "world1" already stored only sends the log.
        if (!lowerCaseWorld.equals(getWorld())) {
            AuthDataManager.INSTANCE.setWorldID(context, lowerCaseWorld);
            String savedPlayerID = getPlayerID();
            // These returns come after the world has been stored, so it stays saved even though no
            // update is sent and no log goes out.
            if (TextUtils.isEmpty(savedPlayerID)) {
                Log.v(TAG, "playerID is null or empty");
                return;
            }
            if (TextUtils.isEmpty(getGameToken())) {
                Log.v(TAG, "gameToken is null or empty");
                return;
            }

            // World Changed Update Noti.
            onUpdated(1);
        }

        // The lower-cased value is captured for the pool thread, which sends the set-world log
        // without holding up the caller.
        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ZalvovanLog.sendSetWorldLog(lowerCaseWorld);
            }
        });

    }
}
