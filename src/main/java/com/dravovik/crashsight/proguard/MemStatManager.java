/*
 * Keeps one live memory sample fed by a native provider, copies it into ring-buffer slots, then
 * serializes the slots to a JSON array. setCrashReporter must run before updateMemoryUsage or
 * loadTotalMemory, since both call the provider through a static field. updateMemoryUsage and
 * setStatus write the shared cache entry, and recordSnapshot copies that cache into the slot
 * picked by a timestamp. toJson writes every slot, adding process, build and total-memory fields
 * only to the first object.
 */
package com.dravovik.crashsight.proguard;

import com.dravovik.crashsight.crashreport.NativeInfoProvider;
import com.dravovik.crashsight.crashreport.common.info.CommonInfo;
import com.dravovik.crashsight.crashreport.common.info.ExtraInfo;

import org.json.JSONObject;

import java.util.List;

/**
 * This class is used to collect the memory statuses.
 */
public final class MemStatManager {

    /**
     * The single current sample. recordSnapshot copies its per-sample fields into list slots, so a
     * snapshot reflects the latest updateMemoryUsage and setStatus calls.
     */
    private static final MemStatEntry sMemoryStatusEntryCache = new MemStatEntry();
    private static NativeInfoProvider sNativeCrashReporter;
    /**
     * Reused by each toJson call and reset at its start, so the returned String is the only stable
     * copy of the output.
     */
    public static StringBuilder jsonBuilder = new StringBuilder();

    public static final class MemStatEntry {
        /**
         * These are static, so the totals and the mode are shared by every entry and written once
         * per JSON array, not once per object. A value of -1 marks one not yet loaded or set.
         */
        static long totalMemory = -1, totalSwap = -1;
        static int memMode = -1;

        /**
         * A value of -1 in each instance field marks a slot never filled by recordSnapshot, and
         * toJson writes it as is.
         */
        long timestamp = -1;
        long vssUsage = -1;
        long rssUsage = -1;
        long availMemory = -1;
        long availSwap = -1;
        int state = -1;
    }


    public static String toJson(List<MemStatEntry> memStatList) {
        jsonBuilder.setLength(0);
        jsonBuilder.append("[");
        try {
            boolean isFirst = true;
            for (MemStatEntry curInfo : memStatList) {
                // A comma goes before every object except the first, so an empty list yields "[]".
                if (!isFirst) {
                    jsonBuilder.append(",");
                }

                jsonBuilder.append("{");
                try {
                    jsonBuilder.append("\"M09\":").append(curInfo.timestamp).append(",");
                    jsonBuilder.append("\"M13\":").append(curInfo.state).append(",");
                    jsonBuilder.append("\"M16\":").append(curInfo.vssUsage).append(",");
                    jsonBuilder.append("\"M24\":").append(curInfo.rssUsage).append(",");
                    jsonBuilder.append("\"M17\":").append(curInfo.availMemory).append(",");
                    jsonBuilder.append("\"M29\":").append(curInfo.availSwap);

                    // Only the first object carries the process, build and total-memory fields.
                    // Later objects hold just the six sample fields.
                    if (isFirst) {
                        jsonBuilder.append(",");

                        CommonInfo commonInfo = CommonInfo.getInstance();
                        if (commonInfo != null) {
                            String processName = commonInfo.processName;
                            jsonBuilder.append("\"M25\":\"").append(processName).append("\",");

                            String processPid = commonInfo.processPid;
                            jsonBuilder.append("\"M00\":\"").append(processPid).append("\",");

                            String threadName = commonInfo.getThreadName();
                            // Thread name and system info are escaped with JSONObject.quote, and
                            // String.valueOf turns null into "null". The other string fields are
                            // wrapped in plain quotes without escaping.
                            jsonBuilder.append("\"M01\":").append(JSONObject.quote(String.valueOf(threadName))).append(",");

                            String mapping = commonInfo.getMapping();
                            jsonBuilder.append("\"M04\":\"").append(mapping).append("\",");

                            String appId = commonInfo.getAppId();
                            jsonBuilder.append("\"M05\":\"").append(appId).append("\",");

                            String patchId = CommonInfo.getPatchId();
                            jsonBuilder.append("\"M06\":\"").append(patchId).append("\",");

                            String systemInfo = commonInfo.getSystemInfo();
                            jsonBuilder.append("\"M07\":").append(JSONObject.quote(String.valueOf(systemInfo))).append(",");

                            boolean crashFlag = commonInfo.crashFlag;
                            jsonBuilder.append("\"M08\":").append(crashFlag).append(",");

                            List<String> lastLostRecord = commonInfo.lastLostRecord;
                            if (null != lastLostRecord && !lastLostRecord.isEmpty()) {
                                // Only the last 10 records are included
                                StringBuilder logRecord = new StringBuilder();
                                // Keeps at most the last 10 records, joined without separators.
                                // With 25 records, j runs from 15 to 24; with 4 records, it runs
                                // from 0.
                                int tempLength = Math.max(0, commonInfo.lastLostRecord.size() - 10);
                                for (int j = tempLength; j < commonInfo.lastLostRecord.size(); j++) {
                                    logRecord.append(commonInfo.lastLostRecord.get(j));
                                }

                                jsonBuilder.append("\"M19\":").append(JSONObject.quote(logRecord.toString())).append(",");
                            }

                            String java = commonInfo.getJavaInfo();
                            jsonBuilder.append("\"M26\":\"").append(java).append("\",");

                            String nativeLibs = commonInfo.getNativeLibs();
                            jsonBuilder.append("\"M27\":\"").append(nativeLibs).append("\",");
                        }

                        // These three fields are written even when CommonInfo is null, so the
                        // first object ends with M30 unless ExtraInfo adds more fields.
                        jsonBuilder.append("\"M14\":").append(MemStatEntry.totalMemory).append(",");
                        jsonBuilder.append("\"M28\":").append(MemStatEntry.totalSwap).append(",");
                        jsonBuilder.append("\"M30\":").append(MemStatEntry.memMode);

                        ExtraInfo extraInfo = ExtraInfo.getInstance();
                        if (null != extraInfo) {
                            jsonBuilder.append(",");

                            String sdkVersion = extraInfo.getSdkVersion();
                            jsonBuilder.append("\"M10\":\"").append(sdkVersion).append("\",");

                            String appChannel = extraInfo.getAppChannel();
                            jsonBuilder.append("\"M11\":\"").append(appChannel).append("\",");

                            String buildNo = extraInfo.getBuildNo();
                            jsonBuilder.append("\"M12\":\"").append(buildNo).append("\"");
                        }
                    }
                } catch (Exception e) {
                    // On failure the object is still closed with "}" below, so it holds the fields
                    // written so far, and later entries are still processed.
                    SwitchableLogger.error("MemStatMgr toJson error");
                    SwitchableLogger.errorThrowable(e);
                }


                jsonBuilder.append("}");
                isFirst = false;
            }
        } catch (Exception exp) {
            SwitchableLogger.error("memInfoList toJson error");
            SwitchableLogger.errorThrowable(exp);
        }

        jsonBuilder.append("]");
        return jsonBuilder.toString();
    }

