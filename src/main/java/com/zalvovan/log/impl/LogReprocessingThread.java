/*
 * Retries log batches that failed to send, keeping them in two disk-backed queues and working
 * through them on one HandlerThread. Callers only post messages through reprocessLog and start,
 * and each step then runs in handleMessage, so the state and backoff fields are touched on that
 * one thread. A batch arriving as REPROCESS_LOG is either sent at once or queued.
 * START_REPROCESSING_LOG pulls a batch from the queues, SEND_PROCESSING_LOG posts it
 * gzip-compressed, and RESPONSE_PROCESSING_LOG sorts the reply. Success and failure both schedule
 * the next START after a delay; failure also re-queues the batch and triples the delay, up to four
 * times.
 */
package com.zalvovan.log.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;

import kotlin.jvm.functions.Function2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReprocessingThread {
    private static final String TAG = "LogReprocessingThread";

    /**
     * REPROCESS_LOG comes only from the public reprocessLog. START_REPROCESSING_LOG comes from
     * start() and from the delayed posts after each send. The last two codes are posted by the
     * handler to itself.
     */
    static final int START_REPROCESSING_LOG = 1;
    static final int REPROCESS_LOG = 2;
    static final int SEND_PROCESSING_LOG = 3;
    static final int RESPONSE_PROCESSING_LOG = 4;

    private Handler reprocessingHandler;
    /**
     * The thread is created here but started only in the constructor, which must happen before its
     * looper can be used.
     */
    private HandlerThread handlerThread = new HandlerThread("EXAMPLECO_SDK_LOG_REPROCESS_THREAD");

    private class ReprocessingLogHandler extends Handler {
        /**
         * NOT_RUNNING means nothing is in flight and the queues were found empty, so new batches
         * are sent directly. RUNNING means a send is in flight, so new batches are queued. WAIT
         * means a delayed START is pending, so new batches are queued and oversize queues are
         * trimmed.
         */
        static final int STATE_NOT_RUNNING = 0;
        static final int STATE_RUNNING = 1;
        static final int STATE_WAIT = 2;

        /**
         * Key under which a non-origin context key is stored in each diet-queue entry and on the
         * request envelope.
         */
        private static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";
        private static final String FILENAME_ORIGIN_LOG = "ZalvovanOrigin_Fail_Log";
        private static final String FILENAME_DIET_LOG = "ZalvovanDiet_Fail_Log";
        /**
         * Context key that routes logs to the origin queue; any other key routes them to the diet
         * queue.
         */
        private static final String DEFAULT_LOG_CONTEXT_KEY = "origin";

        /**
         * waitTime is in seconds and becomes the delay before the next START; onSendSuccess resets
         * both fields.
         */
        private int waitCount = 0;
        private int waitTime = 15; // sec
        /**
         * waitTime += 2 * waitTime triples the delay on each failure, and MAX_WAIT_COUNT stops
         * that growth after four failures: 15, 45, 135, 405, then 1215 s from then on.
         */
        private final static int WAIT_MULTIPLIER = 2;
        private final static int MAX_WAIT_COUNT = 4;

        /**
         * Starts at STATE_WAIT, so batches arriving before the first START are queued rather than
         * sent; that START then drains them.
         */
        private int reprocessingLogState = 2;

        /**
         * The origin queue holds entries unchanged, while diet entries carry their own context key
         * so that several keys can share one file.
         */
        private QueueFile originQueueFile;
        private QueueFile dietQueueFile;

        private ReprocessingLogHandler(Looper looper) {
            super(looper);
            // QueueFile only stores the name here; each file is opened lazily on first use.
            originQueueFile = new QueueFile(FILENAME_ORIGIN_LOG);
            dietQueueFile = new QueueFile(FILENAME_DIET_LOG);
        }

        private void changeReprocessingLogState(int state) {
            Log.d(TAG, "reprocessing log state change: "
                    + reprocessingLogState + "->" + state);
            reprocessingLogState = state;
        }

        /**
         * Returns true when the batch was stored, or handed to reprocessLog in NOT_RUNNING. It
         * returns false on a missing field or a parse error, and any entries added before an
         * exception stay queued.
         */
        private boolean saveLog(Bundle bundle) {
            if (reprocessingLogState == STATE_WAIT) {
                // Trimming happens only in the WAIT branch: a queue above the maximum loses its
                // oldest getRemoveLogSize entries before new ones are added.
                if (dietQueueFile.size() > LogConfiguration.getSaveLogMaxSize()) {
                    Log.w(TAG, "give up send diet log");
                    removeLog(dietQueueFile, LogConfiguration.getRemoveLogSize());
                }

                if (originQueueFile.size() > LogConfiguration.getSaveLogMaxSize()) {
                    Log.w(TAG, "give up send origin log");
                    removeLog(originQueueFile, LogConfiguration.getRemoveLogSize());
                }

                String logContextKey = bundle.getString("logContextKey");
                String logDataArray = bundle.getString("logDataArray");

                if (TextUtils.isEmpty(logContextKey)) {
                    Log.w(TAG, "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Log.w(TAG, "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                JSONArray logDataJSONArray = null;
                try {
                    logDataJSONArray = new JSONArray(logDataArray);
                    for (int i = 0; i < logDataJSONArray.length(); i++) {
                        JSONObject logDataJson = logDataJSONArray.getJSONObject(i);
                        QueueFile queueFile = null;
                        if (logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                            queueFile = originQueueFile;
                        } else {
                            // The tag is needed because the diet queue mixes keys, and
                            // startReprocessingLog reads it back to group entries into single-key
                            // batches.
                            logDataJson.put(LOG_CONTEXT_KEY, logContextKey);
                            queueFile = dietQueueFile;
                        }
                        queueFile.add(logDataJson);
                    }
                    Log.d(TAG, "save logContextKey: " + logContextKey);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (reprocessingLogState == STATE_RUNNING) {
                String logContextKey = bundle.getString("logContextKey");
                String logDataArray = bundle.getString("logDataArray");

                if (TextUtils.isEmpty(logContextKey)) {
                    Log.w(TAG, "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Log.w(TAG, "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                JSONArray logDataJSONArray = null;
                try {
                    logDataJSONArray = new JSONArray(logDataArray);
                    for (int i = 0; i < logDataJSONArray.length(); i++) {
                        JSONObject logDataJson = logDataJSONArray.getJSONObject(i);
                        QueueFile queueFile = null;
                        if (logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                            queueFile = originQueueFile;
                        } else {
                            logDataJson.put(LOG_CONTEXT_KEY, logContextKey);
                            queueFile = dietQueueFile;
                        }
                        queueFile.add(logDataJson);
                    }
                    Log.d(TAG, "save logContextKey: " + logContextKey);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // In NOT_RUNNING, reprocessLog sends the batch at once instead of storing it. This
                // does not recurse, because reprocessLog only calls saveLog outside NOT_RUNNING.
                reprocessLog(bundle);
                return true;
            }
        }

        private void reprocessLog(Bundle bundle) {
            // Sends directly only when idle; otherwise the batch is queued and waits for a later
            // START.
            if (reprocessingLogState == STATE_NOT_RUNNING) {
                // The state is set to RUNNING before posting, so any batch arriving before this
                // send finishes is queued instead of starting a second send.
                changeReprocessingLogState(STATE_RUNNING);
                Message message = new Message();
                message.what = SEND_PROCESSING_LOG;
                message.setData(bundle);
                sendMessage(message);
            } else {
                boolean result = saveLog(bundle);
                if (!result) {
                    Log.e(TAG, "save log failed.");
                }
            }
        }

        /**
         * Builds the request envelope around the batch and posts it. The early returns below for a
         * bad array or key drop the batch without scheduling another START.
         */
        private void sendProcessingLog(final Bundle bundle) {
            final String logDataArray = bundle.getString("logDataArray");
            final JSONArray logDataJsonArray;

            if (TextUtils.isEmpty(logDataArray)) {
                Log.e(TAG, "send reprocessing log is failed: logDataArray is null");
                return;
            } else {
                try {
                    logDataJsonArray = new JSONArray(logDataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "send reprocessing log is failed: json parse error");
                    return;
                }
            }

            final String logContextKey = bundle.getString("logContextKey");
            if (TextUtils.isEmpty(logContextKey)) {
                Log.e(TAG, "send processing log is failed: logContextKey is null");
                return;
            }

            final String logUrl = LogConfiguration.getLogUrl();
            if (TextUtils.isEmpty(logUrl)) {
                // A missing URL is treated as a network failure: the batch is re-queued and a
                // delayed retry is scheduled.
                onSendFailed(logContextKey, logDataArray, "unavailableNetwork");
                return;
            }

            String url = logUrl + "/";

            JSONObject dobbyJson = new JSONObject();

            try {
                dobbyJson.put("I_PID", SessionImpl.getInstance().getPlayerID());
                // The returned object replaces dobbyJson, so I_PID and every field added below end
                // up on whatever getDeIdentificationLog returns.
                dobbyJson = DeIdentificationManager.INSTANCE.getDeIdentificationLog(dobbyJson, false);
                dobbyJson.put("I_LogId", 0);
                dobbyJson.put("I_LogDetailId", 0);
                dobbyJson.put("I_PCSeq", 0);
                dobbyJson.put("I_GameCode", "netmarbles");
                dobbyJson.put("I_ConnectIP", "0");

                // Locale.US keeps the digits and pattern output unlocalized, and the time is
                // formatted in the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
                String kstRequestTime = dateFormat.format(Calendar.getInstance().getTime());
                dobbyJson.put("I_RequestTime", kstRequestTime);

                // the local wall-clock time read back as if it were UTC
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Example: on a device at UTC+9 at local 12:00:00:000, parsing as UTC yields 12:00
                // UTC, so I_NMRequestTime is 32,400,000 ms later than the real instant. A parse
                // failure leaves the field out.
                try {
                    Date localDate = dateFormat.parse(kstRequestTime);
                    dobbyJson.put("I_NMRequestTime", localDate.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Origin batches carry no key. Other batches carry it on the envelope, because
                // startReprocessingLog stripped it from each entry.
                if (!logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                    dobbyJson.put(LOG_CONTEXT_KEY, logContextKey);
                }
                dobbyJson.put("I_LogDes", logDataJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The form-style "body=" prefix and the JSON text are gzipped together as one string,
            // matching the Content-Encoding header.
            String body = "body" + "=" + dobbyJson;

            NetworkHelper<String> networkHelper = new NetworkHelper<>(url,
                    "POST", NetworkHelper.getCONVERTER_STRING());
            networkHelper.addHeader("Content-Encoding", "gzip");
            networkHelper.addHeader("Content-type", "application/octet-stream");
            networkHelper.setRequestQueueTag("Log");
            networkHelper.setRetryCount(2);
            networkHelper.setRetryMultiplier(2.0F);

            Log.v(TAG, "Request sendRetryLog\nbody : " + body);

            // The raw Function2.invoke only casts its arguments and delegates to the typed
            // overload below.
            networkHelper.execute(encodeToGZip(body), new Function2() {
                @Override
                public Object invoke(Object result, Object response) {
                    return invoke((Result) result, (String) response);
                }

                public Void invoke(Result result, String response) {
                    Log.d(TAG, "sendRetryLog, result: " + result.toString());
                    Log.d(TAG, "sendRetryLog, response: " + response);

                    // The callback never touches handler state. It copies the result and the
                    // original key and batch into a message, so the reply is handled on the
                    // handler thread and a failure can re-queue exactly this batch.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSuccess", result.isSuccess());
                    bundle.putInt("resultCode", result.getCode());
                    bundle.putInt("httpStatusCode", result.getHttpStatusCode());

                    if (TextUtils.isEmpty(response)) {
                        bundle.putString("response", "");
                    } else {
                        bundle.putString("response", response);
                    }

                    bundle.putString("logContextKey", logContextKey);
                    bundle.putString("logDataArray", logDataArray);

                    Message message = new Message();
                    message.what = RESPONSE_PROCESSING_LOG;
                    message.setData(bundle);
                    sendMessage(message);
                    return null;
                }
            });

        }

        /**
         * Sorts the reply into success or a named failure reason, which onSendFailed stores on
         * each re-queued entry.
         */
        private void responseProcessingLog(Bundle bundle) {
            String failedReason = "unknown";
            boolean isSuccess = bundle.getBoolean("isSuccess");
            int resultCode = bundle.getInt("resultCode");
            int httpStatusCode = bundle.getInt("httpStatusCode");
            String response = bundle.getString("response");

            String logContextKey = bundle.getString("logContextKey");
            String logDataArray = bundle.getString("logDataArray");

            if (isSuccess) {
                if (TextUtils.isEmpty(response)) {
                    failedReason = "responseNull";
                } else {
                    // Accepts OK both bare and as a JSON-quoted string. OK with an empty key falls
                    // through with reason "unknown" and counts as a failure.
                    if (response.equals("\"OK\"") || response.equals("OK")) {
                        if (TextUtils.isEmpty(logContextKey)) {
                            Log.e(TAG, "responseProcess failed: logContextKey is null");
                        } else {
                            onSendSuccess();
                            return;
                        }
                    } else if (response.equals("\"RETRY\"") || response.equals("RETRY")) {
                        failedReason = "responseRetry";
                    } else {
                        failedReason = "unexpectedResponse";
                        Log.w(TAG, "Unexpected result : " + response);
                    }
                }
            } else {
                // Precedence: a nonzero HTTP status becomes the reason, then result code 65540 is
                // labelled timeout, and anything else is treated as unavailable network.
                if (httpStatusCode != 0) {
                    failedReason = Integer.toString(httpStatusCode);
                } else if (resultCode == 65540) {
                    failedReason = "timeout";
                } else {
                    failedReason = "unavailableNetwork";
                }
            }

            onSendFailed(logContextKey, logDataArray, failedReason);
        }

        private void onSendSuccess() {
            // Success resets the backoff, so the next batch is pulled after the base 15 s.
            if (waitTime != 15) {
                Log.d(TAG, "onSendSuccess, wait time change: " + waitTime + "->15");
            } else {
                Log.d(TAG, "onSendSuccess");
            }

            waitTime = 15;
            waitCount = 0;

            Message message = new Message();
            message.what = START_REPROCESSING_LOG;
            // The delay is in milliseconds. The WAIT state set below is what lets that delayed
            // START proceed, and it makes new batches queue in the meantime.
            sendMessageDelayed(message, waitTime * 1000);

            changeReprocessingLogState(STATE_WAIT);
        }

        /**
         * Re-queues the failed batch with retry metadata, then backs off and schedules the next
         * START whether or not storing succeeded.
         */
        private void onSendFailed(String logContextKey, String logDataArray, String failedReason) {
            if (TextUtils.isEmpty(logDataArray)) {
                Log.e(TAG, "cannot save log: logDataArray is null or empty");
            } else {
                try {
                    JSONArray logDataJsonArray = new JSONArray(logDataArray);
                    JSONArray logDataJsonList = new JSONArray();

                    for (int i = 0; i < logDataJsonArray.length(); i++) {
                        JSONObject logData = logDataJsonArray.getJSONObject(i);

                        // retryCount
                        int retryCount = 1;
                        if (logData.has("I_RetryCount")) {
                            retryCount = logData.getInt("I_RetryCount") + 1;
                        }
                        logData.put("I_RetryCount", retryCount);

                        // failedReason
                        logData.put("I_RetryReason", failedReason);
                        logDataJsonList.put(logData);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("logContextKey", logContextKey);
                    bundle.putString("logDataArray", logDataJsonList.toString());
                    // saveLog runs before the switch to WAIT below, so it takes the branch for the
                    // state that was in force during the send.
                    saveLog(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "cannot save log: logDataArray is not json format");
                }
            }

            // Example: after the first failure waitCount is 1 and waitTime is 15 + 30 = 45. Once
            // waitCount reaches 4, waitTime stays at 1215.
            if (waitCount < MAX_WAIT_COUNT) {
                ++waitCount;
                waitTime += WAIT_MULTIPLIER * waitTime;
            }

            Log.d(TAG, "onSendFailed, wait time (sec): " + waitTime);

            Message message = new Message();
            message.what = START_REPROCESSING_LOG;
            sendMessageDelayed(message, waitTime * 1000);

            changeReprocessingLogState(STATE_WAIT);
        }

        /**
         * Acts only in WAIT, so a start() arriving while a send is RUNNING is logged and ignored.
         */
        private void startReprocessingLog() {
            if (reprocessingLogState == STATE_WAIT) {
                JSONArray readLogList = new JSONArray();
                String logContextKey = DEFAULT_LOG_CONTEXT_KEY;

                // The origin queue has priority, and the diet queue is read only when origin is
                // empty. With getSendLogCount at 50 and 120 entries queued, 50 are sent and the
                // rest wait for later STARTs.
                int originQueueSize = originQueueFile.size();
                if (originQueueSize != 0) {
                    for (int i = 0; i < originQueueSize; i++) {
                        try {
                            // Each entry is removed from the file only after it is in the batch. A
                            // null peek removes nothing, so the same head is tried again on the
                            // next iteration.
                            JSONObject peedLog = originQueueFile.peek();
                            if (peedLog != null) {
                                readLogList.put(peedLog);
                                originQueueFile.remove();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        if (LogConfiguration.getSendLogCount() <= readLogList.length()) {
                            break;
                        }
                    }
                } else {
                    int dietQueueSize = dietQueueFile.size();
                    if (dietQueueSize != 0) {
                        // only consecutive logs sharing the first log's context key are sent together
                        for (int i = 0; i < dietQueueSize; i++) {
                            try {

                                JSONObject peekedLog = dietQueueFile.peek();
                                if (peekedLog != null) {
                                    if (logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                                        // The first entry fixes the batch key. Keys are stripped
                                        // because the envelope carries the key once. An entry
                                        // missing the key makes getString throw, which ends the
                                        // batch.
                                        logContextKey = peekedLog.getString(LOG_CONTEXT_KEY);
                                        peekedLog.remove(LOG_CONTEXT_KEY);
                                        readLogList.put(peekedLog);
                                        dietQueueFile.remove();
                                    } else {
                                        if (!logContextKey.equals(peekedLog.getString(LOG_CONTEXT_KEY))) {
                                            break;
                                        } else {
                                            peekedLog.remove(LOG_CONTEXT_KEY);
                                            readLogList.put(peekedLog);
                                            dietQueueFile.remove();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }

                            if (LogConfiguration.getSendLogCount() <= readLogList.length()) {
                                break;
                            }
                        }
                    } else {
                        Log.v(TAG, "saved fail log is null or empty");
                    }
                }

                // An empty batch sets NOT_RUNNING and schedules nothing, so the next reprocessLog
                // sends directly.
                if (readLogList.length() > 0) {
                    changeReprocessingLogState(STATE_RUNNING);

                    Bundle bundle = new Bundle();
                    bundle.putString("logDataArray", readLogList.toString());
                    bundle.putString("logContextKey", logContextKey);

                    Message message = new Message();
                    message.what = SEND_PROCESSING_LOG;
                    message.setData(bundle);
                    sendMessage(message);

                } else {
                    changeReprocessingLogState(STATE_NOT_RUNNING);
                }

            } else {
                Log.w(TAG, "wrong state (reprocessingLogState : " + reprocessingLogState + ")");
            }
        }

        /**
         * toByteArray is read after close because closing the GZIPOutputStream writes the
         * remaining deflated data and the gzip trailer.
         */
        private byte[] encodeToGZip(String jsonString) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = null;
            try {
                gzip = new GZIPOutputStream(out);
                gzip.write(jsonString.getBytes("UTF-8"));

            } catch (java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (gzip != null) {
                    try {
                        gzip.close();
                    } catch (IOException e) {
                        // close failures are ignored
                    }
                }
            }
            return out.toByteArray();
        }

        /**
         * Drops up to size entries from the head, oldest first, clamped to the queue length. For
         * example, size 100 on a 30-entry queue removes 30. It stops at the first exception.
         */
        private void removeLog(QueueFile queueFile, int size) {
            int queueSize = queueFile.size();
            int removeCount = 0;

            if (size > queueSize) {
                removeCount = queueSize;
            } else {
                removeCount = size;
            }

            for (int i = 0; i < removeCount; i++) {
                try {
                    queueFile.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Every state change goes through this switch on the handler thread, so the state and
            // backoff fields need no locking.
            switch (msg.what) {
                case START_REPROCESSING_LOG:
                    startReprocessingLog();
                    break;
                case REPROCESS_LOG:
                    reprocessLog(msg.getData());
                    break;
                case SEND_PROCESSING_LOG:
                    sendProcessingLog(msg.getData());
                    break;
                case RESPONSE_PROCESSING_LOG:
                    responseProcessingLog(msg.getData());
                    break;
                default:
                    Log.w(TAG, "not available message");
                    super.handleMessage(msg);
            }
        }
    }

    public LogReprocessingThread() {
        // The thread must be started first: HandlerThread.getLooper returns null for an unstarted
        // thread and blocks until a started one has prepared its looper.
        handlerThread.start();
        Looper handlerLooper = handlerThread.getLooper();
        reprocessingHandler = new ReprocessingLogHandler(handlerLooper);
    }

    public void reprocessLog(String logContextKey, JSONArray logDataJsonArray) {
        Message message = new Message();
        message.what = REPROCESS_LOG;

        Bundle bundle = new Bundle();
        bundle.putString("logContextKey", logContextKey);
        // The array is copied to a string so the Bundle can carry it, which also means later
        // changes to the caller's array have no effect. A null array throws here.
        bundle.putString("logDataArray", logDataJsonArray.toString());
        message.setData(bundle);

        reprocessingHandler.sendMessage(message);
    }

    /**
     * This takes effect only while the state is WAIT, as it is initially; otherwise
     * startReprocessingLog logs and ignores it.
     */
    public void start() {
        Message message = new Message();
        message.what = START_REPROCESSING_LOG;
        reprocessingHandler.sendMessage(message);
    }
}
