/*
 * Collects JSON game log records, merges each into the required log fields, and either sends them
 * to the log server at once or stores them in QueueFile for a repeating timer to send later.
 * Callers hand their work to LogThread, a single background consumer that runs queued Runnables
 * one at a time in arrival order. Each send wraps the records in an envelope object, gzips a
 * "body=" string of it and POSTs it through HttpAsyncTask. The reply becomes a success flag and a
 * reason string. On failure the records get a retry count and reason and go back into QueueFile,
 * where the timer task from makeLogTimer takes at most five per run.
 */
package com.zalvovan.log;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.ChannelDataManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager
{
    /**
     * Reports the outcome of one send. Success comes with a null message; failure comes with a
     * reason such as "timeout", "responseRetry" or an HTTP status code, and that reason becomes
     * I_RetryReason on the requeued records.
     */
    private interface SendGameLogDataListener {
        public void onSend(boolean success, String message);
    }

    /**
     * Lazy singleton holding one consumer thread, so every queued log task runs serially in FIFO
     * order.
     */
    public static class LogThread {
        private Thread consumerThread;
        /**
         * Created with no capacity, so the queue is unbounded and put does not wait for space.
         */
        private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();

        private LogThread() {
            consumerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop never exits. Catching RuntimeException keeps one failing task from
                    // stopping the thread for all later tasks, and an interrupt is logged and the
                    // loop goes on taking.
                    while (true) {
                        try {
                            Runnable runnable = blockingQueue.take();
                            if (runnable != null) {
                                runnable.run();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Started from the constructor, so the first getInstance call is what launches the
            // consumer thread.
            consumerThread.start();
        }

        public static LogThread getInstance() {
            return LogThreadHolder.instance;
        }

        public void put(Runnable runnable) {
            try {
                blockingQueue.put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * The JVM creates instance during class initialization on first access, which makes the
         * lazy creation thread-safe without locking.
         */
        private static class LogThreadHolder {
            static LogThread instance = new LogThread();
        }
    }

    public static final String PREFS_NAME = "GAME_LOG_DATA";
    public static final String PREFS_KEY = "GAME_LOG_DATA_KEY";
    public static final String PREFS_FAIL_COUNT = "GAME_LOG_FAIL_COUNT";

    static final Object lock = new Object();
    /**
     * Guards replacement of the task field in makeLogTimer.
     */
    static final Object timer_lock = new Object();

    protected LogManager() {
        // The second argument makes the timer thread a daemon, so it does not keep the process
        // alive.
        timer = new Timer(("ZalvovanSLog"), true);
    }

    private static final String TAG = "LogManager";

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    private Timer timer;
    private TimerTask task;

    /**
     * Upper bound on records collected into one timed batch.
     */
    private final int SEND_LOG_COUNT = 5;
    /**
     * Minimum free heap, in MB, needed before a timed batch is built.
     */
    private final long SEND_LOG_LIMIT_MEMORY = 2;
    /*
	 * 1분 간격으로 저장된 로그를 서버로 보낸다.
	 */
    public void makeLogTimer() {

        // Cancelling the previous task stops its future runs, so calling makeLogTimer again
        // replaces the periodic send instead of adding a second one.
        synchronized (timer_lock) {
            if (task != null) {
                task.cancel();
            }
            task = new TimerTask()
            {
                @Override
                public void run() {
                    Context context = getContext();

                    if (context == null) {
                        Log.e(TAG, "It is the time to saved log. but context is null");
                        return;
                    }

                    // An empty queue ends this run early, and nothing is sent.
                    int fileSize = QueueFile.getInstance().size();
                    if (0 == fileSize) {
                        Log.v(TAG, "It is the time to saved log. but saved fail log is null or empty");
                        return;
                    }

                    Runtime runtime = Runtime.getRuntime();
                    // Free heap is max minus used, where used is total minus free. With max 256,
                    // total 100 and free 20 MB this gives 256 - 100 + 20 = 176 MB.
                    long remainMemoryMB = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
                    if (SEND_LOG_LIMIT_MEMORY > remainMemoryMB) {
                        Log.v(TAG, "It is the time to saved log. but remainMemoryMB : " + remainMemoryMB);
                        return;
                    }

                    JSONArray gameLogDatas = new JSONArray();

                    QueueFile queueFile = QueueFile.getInstance();

                    // Runs at most fileSize times and stops early once five records are held. With
                    // 12 stored records the batch is 5; with 3 it is at most 3. Null peeks use up
                    // an iteration without adding a record.
                    for (int i = 0; i < fileSize; ++i) {

                        try {
                            JSONObject json = queueFile.peek();
                            if (null != json) {
                                gameLogDatas.put(json);
                            }
                        } catch (Exception e) {
                            // A read error ends collection, and whatever was gathered so far is
                            // still sent.
                            e.printStackTrace();
                            break;
                        }

                        // 개수 제한
                        if (SEND_LOG_COUNT == gameLogDatas.length()) {
                            break;
                        }
                    }

                    sendGameLogListToServer(context, gameLogDatas);
                }
            };
        }

        // 60000 ms serves as both the first delay and the period, so the first timed send happens
        // one minute after scheduling.
        long sendGameLogDataInterval = 1 * 60 * 1000;

        Log.v(TAG, "getSendGameLogDataIntervalMin : " + 1);

        try {
            // Timer throws IllegalStateException when the timer is cancelled or the task was
            // already scheduled. It is only logged here.
            timer.schedule(task, sendGameLogDataInterval, sendGameLogDataInterval);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /*
     * Fail의 로그가 존재한다면 각각의 로그의 Retry 횟수를 증가시킨다. <br>
     * 전송되었을때 Fail이 1회 이상 전송 될 경우 시도한 횟수를 각각의 fail 로그에 추가한다.
     */
    private JSONArray getRetryGameLogDataList(JSONArray gameLogDatas, String reason) {

        // A null list yields an empty array, so the caller's add step returns without storing
        // anything.
        if (null == gameLogDatas) {
            return new JSONArray();
        }

        // With no reason the same array is returned unchanged, without retry fields.
        if (TextUtils.isEmpty(reason)) {
            return gameLogDatas;
        }

        JSONArray retryGameLogDatas = new JSONArray();

        for (int i = 0; i < gameLogDatas.length(); ++i) {
            try {
                JSONObject gameLogData = gameLogDatas.getJSONObject(i);

                // Rebuilding from the string gives a separate object, so the retry fields do not
                // touch the original records.
                JSONObject retryGameLogData = new JSONObject(gameLogData.toString());

                int retryCount = 0;

                // A record without I_RetryCount gets 1. One that already has 1 from an earlier
                // failure gets 2.
                if (retryGameLogData.has("I_RetryCount")) {
                    retryCount = (Integer) retryGameLogData.get("I_RetryCount");
                    ++retryCount;
                } else {
                    ++retryCount;
                }

                retryGameLogData.put("I_RetryCount", retryCount);
                retryGameLogData.put("I_RetryReason", reason);
                retryGameLogDatas.put(retryGameLogData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retryGameLogDatas;
    }

    /*
     * 필수 로그 값에 입력받은 로그를 합쳐 서버로 전송한다.
     * 
     * @param gameLogData Json 형태의 로그 데이터
     */
    public void addGameLogData(final JSONObject gameLogData) {

        // Wrapping the work in a Runnable moves merging and sending off the caller's thread and
        // orders it with other LogThread work.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                Context context = getContext();

                if (context == null) {
                    Log.e(TAG, "addGameLogData. context is null");
                    return;
                }

                if (gameLogData == null) {
                    Log.e(TAG, "addGameLogData. gameLogData is null");
                    return;
                }

                Log.v(TAG, "addGameLogData . gameLogData : " + gameLogData);

                JSONObject requiredLogJSON = RequiredLog.getInstance().getRequiredLogJSONCopy();

                Iterator<?> keys = gameLogData.keys();

                // Caller keys are written over the required fields, so a caller value replaces a
                // required field with the same key.
                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    try {
                        requiredLogJSON.put(key, gameLogData.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Sent at once as a one-record batch. It reaches QueueFile only if this send
                // fails.
                JSONArray gameLogDatas = new JSONArray();
                gameLogDatas.put(requiredLogJSON);

                sendGameLogListToServer(context, gameLogDatas);
            }
        };

        LogThread.getInstance().put(task);
    }

    /*
     * 게임로그를 버퍼에 추가
     * 
     * @param context
     *
     * @param gameLogDataList 저장할 게임로그 리스트
     */
    private synchronized void addGameLogDataList(Context context, JSONArray gameLogDataList) {
        Log.v(TAG, "addGameLogDataList.");

        // Declared synchronized, so requeues from send callbacks arriving on different threads add
        // their records one list at a time.
        if (context == null) {
            Log.e(TAG, "addGameLogDataList. context is null");
            return;
        }

        if (null == gameLogDataList || 0 == gameLogDataList.length()) {
            Log.v(TAG, "addGameLogDataList. gameLogDatas is null or empty");
            return;
        }

        QueueFile queueFile = QueueFile.getInstance();
        // Each record is added on its own, and one that fails to add is skipped without stopping
        // the rest.
        for(int i = 0; i < gameLogDataList.length(); ++i) {
            try {
                queueFile.add(gameLogDataList.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 입력받은 로그를 받아 저장한다.
     * 
     * @param gameLog Json 형태의 로그 데이터
     */
    public synchronized void saveGameLogData(Context context, final JSONObject gameLog) {

        // Checked on the caller's thread before anything is queued, so null and empty objects
        // never reach LogThread.
        if (null == gameLog || 0 == gameLog.length()) {
            Log.e(TAG, "saveGameLogData. gameLogData is null or empty");
            return;
        }

        // Unlike addGameLogData, this only stores the merged record; the next timer run sends it.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                JSONObject requiredLogJSON = RequiredLog.getInstance().getRequiredLogJSONCopy();

                Iterator<?> keys = gameLog.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    try {
                        requiredLogJSON.put(key, gameLog.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    QueueFile.getInstance().add(requiredLogJSON);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        LogThread.getInstance().put(task);
    }

    /*
     * 서버로 로그를 전송한다.
     * 
     * @param jsonData 전송할 데이터 JSONObject
     */
    private void sendGameLog(JSONObject jsonData, final SendGameLogDataListener fListener) {
        String url = SessionImpl.getInstance().getUrl("logUrl");

        // Without a log URL the listener is still told of a failure, so the records get requeued.
        // It is called on the UI thread when an activity exists, otherwise directly on the current
        // thread.
        if(null == url) {
            if (null == fListener) {
                Log.v(TAG, "sendGameLog. listener is null");
                return;
            }

            Activity activity = ActivityManager.getInstance().getActivity();
            if (null == activity) {
                Log.v(TAG, "sendGameLog. Activity is null");
                fListener.onSend(false, "unavailableNetwork");
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fListener.onSend(false, "unavailableNetwork");
                    }
                });
            }
            return;
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Content-Encoding", "gzip");
        httpAsyncTask.addHeader("Charset", "UTF-8");
        httpAsyncTask.addHeader("Content-type", "application/octet-stream");
        httpAsyncTask.setRetryCount(2);
        httpAsyncTask.setRetryMultiplier(2.0F);
        // The payload is the form-style string "body=" followed by the envelope JSON, gzipped as
        // the Content-Encoding header declares.
        String body = "body=" + jsonData.toString();
        Log.v(TAG, new StringBuffer("Request sendGameLog\nbody : ").append(body).toString());
        httpAsyncTask.execute(encodeToGZip(body), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(response)) {
                        if (fListener == null)
                            return;
                        fListener.onSend(false, "responseNull");
                        return;
                    }

                    // The server reply is compared as a quoted JSON string literal, so a bare OK
                    // does not match here.
                    if (response.equals("\"OK\"")) {
                        if (fListener == null)
                            return;
                        fListener.onSend(true, null);
                        return;
                    }

                    if (response.equals("\"RETRY\"")) {
                        if (fListener == null)
                            return;
                        fListener.onSend(false, "responseRetry");
                        return;
                    }

                    // Any other successful reply is logged but counted as success, so those
                    // records are not requeued.
                    Log.w(TAG, "Unexpected result : " + response);

                    if (fListener == null)
                        return;
                    fListener.onSend(true, null);
                } else {
                    // A nonzero HTTP status becomes the reason text; for example, status 503 gives
                    // "503".
                    if (result.getHttpStatusCode() != 0) {
                        if (fListener == null)
                            return;
                        fListener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                        return;
                    }

                    // 타임아웃 오류 코드
                    if (result.getCode() == 65540) {
                        if (fListener == null)
                            return;
                        fListener.onSend(false, "timeout");
                        return;
                    }

                    // Failures with no status and no timeout code are reported as network
                    // unavailable.
                    if (fListener == null)
                        return;
                    fListener.onSend(false, "unavailableNetwork");
                }
            }
        });
    }
    
    /*
     * Post 값에 gzip encoding 을 적용
     */
    private byte[] encodeToGZip(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(bos);
            
            gos.write(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gos != null)
                try {
                    // Closing writes the gzip trailer into bos. It must happen before toByteArray,
                    // or the returned bytes would be an incomplete stream.
                    gos.close();
                } catch (IOException e) {
                }
        }
        
        // After an encoding or write error, this returns whatever bytes were written, possibly
        // none.
        return bos.toByteArray();
    }

    /*
     * 서버로 로그를 전송한다.
     * 
     * @param context context
     * @param gameLogDataList 전송할 게임로그 리스트
     */
    private void sendGameLogListToServer(final Context context, final JSONArray gameLogDataList) {

        // Returning here keeps an empty batch from being wrapped and POSTed.
        if (gameLogDataList == null || gameLogDataList.length() == 0) {
            Log.e(TAG, "gameLogDataList is null");
            return;
        }

        JSONObject finalGameLog = new JSONObject();

        try {
            // Envelope fields around the batch: fixed ids, the session player ID and the request
            // time, with the records themselves under I_LogDes.
            finalGameLog.put("I_LogId", 0);
            finalGameLog.put("I_LogDetailId", 0);
            finalGameLog.put("I_PCSeq", 0);
            finalGameLog.put("I_PID", SessionImpl.getInstance().getPlayerID());
            finalGameLog.put("I_GameCode", "netmarbles");
            finalGameLog.put("I_ConnectIP", "0");
            // The pattern includes milliseconds, and Locale.US keeps the digits in ASCII form.
            finalGameLog.put("I_RequestTime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US)
                            .format(Calendar.getInstance().getTime()));
            finalGameLog.put("I_LogDes", gameLogDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendGameLog(finalGameLog, new SendGameLogDataListener() {
            @Override
            public void onSend(boolean success, String message) {
                if (success) {
                    Log.d(TAG, "Send game log success");
                } else {
                    Log.d(TAG, "Send game log failed. add fail log");
                    // 실패 시 다시 저장한다.
                    JSONArray retryGameLogDataList = getRetryGameLogDataList(gameLogDataList, message);
                    addGameLogDataList(context, retryGameLogDataList);
                }
            }
        });
    }

    /*
     * 연결된 채널 코드들을 쉼표로 이어 반환한다. 연결된 채널이 없으면 "100"을 반환한다.
     */
    private String getChannelTypeData() {
        StringBuffer channelTypeData = new StringBuffer();
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        boolean noConnectedChannel = true;
        // A channel counts as connected when its stored connected channel ID is non-empty. For
        // example, two connected channels with codes 1 and 2 give "1,2".
        for (String channelKey : channelManager.getChannelKeys()) {
            if (!TextUtils.isEmpty(ChannelDataManager.getConnectedChannelID(context, channelKey))) {
                if (channelTypeData.length() > 0) {
                    channelTypeData.append(",");
                }
                channelTypeData.append(channelManager.getChannel(channelKey).getCode());
                noConnectedChannel = false;
            }
        }
        if (noConnectedChannel) {
            channelTypeData.append("100");
        }
        return channelTypeData.toString();
    }

    private Context getContext() {
        // Uses the application context, so logging does not depend on any one activity still being
        // alive.
        return ActivityManager.getInstance().getApplicationContext();
    }

    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }
}