    public static synchronized void updateMemoryUsage() {
        // Requires setCrashReporter first. Index 0 of the native result is stored as RSS and index
        // 1 as VSS. The method is synchronized, so concurrent calls to it do not interleave their
        // writes to the cache.
        long[] memory = sNativeCrashReporter.getRssVssFromNative();
        MemStatEntry entry = sMemoryStatusEntryCache;
        entry.rssUsage = memory[0];
        entry.vssUsage = memory[1];

        long[] memAndSwap = sNativeCrashReporter.getAvailableMemAndSwapFromNative();
        // Shifting left by 10 multiplies by 1024, so a native value of 3 is stored as 3072. The
        // RSS and VSS values above are stored unshifted.
        entry.availMemory = memAndSwap[0] << 10;
        entry.availSwap = memAndSwap[1] << 10;
    }

    public static void loadTotalMemory() {
        // Loads only while a total is still -1. On failure the totals stay -1, so a later call
        // retries.
        if (MemStatEntry.totalMemory == -1 || MemStatEntry.totalSwap == -1) {
            try {
                long[] mem = sNativeCrashReporter.getTotalMemAndSwapFromNative();
                MemStatEntry.totalMemory = mem[0] << 10;
                MemStatEntry.totalSwap = mem[1] << 10;
            } catch (Throwable any) {
                CrashSightLogger.error("getTotalMemAndSwapFromNative error");
                CrashSightLogger.logThrowable(any);
            }
        }
    }

    public static void setStatus(int status) {
        sMemoryStatusEntryCache.state = status;
    }

    public static void setMemMode(int memMode) {
        MemStatEntry.memMode = memMode;
    }

    public static void setCrashReporter(NativeInfoProvider nativeCrashReporter) {
        sNativeCrashReporter = nativeCrashReporter;
    }

    public static void recordSnapshot(List<MemStatEntry> memoryStatusEntries, long timestamp) {
        int index;

        CommonInfo crashInfo = CommonInfo.getInstance();
        // The slot is the timestamp modulo the list size, so with 10 slots a timestamp of 1234
        // overwrites slot 4. An empty list makes the modulo throw ArithmeticException.
        index = (int) (timestamp % memoryStatusEntries.size());
        MemStatEntry entry = memoryStatusEntries.get(index);
        if (null == entry) {
            return;
        }

        if (crashInfo != null) {
            crashInfo.getThreadName();
            crashInfo.getMapping();
            crashInfo.getAppId();
            crashInfo.getSystemInfo();
        }

        // The stored time is the current clock, not the timestamp argument, which only picks the
        // slot.
        entry.timestamp = System.currentTimeMillis();
        entry.vssUsage = sMemoryStatusEntryCache.vssUsage;
        entry.rssUsage = sMemoryStatusEntryCache.rssUsage;
        entry.availMemory = sMemoryStatusEntryCache.availMemory;
        entry.availSwap = sMemoryStatusEntryCache.availSwap;
        entry.state = sMemoryStatusEntryCache.state;
    }
}
