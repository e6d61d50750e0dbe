/*
 * Public entry points for game logging. Each call first records itself through Log.APICalled and
 * then forwards to the internal log managers. sendGameLog queues a log after filling in defaults,
 * while listener registration and element lookup go to CommonLogManager. The two nested interfaces
 * are the callback types those calls accept.
 */
package com.zalvovan.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.impl.CommonLogManager;

import java.util.HashMap;
import java.util.Map;

public class CommonLog {
    private final static String TAG = "CommonLog";

    public static void sendGameLog(int logID, int logDetailID, String pcSeq, Map<String, Object> logDes) {
        // The same parameter dump serves as both the API-call trace and the debug log line.
        String parametersInfo = new StringBuilder()
                .append("Parameters\n")
                .append("logID : ").append(logID).append("\n")
                .append("logDetailID : ").append(logDetailID).append("\n")
                .append("pcSeq : ").append(pcSeq).append("\n")
                .append("logDes : ").append(logDes)
                .toString();

        Log.APICalled("void CommonLog.sendGameLog()", parametersInfo);
        Log.d(TAG, parametersInfo);

        // An empty or null pcSeq becomes "0", and a null logDes becomes an empty map, so the queue
        // never receives null for either. For example, sendGameLog(10, 2, "", null) enqueues (10,
        // 2, "0", {}).
        com.zalvovan.log.impl.LogManager.getInstance().enqueueGameLog(logID, logDetailID, (TextUtils.isEmpty(pcSeq) ? "0" : pcSeq), (logDes == null ? new HashMap<String, Object>() : logDes));
    }

    public static void setCommonLogEventListener(final CommonLogEventListener commonLogEventListener) {
        Log.APICalled("void CommonLog.setCommonLogEventListener()", "Parameters\ncommonLogEventListener : " + commonLogEventListener);
        CommonLogManager.getInstance().setCommonLogEventListener(commonLogEventListener);
    }

    public static void getElements(ElementListener elementListener) {
        Log.APICalled("void CommonLog.getElements()", "Parameters\nelementListener : " + elementListener);
        CommonLogManager.getInstance().getElements(elementListener);
    }

    public interface CommonLogEventListener {
        void onUpdated();
    }

    public interface ElementListener {
        void onGetElements(String elements);
    }
}
