/*
 * Builds log records and posts them, gzip-compressed, to a log server, handing failed sends to a
 * reprocessing thread for retry. Game logs enter through enqueueGameLog, and game or platform logs
 * from other kits arrive through onReceived; both queue their work on LogThread, so building and
 * sending run off the caller's thread. Each record is built either as an "origin" log (a copy of
 * the common log plus a game code) or as a "diet" log (the raw fields plus time and key stamps).
 * The choice depends on LogConfiguration for that log id and on the per-type state field. The
 * record is then de-identified, wrapped in an envelope by sendLogListToServer and posted by
 * sendLog, while LogDataManager counts sends per type.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import kotlin.jvm.functions.Function2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that also serves as the Log kit's ITransfer receiver, so messages from other kits
 * reach it through onReceived.
 */
public class LogManager implements ITransfer {
    private static final String TAG = "LogManager";
    private static final String KIT_NAME = "Log";

    private static final String ACTION_SEND_GAME_LOG = "log/send/game";
    private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";

    static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";
    static final String DEFAULT_LOG_CONTEXT_KEY = "origin";

    /**
     * INIT and ORIGIN behave the same: both build origin logs under the "origin" context key. DIET
     * builds diet logs under a key taken from CommonLogManager.
     */
    static final int STATE_INIT = 0;
    static final int STATE_ORIGIN = 1;
    static final int STATE_DIET = 2;

    static final int TYPE_GAME_LOG = 0;
    static final int TYPE_PLATFORM_LOG = 1;

    /**
     * Per-type states, changed only through changeGameLogState and changePlatformLogState, and
     * read when each log is built.
     */
    private int gameLogState = STATE_INIT;
    private int platformLogState = STATE_INIT;
    private LogReprocessingThread logReprocessingThread;

    private LogManager() {
        logReprocessingThread = new LogReprocessingThread();
    }

    private interface SendLogDataListener {
        void onSend(boolean success, String reason);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialisation ensures it is built once.
     */
    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    /**
     * Get LogManager instance.
     *
     * @return LogManager instance.
     */
    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    /**
     * Get KitName.
     *
     * @return KitName.
     */
    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    public void changePlatformLogState(int platformLogState) {
        Log.d(TAG, "platform log state change: " + this.platformLogState + "->" + platformLogState);
        this.platformLogState = platformLogState;
    }

    public void changeGameLogState(int gameLogState) {
        Log.d(TAG, "game log state change: " + this.gameLogState + "->" + gameLogState);
        this.gameLogState = gameLogState;
    }

    public int getPlatformLogState() {
        return platformLogState;
    }

    public int getGameLogState() {
        return gameLogState;
    }

    /**
     * Example: STATE_DIET with TYPE_PLATFORM_LOG returns CommonLogManager's platform key, while
     * STATE_ORIGIN with either type returns "origin". An unknown state logs a warning and falls
     * through to the final return.
     */
    private String getLogContextKey(int logState, int type) {
        switch (logState) {
            case STATE_ORIGIN:
            case STATE_INIT:{
                return DEFAULT_LOG_CONTEXT_KEY;
            }
            case STATE_DIET:{
                if(type == TYPE_GAME_LOG) {
                    return CommonLogManager.getInstance().getGameLogContextKey();
                } else if(type == TYPE_PLATFORM_LOG) {
                    return CommonLogManager.getInstance().getPlatformLogContextKey();
                } else {
                    Log.w(TAG, "unknown log type");
                    return DEFAULT_LOG_CONTEXT_KEY;
                }
            }
            default: {
                Log.w(TAG, "unknown log state");
            }
        }

        return DEFAULT_LOG_CONTEXT_KEY;
    }


    /**
     * Receives null when makeLog or makeOriginLog failed, and such a record is dropped here.
     * Otherwise the record is de-identified and sent as a one-element array; addI_PID is true for
     * game logs and false for platform logs.
     */
    private void doExecuteLog(int logState, String logContextKey, JSONObject logData, Boolean addI_PID) {
        if (logData == null) {
            Log.w(TAG, "logData is null");
            return;
        }

        JSONArray logDataList = new JSONArray();
        logDataList.put(DeIdentificationManager.INSTANCE.getDeIdentificationLog(logData, addI_PID));

        switch (logState) {
            case STATE_INIT:
            case STATE_ORIGIN:
            case STATE_DIET: {
                sendLogListToServer(logContextKey, logDataList);
                break;
            }
            default: {
                Log.w(TAG, "unknown log state");
                break;
            }
        }
    }

