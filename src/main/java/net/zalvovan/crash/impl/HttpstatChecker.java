/*
 * Runs a series of httpstat measurements against one URL on a background thread, turns each result
 * into a serialized HTTPSTAT log payload, and delivers the payloads through the batch object given
 * at construction. runChecks starts a new CheckThread and returns at once. The thread fills
 * callback via setLogs and then calls the listener, so onResult runs on that worker thread, not
 * the caller's.
 */
package net.zalvovan.crash.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Collect http connection measure data
 */
class HttpstatChecker {
    interface ResultListener {
        void onResult(HttpstatReport.ResultBatch result);
    }

    private boolean             storeLogs;
    private CrashSettings       settings;
    private String              url;
    private int                 checkCount;
    private HttpstatReport.ResultBatch    callback;

    HttpstatChecker(CrashSettings settings, boolean store, HttpstatReport.ResultBatch resultBatch, String url, int checkCount) {
        this.settings = settings;
        this.storeLogs = store;
        this.callback = resultBatch;
        this.url = url;
        this.checkCount = checkCount;
    }

    private native HttpStatCheckResult checkHttpstat(String host);

    void runChecks(ResultListener listener) {
        new CheckThread(listener).start();
    }

    private class CheckThread extends Thread {
        private ResultListener      listener;

        CheckThread(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            List<byte[]> payloads = new ArrayList<>();

            for (int count = 0; count < checkCount; ++count) {

                HttpStatCheckResult result = checkHttpstat(url);
                Logger.debug("Httpstat check result : " + result);

                final byte[] payload = new HttpstatReport.HttpstatLogData(result.getRemoteIp(), result.getNameLookupTime(),
                        result.getConnectTime(), result.getPreTransferTime(),
                        result.getStartTransferTime(), result.getTotalTime(),
                        settings.getRegion(), DeviceInfo.getCarrier(), storeLogs).serialize();

                // With storeLogs false, every check still runs and is serialized, but nothing is
                // kept, so the listener gets an empty list. Payloads that fail verification are
                // dropped, so the list can hold fewer than checkCount entries.
                if (storeLogs) {
                    if (FlatbuffersUtils.verify(FlatbuffersUtils.LogType.HTTPSTAT_LOG_DATA, payload)) {
                        payloads.add(payload);
                    }
                }
            }
            // setLogs must come before onResult so the listener reads this run's payloads; a
            // checkCount of zero or less skips the loop and delivers an empty list.
            callback.setLogs(payloads);
            listener.onResult(callback);
        }
    }
}
