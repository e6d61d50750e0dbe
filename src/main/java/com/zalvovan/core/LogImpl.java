/*
 * Builds log records, sends them to the log module through Transfer with local fallbacks, and
 * keeps a plain-text trace log in the app's files directory. Platform and game logs share one JSON
 * shape: I_LogId, I_LogDetailId, I_PCSeq and I_LogDes. When Transfer.send returns nonzero, the
 * record gets an I_GameCode and goes to LogManager instead. Game logs first go to every registered
 * ILogEvent listener, and trace lines are time-stamped by addTraceLog and appended by
 * writeTraceLog.
 */
package com.zalvovan.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.log.LogManager;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogImpl {
    private static final String TAG = LogImpl.class.getSimpleName();

    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    public static LogImpl getInstance() {
        return LogImplHolder.instance;
    }

    private final String TRACE_LOG_FILE_NAME = "traceLog";
    /**
     * SimpleDateFormat keeps internal state, and its only use is inside the synchronized
     * addTraceLog.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Listeners that sendGameLog calls in the order they were added; a listener added twice is
     * called twice.
     */
    private List<ILogEvent> logEvents = new ArrayList<>();

    private LogImpl() {
    }

    public void addLogEvent(ILogEvent logEvent){
        logEvents.add(logEvent);
    }

    /**
     * Builds the same record and message as sendPlatformLog, with pcSeq fixed at "0" and a null
     * logData sent as an empty map. The difference is the fallback, which calls
     * LogManager.saveGameLogData with the context instead of addGameLogData.
     */
    public void savePlatformLog(Context context,
                                int logId,
                                int logDetailId,
                                Map<String, Object> logData) {
        if (null == logData) {
            logData = new HashMap<>();
        }

        JSONObject gameLogJsonObject = new JSONObject();

        // A JSONException is only printed, so the record is still sent with the keys added before
        // the failure.
        try {
            gameLogJsonObject.put("I_LogId", logId);
            gameLogJsonObject.put("I_LogDetailId", logDetailId);
            gameLogJsonObject.put("I_PCSeq", "0");
            gameLogJsonObject.put("I_LogDes", Utils.toJSON(logData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("logDataJSON", gameLogJsonObject.toString());

        Transfer.TransferMessage transferMessage = new Transfer.TransferMessage();
        transferMessage.sender = "Core";
        transferMessage.receiver = "Log";
        transferMessage.action = "log/send/platform";
        transferMessage.requestParams = params;

        int result = Transfer.send(transferMessage);
        // A result of zero counts as delivered; any other value takes the fallback path, which
        // tags the record with a fixed game code.
        if (0 != result) {
            try {
                gameLogJsonObject.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().saveGameLogData(context, gameLogJsonObject);
        }
    }

    public void sendPlatformLog(int logId,
                                int logDetailId,
                                Map<String, Object> logData) {
        if (null == logData) {
            logData = new HashMap<>();
        }

        JSONObject gameLogJsonObject = new JSONObject();

        try {
            gameLogJsonObject.put("I_LogId", logId);
            gameLogJsonObject.put("I_LogDetailId", logDetailId);
            gameLogJsonObject.put("I_PCSeq", "0");
            gameLogJsonObject.put("I_LogDes", Utils.toJSON(logData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("logDataJSON", gameLogJsonObject.toString());

        Transfer.TransferMessage transferMessage = new Transfer.TransferMessage();
        transferMessage.sender = "Core";
        transferMessage.receiver = "Log";
        transferMessage.requestParams = params;
        transferMessage.action = "log/send/platform";

        int result = Transfer.send(transferMessage);
        if (0 != result) {
            try {
                gameLogJsonObject.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().addGameLogData(gameLogJsonObject);
        }
    }

    /**
     * Listeners get the caller's map, or the empty replacement, before any JSON is built. The
     * action is log/send/game, and the fallback path uses the game code that ConfigurationImpl
     * holds at that moment.
     */
    public void sendGameLog(int logId,
                            int logDetailId,
                            String pcSeq,
                            Map<String, Object> logData) {
        if (null == logData) {
            logData = new HashMap<>();
        }

        // A null or empty pcSeq is sent as "0".
        if (TextUtils.isEmpty(pcSeq)) {
            com.zalvovan.Log.w(TAG, "pcSeq is null or empty string. set '0'");
            pcSeq = "0";
        }

        for(ILogEvent event: logEvents){
            event.onLog(logId, logDetailId, logData);
        }

        JSONObject gameLogJsonObject = new JSONObject();

        try {
            gameLogJsonObject.put("I_LogId", logId);
            gameLogJsonObject.put("I_LogDetailId", logDetailId);
            gameLogJsonObject.put("I_PCSeq", pcSeq);
            gameLogJsonObject.put("I_LogDes", Utils.toJSON(logData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("logDataJSON", gameLogJsonObject.toString());

        Transfer.TransferMessage transferMessage = new Transfer.TransferMessage();
        transferMessage.sender = "Core";
        transferMessage.receiver = "Log";
        transferMessage.action = "log/send/game";
        transferMessage.requestParams = params;

        int result = Transfer.send(transferMessage);

        if (0 != result) {
            try {
                gameLogJsonObject.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().addGameLogData(gameLogJsonObject);
        }
    }

    /**
     * synchronized orders use of the shared formatter and the appends made through this method,
     * but not direct calls to writeTraceLog. Each entry starts with two line breaks and then, for
     * example, "12:03:45 start".
     */
    public synchronized void addTraceLog(String str){
        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        if(null == context){
            Log.w("TraceLog", "context is null");
            return;
        }

        Date date = new Date();
        String timeStr = simpleDateFormat.format(date);
        String line = "\n\n"+timeStr +" "+str;

        writeTraceLog(context, line);
    }

    /**
     * Appends UTF-8 text to the traceLog file under getFilesDir and creates it if needed. Null or
     * empty text deletes the file instead, which is how the log is cleared; write errors are
     * printed and dropped.
     */
    public void writeTraceLog(Context context, String str){
        File recordFile = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);

        if(TextUtils.isEmpty(str)){
            if (recordFile.exists()) {
                recordFile.delete();
            }
            return;
        }

        FileOutputStream out;
        try {
            out = new FileOutputStream(recordFile, true);
            out.write(str.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is absent or reading fails. Otherwise it returns the whole file,
     * decoded as UTF-8 from a buffer sized to the file's length.
     */
    public String readTraceLog(Context context){
        File recordFile = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);

        if(!recordFile.exists()){
            com.zalvovan.Log.v(TRACE_LOG_FILE_NAME, "traceLog is not exits");
            return null;
        }

        String str = null;

        try{
            FileInputStream in = new FileInputStream(recordFile);
            byte[] buffer = new byte[(int) recordFile.length()];
            in.read(buffer);
            in.close();
            str = new String(buffer, "UTF-8");
        }catch(Exception e){
            e.printStackTrace();
        }

        return str;
    }

    public String getCallingClassInfo() {
        Throwable t = new Throwable();
        t.fillInStackTrace();

        StackTraceElement[] stackTrace = t.getStackTrace();

        if(3 > stackTrace.length){
            return " [unknown]";
        }

        String className = stackTrace[2].getClassName();

        int idx = className.lastIndexOf('.');

        String shortClassName = className.substring(idx+1);

        return " ["+shortClassName+"."+stackTrace[2].getMethodName()+"() : "+stackTrace[2].getLineNumber()+"]";
   }

}
