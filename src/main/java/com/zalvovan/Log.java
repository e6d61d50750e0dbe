/*
 * Logging front that writes to Android's logcat and, when useTraceLog is on, also to LogImpl's
 * trace log. The API called, callback and return records and the e level are printed whatever
 * Configuration.getUseLog returns. The HTTP records and the d, i, v and w levels are printed only
 * when it returns true. Console writes from this class go through printLongLog, which cuts text
 * into pieces of at most 3000 characters and writes each at the chosen level. The level methods
 * also append the caller details that LogImpl reports.
 */
package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.LogImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Log {
    /**
     * Public switch read on each trace write; it is independent of Configuration.getUseLog, so the
     * API records can reach the trace log even when console logging is off.
     */
    public static boolean useTraceLog = false;
    private static final String API = "ZalvovanS API";
    private static final String TAG = Log.class.getName();

    public static void APICallback(String funcName, String value) {
        // The console gets only the one-line header, while the trace log gets the header followed
        // by the value on a new line when the value is non-empty.
        String log = getAPIString(funcName, "callback");
        Log.printLongLog(API, "i", log);
        log += TextUtils.isEmpty(value) ? "" : "\n" + value;
        addTraceLog(log);
    }

    public static void APICalled(String funcName, String value) {
        String log = getAPIString(funcName, "called");
        Log.printLongLog(API, "i", log);
        log += TextUtils.isEmpty(value) ? "" : "\n" + value;
        addTraceLog(log);
    }

    public static void APIReturn(String funcName, String value) {
        String log = getAPIString(funcName, "return");
        Log.printLongLog(API, "i", log);
        log += TextUtils.isEmpty(value) ? "" : "\n" + value;
        addTraceLog(log);
    }

    public static void HttpEndFail(final int number, final String type, final String url, final String error) {
        if (Configuration.getUseLog()) {
            final String log = getHttpEndFailString(number, type, url, error);
            // The tag carries the request number, so the start and end lines of request 7 share
            // the tag ZalvovanS-Http-7.
            printLongLog("ZalvovanS-Http-" + number, "w", log);
            addTraceLog(log);
        }
    }

    public static void HttpEndSuccess(final int number, final String type, final String url, final String response) {
        if (Configuration.getUseLog()) {
            final String log = getHttpEndSuccessString(number, type, url, response);
            printLongLog("ZalvovanS-Http-" + number, "d", log);
            addTraceLog(log);
        }
    }

    public static void HttpStart(final int number, final String type, final String url, final Object headers, final Object params) {
        if (Configuration.getUseLog()) {
            final String log = getHttpStartString(number, type, url, headers, params);
            printLongLog("ZalvovanS-Http-" + number, "d", log);
            addTraceLog(log);
        }
    }

    private static void addTraceLog(String log) {
        if (useTraceLog) LogImpl.getInstance().addTraceLog(log);
    }

    public static void d(String tag, String log) {
        // The caller details are appended before the text is split, so they land in the last
        // piece.
        if (Configuration.getUseLog()) printLongLog(tag, "d", log + LogImpl.getInstance().getCallingClassInfo());
    }

    public static void e(String tag, String log) {
        // Printed even when Configuration.getUseLog is false.
        printLongLog(tag, "e", log + LogImpl.getInstance().getCallingClassInfo());
    }

    private static String getAPIString(String funcName, String state) {
        // Left-aligns the name in 25 columns and right-aligns the state in 10, so the called and
        // callback headers line up; names longer than 25 characters are not cut.
        return String.format("[API] ===  %-25s %10s  ===", funcName, state);
    }

    private static String getHttpEndFailString(final int number, final String type, final String url, final String error) {
        return String.format("[%d] <Response-%s> %s\nerror : %s",
                number, type, url, error);
    }

    private static String getHttpEndSuccessString(final int number, final String type, final String url, final String response) {
        return String.format("[%d] <Response-%s> %s\nResponseData : %s",
                number, type, url, response);
    }

    private static String getHttpStartString(final int number, final String type, final String url, final Object headers, final Object params) {
        return String.format("[%d] <Request-%s> %s\n" +
                        "======= Http Headers =======\n" +
                        "%s\n" +
                        "======= Http Params =======\n" +
                        "%s",
                number, type, url, headers, params);
    }

    public static void i(String tag, String log) {
        if (Configuration.getUseLog()) printLongLog(tag, "i", log + LogImpl.getInstance().getCallingClassInfo());
    }

    public static void printLongLog(String tag, String level, String log) {
        // Each logcat call receives a piece of at most 3000 characters.
        int limit = 3000;
        List<String> logs = split(log, limit);

        for (String str : logs) {
            // A level other than d, e, i, v or w matches no case, and its pieces are not printed.
            switch (level) {
                case "d":
                    android.util.Log.d(tag, str);
                    break;
                case "e":
                    android.util.Log.e(tag, str);
                    break;
                case "i":
                    android.util.Log.i(tag, str);
                    break;
                case "v":
                    android.util.Log.v(tag, str);
                    break;
                case "w":
                    android.util.Log.w(tag, str);
                    break;
            }
        }
    }

    /**
     * 게임로그 전송
     *
     * @param logID 로그 ID
     * @param level 상세 ID
     * @param pcSeq pc Sequence ID
     * @param logDataMap 로그 데이터
     */
    @Deprecated
    public static void sendGameLog(int logID, int level, String pcSeq, Map<String, Object> logDataMap) {
        String str = "Parameters\n" +
                "logID : " + logID + "\n" +
                "detailID : " + level + "\n" +
                "pcSeq : " + pcSeq + "\n" +
                "logDataMap : " + logDataMap;
        Log.APICalled("Log.sendGameLog()", str);
        Log.d(TAG, str);

        // Logs first, then forwards; the dump labels the level argument as detailID.
        LogImpl.getInstance().sendGameLog(logID, level, pcSeq, logDataMap);
    }

    private static List<String> split(String str, int chunkSize) {
        List<String> chunkStrList = new ArrayList<>();

        // Null or empty text yields no pieces, so printLongLog writes nothing for it.
        if( TextUtils.isEmpty(str) ) {
            return chunkStrList;
        }

        // Runs length/chunkSize + 1 times; for 7000 characters and chunkSize 3000 that is i = 0,
        // 1, 2, giving pieces 0–3000, 3000–6000 and 6000–7000, the last clipped by Math.min.
        for( int i = 0; i <= str.length() / chunkSize; i++ ) {
            int start = i * chunkSize;
            int end = (i + 1) * chunkSize;
            end = Math.min(end, str.length());
            chunkStrList.add(str.substring(start, end));
        }

        return chunkStrList;
    }

    public static void v(String tag, String log) {
        if (Configuration.getUseLog()) printLongLog(tag, "v", log + LogImpl.getInstance().getCallingClassInfo());
    }

    public static void w(String tag, String log) {
        if (Configuration.getUseLog()) printLongLog(tag, "w", log + LogImpl.getInstance().getCallingClassInfo());
    }
}
