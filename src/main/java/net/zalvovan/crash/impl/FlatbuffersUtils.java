/*
 * Turns crash-report records into Flatbuffers byte arrays through native methods, and checks such
 * arrays against a log-type schema. Each Java wrapper passes its arguments straight to a matching
 * native method and swaps a null result for the shared zero-length EMPTY array, so callers of
 * those wrappers never get null. Some record kinds take typed parameters; others take an Object
 * varargs array whose layout the caller and the native side must agree on. Verification goes
 * through LogType, and the native checker receives the constant's numeric code, not its ordinal.
 * HttpstatChecker, for instance, verifies each serialized payload as HTTPSTAT_LOG_DATA before it
 * keeps it.
 */
package net.zalvovan.crash.impl;

/**
 * manage how to handle the Flatbuffers data
 */
class FlatbuffersUtils {
    /**
     * nmscrash internal logs(crash, network, crash_minimal, ...)
     */
    enum LogType {
        /**
         * Codes start at 1 and run without gaps to 12, one above each constant's ordinal, so
         * passing ordinal() instead of getCode() would shift every type: CRASH_LOG sends 6, not
         * its ordinal 5. This number is the only thing the native checker receives, so it is what
         * must match on that side.
         */
        BREADCRUMB(1),
        BINARY_FILE(2),

        NETWORK_LOG_DATA(3),
        APPLOAD_LOG(4),
        NETWORK_LOG(5),
        CRASH_LOG(6),
        CRASH_MINIMAL_LOG(7),
        PING_LOG_DATA(8),
        PING_LOG(9),
        HTTPSTAT_LOG_DATA(10),
        HTTPSTAT_LOG(11),
        METAINFO_LOG(12);

        /**
         * Set once in the constructor; it is the value verify forwards to native code.
         */
        private int code;

        LogType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Check if flatbuffers of logType is validate
     * @param type      logType for crash report
     * @param payload   flatbuffers binary
     * @return {@code true} if payload is saved in correct flatbuffers form, {@code false} otherwise
     */
    static boolean verify(LogType type, byte[] payload) { return verifyFlatbuffersData(type.getCode(), payload); }

    /**
     * Takes a raw int, so a direct call can pass any number; verify limits it to the twelve
     * LogType codes.
     */
    static native boolean verifyFlatbuffersData(int code, byte[] data);