    /**
     * Closing the GZIP stream in finally writes its trailer into os, so toByteArray must come
     * after the close. If the write fails, whatever bytes reached the buffer are still returned.
     */
    private byte[] encodeToGZip(String originalString) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStream gos = null;
        try {
            gos = new GZIPOutputStream(os);
            gos.write(originalString.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException ignored) {
                }
            }
        }
        byte[] compressed = os.toByteArray();
        return compressed;
    }

    /**
     * Only the ids and map are captured here; the JSON is built on LogThread. If no application
     * context exists yet, the log is dropped with a warning rather than queued for later.
     */
    public void enqueueGameLog(final int logId, final int logDetailId, final String pcSeq, final Map<String, Object> logDesMap) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();

                if (context == null) {
                    Log.w(TAG, "Context is null. try again after createSession.");
                    return;
                }

                try {
                    JSONObject logData = new JSONObject();
                    logData.put("I_LogId", logId);
                    logData.put("I_LogDetailId", logDetailId);
                    logData.put("I_PCSeq", pcSeq);
                    logData.put("I_LogDes", new JSONObject(logDesMap));

                    sendGameLog(context, logId, logDetailId, logData);

                } catch (JSONException | NullPointerException e1) {
                    e1.printStackTrace();
                    Log.w(TAG, "wrong log data.");
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    public void startReprocessLog() {
        logReprocessingThread.start();
    }

    private void sendLogListToServer(String logContextKey, JSONArray logDataList) {
        sendLogListToServer(logContextKey, logDataList, LogConfiguration.getLogUrl());
    }

    /**
     * The envelope carries placeholder ids of 0 and a fixed game code, and the actual records go
     * in I_LogDes as an array. I_PID is added first, so it passes through de-identification with
     * addI_PID false. A JSONException leaves the envelope partly filled, but it is still sent.
     */
    void sendLogListToServer(final String logContextKey, final JSONArray logDataList, String serverUrl) {
        if (logDataList == null || logDataList.length() == 0) {
            Log.e(TAG, "logDataList is null or empty");
            return;
        }

        // build request payload
        JSONObject dataList = new JSONObject();
        try {
            dataList.put("I_PID", SessionImpl.getInstance().getPlayerID());
            dataList = DeIdentificationManager.INSTANCE.getDeIdentificationLog(dataList, false);
            dataList.put("I_LogId", 0);
            dataList.put("I_LogDetailId", 0);
            dataList.put("I_PCSeq", 0);
            dataList.put("I_GameCode", "netmarbles");
            dataList.put("I_ConnectIP", "0");

            // The time is formatted in the device's default zone, and only afterwards is the
            // formatter switched to UTC to parse it back. I_NMRequestTime is therefore the local
            // wall-clock reading treated as UTC: at UTC+9, a local 09:00 yields the epoch millis
            // of 09:00 UTC. Swapping the two steps changes the value.
            DateFormat requestTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String requestTime = requestTimeSdf.format(Calendar.getInstance().getTime());
            dataList.put("I_RequestTime", requestTime);
            requestTimeSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                dataList.put("I_NMRequestTime", requestTimeSdf.parse(requestTime).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The default "origin" key is never written, so only diet logs carry a context key.
            if(!logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                dataList.put(LOG_CONTEXT_KEY, logContextKey);
            }

            dataList.put("I_LogDes", logDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On failure, every record is copied with a retry count and the failure reason, then
        // passed with the same context key to the reprocessing thread. Success only logs.
        sendLog(serverUrl,
            dataList,
            new SendLogDataListener() {
                @Override
                public void onSend(boolean success, String reason) {
                    if (success) {
                        Log.d(TAG, "Send log success");
                    } else {
                        Log.d(TAG, "Send log failed. add fail log");

                        JSONArray retryLogList = getRetryLogDataList(logDataList, reason);
                        reprocessLog(logContextKey, retryLogList);
                    }
                }
            }
        );
    }

    /**
     * An empty URL reports "unavailableNetwork" at once, without building a request. The body is
     * "body=" followed by the JSON text, gzipped and posted as an octet stream with gzip
     * Content-Encoding. NetworkHelper is given 2 retries with a 2.0 multiplier.
     */
    private void sendLog(final String hostPath, JSONObject logData, final SendLogDataListener listener) {
        if (TextUtils.isEmpty(hostPath)) {
            listener.onSend(false, "unavailableNetwork");
            return;
        }

        String host = hostPath + "/";
        NetworkHelper<String> networkHelper = new NetworkHelper<>(host, "POST", NetworkHelper.getCONVERTER_STRING());
        networkHelper.addHeader("Content-Encoding", "gzip");
        networkHelper.addHeader("Content-type", "application/octet-stream");
        networkHelper.setRequestQueueTag(KIT_NAME);
        networkHelper.setRetryCount(2);
        networkHelper.setRetryMultiplier(2.0F);

        String body = new StringBuffer()
                .append("body=")
                .append(logData)
                .toString();

        Log.v(TAG, new StringBuffer()
                .append("Request sendGameLog\n")
                .append("body").append(" : ").append(body)
                .toString());
        byte[] compressed = encodeToGZip(body);

        // The raw Function2 overload casts its arguments and delegates to the typed invoke below.
        networkHelper.execute(compressed, new Function2() {
            @Override
            public Object invoke(Object result, Object value) {
                return invoke((Result) result, (String) value);
            }

            public Void invoke(Result result, String value) {
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(value)) {
                        listener.onSend(false, "responseNull");
                        return null;
                    }

                    // Both quoted and bare forms are accepted. Any other non-empty reply is logged
                    // but counted as success, so it is never retried; only "RETRY" or an empty
                    // reply trigger the retry path.
                    if (value.equals("\"OK\"") || value.equals("OK")) {
                        listener.onSend(true, null);
                    } else if (value.equals("\"RETRY\"") || value.equals("RETRY")) {
                        listener.onSend(false, "responseRetry");
                    } else {
                        Log.w(TAG, "Unexpected result : " + value);
                        listener.onSend(true, null);
                    }
                } else {
                    // A non-zero HTTP status becomes the reason text, such as "500". A status of 0
                    // means no HTTP response arrived, and the result code then decides between
                    // "timeout" and "unavailableNetwork".
                    if (result.getHttpStatusCode() != 0) {
                        listener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                    } else {
                        // 65540: request timed out
                        if (result.getCode() == 65540) {
                            listener.onSend(false, "timeout");
                        } else {
                            listener.onSend(false, "unavailableNetwork");
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * The count is incremented before building, so logs dropped later are still counted. Non-diet
     * ids always use origin form and the "origin" key whatever the game state is. The state is
     * still passed to doExecuteLog, where it only matters if the state is unknown.
     */
    private void sendGameLog(final Context context, final int logId, final int logDetailId, JSONObject logData) {
        LogDataManager.addGameLogCount(context);
        JSONObject sendLogData = null;
        if (LogConfiguration.isDietGameLog(logId, logDetailId)) {
            sendLogData = makeLog(gameLogState, TYPE_GAME_LOG, logData);
            String logCode = getLogContextKey(gameLogState, TYPE_GAME_LOG);
            doExecuteLog(gameLogState, logCode, sendLogData, true);
        } else {
            sendLogData = makeOriginLog(TYPE_GAME_LOG, logData);
            doExecuteLog(gameLogState, DEFAULT_LOG_CONTEXT_KEY, sendLogData, true);
        }
    }

    /**
     * Starts from a copy of the common log and sets I_GameCode. For platform logs it uses a fixed
     * code and adds GameCode to the caller's own I_LogDes object unless a key matching "gamecode"
     * in any case exists. It then copies every logData key over the result, so logData fields
     * override common fields of the same name. A platform log without an I_LogDes object throws,
     * and any JSONException returns null, which drops the record.
     */
    JSONObject makeOriginLog(int type, JSONObject logData) {
        JSONObject resultLogData = CommonLogManager.getInstance().getCommonLogJSONCopy();

        switch(type) {
            case TYPE_GAME_LOG: {
                try {
                    resultLogData.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
                } catch(JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                break;
            }
            case TYPE_PLATFORM_LOG: {
                try {
                    resultLogData.put("I_GameCode", "netmarbles");

                    JSONObject logDes = logData.getJSONObject("I_LogDes");
                    boolean isExist = false;
                    Iterator<String> keys = logDes.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equalsIgnoreCase("gamecode")) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        logDes.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            }
            default: {
                // should not reach
                Log.w(TAG, "unknown log type");
                return null;
            }
        }

        // add data
        Iterator<String> keys = logData.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                resultLogData.put(key, logData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return resultLogData;
    }

    /**
     * Copies every field from logData, then stamps it. I_NMTimestamp and I_NMEventTime hold the
     * same millis, I_Now is device-local time, and I_LogKey is a random UUID without hyphens: 32
     * lowercase hex characters.
     */
    private JSONObject makeDietLog(int type, JSONObject logData) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(Calendar.getInstance().getTime());
        long timestamp = Utils.getCurrentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        String logKey = uuid.replace("-", "").toLowerCase(Locale.ENGLISH);

        JSONObject resultLogData = new JSONObject();

        // add data
        Iterator<String> keys = logData.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                resultLogData.put(key, logData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            resultLogData.put("I_Now", now);
            resultLogData.put("I_NMTimestamp", timestamp);
            resultLogData.put("I_LogKey", logKey);
            resultLogData.put("I_NMEventTime", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return resultLogData;
    }

    /**
     * An unknown state returns null, which doExecuteLog then drops.
     */
    private JSONObject makeLog(int logState, int type, JSONObject logData) {
        switch (logState) {
            case STATE_INIT:
            case STATE_ORIGIN:{
                return makeOriginLog(type, logData);
            }
            case STATE_DIET:{
                return makeDietLog(type, logData);
            }
            default:{
                Log.w(TAG, "unknown log state");
                return null;
            }
        }
    }

    /**
     * The payload must be a JSON string under "logDataJSON" with integer I_LogId and I_LogDetailId
     * fields; otherwise the JSONException is caught and the log is dropped. Parsing and sending
     * run on LogThread, not on the transfer caller's thread.
     */
    @Override
    public void onReceived(final Transfer.TransferMessage transferMessage) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (transferMessage == null) {
                    // should not reach
                    Log.e(TAG, "transferMessage is null");
                    return;
                }

                BaseBundle requestParams = transferMessage.requestParams;
                if (requestParams == null) {
                    // should not reach
                    Log.e(TAG, "transferMessage.requestParams is null");
                    return;
                }

                String logDataStr = requestParams.getString("logDataJSON");
                if (logDataStr == null) {
                    Log.w(TAG, "wrong log data : data is null");
                    return;
                }

                try {
                    JSONObject logData = new JSONObject(logDataStr);

                    int logId = logData.getInt("I_LogId");
                    int logDetailId = logData.getInt("I_LogDetailId");

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    String action = transferMessage.action;
                    switch (action) {
                        case ACTION_SEND_GAME_LOG: {
                            sendGameLog(context, logId, logDetailId, logData);
                            break;
                        }

                        case ACTION_SEND_PLATFORM_LOG: {
                            // For log 3/1, the stored counts are read, reset and attached to
                            // I_LogDes before this log's own platform increment. Example: stored
                            // counts of 7 game and 2 platform are reported as 7 and 2, the store
                            // is cleared, and the platform count then becomes 1.
                            if (logId == 3 && logDetailId == 1) {
                                Map<String, Integer> clearLogCountMap = LogDataManager.clearLogCount(context);
                                JSONObject logDesData;
                                try {
                                    logDesData = logData.getJSONObject("I_LogDes");
                                    logDesData.put("gameLogCount", clearLogCountMap.get("gameLogCount"));
                                    logDesData.put("platformLogCount", clearLogCountMap.get("platformLogCount"));
                                    logData.put("I_LogDes", logDesData);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            LogDataManager.addPlatformLogCount(context);

                            JSONObject sendLogData = null;
                            String logContextKey = DEFAULT_LOG_CONTEXT_KEY;
                            // Diet platform logs follow the platform state; other platform logs
                            // always use origin form with the "origin" key.
                            if (LogConfiguration.isDietPlatformLog(logId, logDetailId)) {
                                sendLogData = makeLog(platformLogState, TYPE_PLATFORM_LOG, logData);
                                logContextKey = getLogContextKey(platformLogState, TYPE_PLATFORM_LOG);
                                doExecuteLog(platformLogState, logContextKey, sendLogData, false);
                            } else {
                                //nonDiet platform log
                                sendLogData = makeOriginLog(TYPE_PLATFORM_LOG, logData);
                                doExecuteLog(platformLogState, logContextKey, sendLogData, false);
                            }
                            break;
                        }
                        default: {
                            // should not reach
                            Log.w(TAG, "Log Kit received unknown TransferMessage");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data : data is null");
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Each record is deep-copied through its JSON text, so the originals stay unchanged.
     * I_RetryCount goes from absent to 1, or from 1 to 2. An empty reason returns the same array
     * with no marks, and entries that fail to parse are left out of the result.
     */
    private JSONArray getRetryLogDataList(JSONArray logDataList, String reason) {
        if (logDataList == null)
            return new JSONArray();

        if (TextUtils.isEmpty(reason))
            return logDataList;

        JSONArray retryLogList = new JSONArray();
        for (int i = 0; i < logDataList.length(); i++) {
            try {
                JSONObject logData = logDataList.getJSONObject(i);
                JSONObject newLogData = new JSONObject(logData.toString());

                int retryCount = 1;
                if (newLogData.has("I_RetryCount")) {
                    retryCount += ((int) newLogData.get("I_RetryCount"));
                }
                newLogData.put("I_RetryCount", retryCount);
                newLogData.put("I_RetryReason", reason);

                retryLogList.put(newLogData);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        return retryLogList;
    }

    /**
     * Hands the batch to the reprocessing thread, which is started by startReprocessLog.
     */
    public void reprocessLog(String logContextKey, JSONArray sendLogList) {
        logReprocessingThread.reprocessLog(logContextKey, sendLogList);
    }
}