    static byte[] serializePingLogData(float elapsed,
                                       String ip,
                                       long timestamp) {
        final byte[] payload = serializePingLogDataNative(elapsed, ip, timestamp);
        // A null from native code becomes EMPTY here, so a failed serialization shows up as a
        // zero-length array rather than as null.
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializePingLogDataNative(float elapsed,
                                                    String ip,
                                                    long timestamp);

    /**
     * Arguments are forwarded by position, and no names are checked, so this order must match the
     * native declaration below. Swapping two of the int timings would still compile but would
     * silently put values in the wrong fields.
     */
    static byte[] serializeHttpstatLogData(String remote_ip,
                                          int namelookup_time,
                                          int connect_time,
                                          int pretransfer_time,
                                          int starttransfer_time,
                                          int total_time,
                                          String region,
                                          long timestamp) {
        final byte[] payload = serializeHttpstatLogDataNative(remote_ip, namelookup_time,
                                                            connect_time, pretransfer_time, starttransfer_time,
                                                            total_time, region, timestamp);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializeHttpstatLogDataNative(String remote_ip,
                                                        int namelookup_time,
                                                        int connect_time,
                                                        int pretransfer_time,
                                                        int starttransfer_time,
                                                        int total_time,
                                                        String region,
                                                        long timestamp);

    /**
     * Same null-to-EMPTY fallback as the other wrappers; message, timestamp and type reach native
     * code unchanged.
     */
    static byte[] serializeBreadcrumb(String message, long timestamp, int type) {
        final byte[] payload = serializeBreadcrumbNative(message, timestamp, type);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializeBreadcrumbNative(String message, long timestamp, int type);

    static byte[] serializeBinaryFileInfo(String filename, String signature) {
        final byte[] payload = serializeBinaryFileInfoNative(filename, signature);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializeBinaryFileInfoNative(String filename, String signature);

    /**
     * Callers get the native result directly, because this class adds no null-to-EMPTY fallback
     * for this method.
     */
    static native byte[] serializeNetworkLogDataNative(String host,
                                                       String method,
                                                       String path,
                                                       String protocol,
                                                       int status_code,
                                                       String error_description,
                                                       int error_code,
                                                       long startTime,
                                                       long endTime,
                                                       String region,
                                                       long size,
                                                       String exception_info,
                                                       String request_tag);

    static native byte[] serializeNetworkBreadcrumbNative(long timestamp,
                                                          int log_type,
                                                          String http_host,
                                                          String http_path,
                                                          String http_method,
                                                          String http_protocol,
                                                          int http_status_code,
                                                          String msg,
                                                          int error_code,
                                                          long start_time_nmsec,
                                                          long stop_time_nmsec,
                                                          String http_content_type,
                                                          long http_content_length,
                                                          String other_info,
                                                          String audit_info);

    /**
     * JNI binds native methods by name, so serializeMetaInfoLog and the native library must both
     * use this exact spelling.
     */
    static native byte[] serializeMetaInfoLogNatvie(String key, String value, String description, long timestamp, String extra);

    /**
     * The varargs are packed into one Object[] and passed as is. Count, order and element types
     * are not checked here, so the caller must build the layout the native side expects, and a
     * call with no arguments sends an empty array.
     */
    static byte[] serializePingLog(Object... args) {
        final byte[] payload = serializePingLogNative(args);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializePingLogNative(Object[] values);

    /**
     * Same Object[] contract as serializePingLog: the caller sets the element layout, and a null
     * result becomes EMPTY.
     */
    static byte[] serializeHttpstatLog(Object... args) {
        final byte[] payload = serializeHttpstatLogNatvie(args);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializeHttpstatLogNatvie(Object[] values);

    /**
     * The network log array is passed through unchecked, like the other varargs serializers, with
     * the same EMPTY fallback.
     */
    static byte[] serializeNetworkLog(Object... args) {
        final byte[] payload = serializeNetworkLogNative(args);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializeNetworkLogNative(Object[] values);

    /**
     * Parameters are forwarded in declaration order to serializeCrashMinimalLogNative, so a change
     * to either signature must be mirrored in the other.
     */
    static byte[] serializeCrashMinimalLog(String guid,
                                           String signature,
                                           String java_stack_trace,
                                           String thread_name,
                                           int method_count,
                                           long ts,
                                           String session_id) {
        final byte[] payload = serializeCrashMinimalLogNative(guid, signature, java_stack_trace, thread_name, method_count, ts, session_id);
        return payload != null ? payload : EMPTY;
    }

    static byte[] serializeMetaInfoLog(String key,
                                                          String value,
                                                          String description,
                                                          long timestamp,
                                                          String extra){
        // Forwards to serializeMetaInfoLogNatvie and applies the same EMPTY fallback as the other
        // wrappers.
        final byte[] payload = serializeMetaInfoLogNatvie(key, value, description, timestamp, extra);
        return payload != null ? payload : EMPTY;
    }
    static native byte[] serializeCrashMinimalLogNative(String guid,
                                                        String signature,
                                                        String java_stack_trace,
                                                        String thread_name,
                                                        int method_count,
                                                        long ts,
                                                        String session_id);

    /**
     * Nineteen positional arguments are forwarded in the same order. timestamp sits twelfth,
     * between network_type and tag1, and test_user is the only boolean, at sixteenth. Reordering
     * parameters here without matching the native declaration misplaces fields.
     */
    static byte[] serializeApploadLog(String app_id,
                                      String app_version,
                                      String device_id,
                                      String device_model,
                                      String system_version,
                                      String zalvovan_sdk_version,
                                      String game_code,
                                      String user_key,
                                      String region,
                                      String language,
                                      String network_type,
                                      long timestamp,
                                      String tag1,
                                      String tag2,
                                      String tag3,
                                      boolean test_user,
                                      String other_info,
                                      String audit_time,
                                      String site_code) {
        final byte[] payload = serializeApploadLogNative(app_id, app_version, device_id, device_model, system_version, zalvovan_sdk_version,
                                                         game_code, user_key, region, language, network_type, timestamp, tag1, tag2, tag3, test_user,
                                                         other_info, audit_time, site_code);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializeApploadLogNative(String app_id,
                                                   String app_version,
                                                   String device_id,
                                                   String device_model,
                                                   String system_version,
                                                   String zalvovan_sdk_version,
                                                   String game_code,
                                                   String user_key,
                                                   String region,
                                                   String language,
                                                   String network_type,
                                                   long timestamp,
                                                   String tag1,
                                                   String tag2,
                                                   String tag3,
                                                   boolean test_user,
                                                   String other_info,
                                                   String audit_time,
                                                   String site_code);

    /**
     * Crash log fields travel as an untyped Object[], so their layout depends entirely on what the
     * caller passes; a null result still becomes EMPTY.
     */
    static byte[] serializeCrashLog(Object... args) {
        final byte[] payload = serializeCrashLogNative(args);
        return payload != null ? payload : EMPTY;
    }

    static native byte[] serializeCrashLogNative(Object[] values);

    /**
     * One zero-length array is shared by every wrapper on null; it has no elements, so no caller
     * can change it through its reference. As a static field it is set during class
     * initialization, before any static method above can run.
     */
    private static final byte[] EMPTY = new byte[0];
}
