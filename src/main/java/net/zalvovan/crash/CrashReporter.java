package net.zalvovan.crash;

import android.content.Context;

import java.net.URL;

import net.zalvovan.crash.impl.ContextDataStore;
import net.zalvovan.crash.impl.CrashManager;

/**
 * Public class for Crash Report & manage configurations
 */
public final class CrashReporter {
    /**
     * show Agreement flag
     *
     */
    public interface OnGetListener {
        void onGet(boolean agreementFlag, boolean isRequiredAlways);
    }

    /**
     * Callback handler that will be called when a crash occurred last launch
     */
    public interface OnCrashListener {
        /**
         * Callback handler when a crash occurred last launch
         */
        void onCrash();
    }

    /**
     * Callback handler that will be called when a crash occurred last launch with context.
     */
    public interface OnCrashWithContextListener {
        /**
         * Callback handler when a crash occurred last launch with context.
         */
        void onCrash(CrashContext context);
    }

    /**
     * Get if a crash occurred last launch
     * @return {@code true} Crash occurred, {@code false} no problem
     */
    public static boolean didCrashOnLastLoad() {
       return CrashManager.getInstance().didCrashOnLastLoad();
    }

    /**
     * get Agreement flag
     * @param listener  : result callback
     */
    public static void getAgreementFlag(OnGetListener listener) {
        CrashManager.getInstance().getAgreementFlag(listener);
    }

    /**
     * Get CrashReportConfig currently used.
     *
     * @return CrashReportConfig
     */
    public static CrashReportConfig getConfig() {
        return CrashManager.getInstance().getConfig();
    }

    /**
     * Get CrashReportConfiguration
     *
     * @return instance : CrashReportConfiguration
     */
    public static CrashReportConfiguration getConfiguration(Context context) {
        CrashReportConfiguration.getInstance().createConfiguration(context);
        return CrashReportConfiguration.getInstance();
    }

    /**
     * Get the plugin version
     *
     * @return version string
     */
    public static String getVersion() {
        return CrashManager.getInstance().getVersion();
    }

    /**
     * Initialize the crash reporter.
     *
     * @param context : the application context
     * @param gameCode  : game identifier
     */
    public static void initialize(Context context, String gameCode) {
        CrashManager.getInstance().initialize(context, gameCode);
    }

    /**
     * Initialize the crash reporter with a config.
     *
     * @param context : the application context
     * @param gameCode  : game identifier
     * @param config : additional config.
     */
    public static void initialize(Context context, String gameCode, CrashReportConfig config) {
        CrashManager.getInstance().initialize(context, gameCode, config);
    }

    /**
     * Leave a breadcrumb log
     */
    public static void leaveBreadcrumb(String breadcrumb) {
        CrashManager.getInstance().leaveBreadcrumb(breadcrumb);
    }

    /**
     * Log a handled exception with its stack trace.
     *
     * @param exception  : Exception object which contains stacktrace and cause
     */
    public static void logHandledException(Throwable exception) {
        CrashManager.getInstance().logHandledException(exception);
    }

    /**
     * Record network activity log.
     *
     * @param host : server host
     * @param path : request URL
     * @param method : request method
     * @param requestStartTime : HTTP Request Start Time
     * @param requestEndTime : HTTP Request End Time
     * @param statusCode : http status code
     * @param errorMessage : network exception
     */
    public static void logNetworkRequest(final String host, final URL path, final int method, final long requestStartTime, final long requestEndTime, final int statusCode, final Exception errorMessage) {
        CrashManager.getInstance().logNetworkRequest(host, path, method, requestStartTime, requestEndTime, statusCode, errorMessage);
    }

    /**
     * report a custom log
     *
     * @param key       message identifier
     * @param message   something to record
     */
    public static void reportCustomLog(String key, String message) {
        CrashManager.getInstance().reportCustomLog(key, message);
    }

    /**
     * report a platform log
     *
     * @param tag       {@link android.util.Log} tag to identify Log from others
     * @param message   something to record
     * @param priority  {@link android.util.Log} priority : VERBOSE -> FATAL
     * @param throwableStackTrace exception stack trace or crash log
     */
    public static void reportPlatformLog(String tag, String message, int priority, String throwableStackTrace) {
        CrashManager.getInstance().reportPlatformLog(tag, message, priority, throwableStackTrace);
    }

    /**
     * Set agreement flag.
     * @param isAgreed describing if user has been agreed
     */
    public static void setAgreementFlag(boolean isAgreed) {
        CrashManager.getInstance().setAgreementFlag(isAgreed);
    }


    /**
     * Set custom context data.
     * @param key : a key for identifying the data
     * @param data : the data to set
     */
    public static void setContextData(String key, String data) {
        ContextDataStore.getInstance().setContextData(key, data);
    }

    /**
     * You can set a meta info data that remains while the SDK is running
     * @param key   key for meta data identifier
     * @param value data to deliver with crash log
     */
    public static void setMetaInfo(String key, String value) {
        CrashManager.getInstance().setMetaInfo(key, value);
    }

    /**
     * Set the callback handler that will be called when a crash occurred last launch
     * @param onCrashListener : callback handler for crash occurred last launch
     */
    public static void setOnCrashListener(OnCrashListener onCrashListener) {
        CrashManager.getInstance().setOnCrashListener(onCrashListener);
    }

    /**
     * Set the callback handler that will be called when a crash occurred last launch with context.
     * @param onCrashWithContextListener : callback handler for crash occurred last launch with context.
     */
    public static void setOnCrashWithContextListener(OnCrashWithContextListener onCrashWithContextListener) {
        CrashManager.getInstance().setOnCrashWithContextListener(onCrashWithContextListener);
    }

    /**
     * set the user's id
     *
     * @param userKey user identification string
     */
    public static void setUserKey(String userKey) {
        CrashManager.getInstance().setUserKey(userKey);
    }

    /**
     * submit the current meta info to server
     */
    public static void submitMetaInfo() {
        CrashManager.getInstance().submitMetaInfo();
    }
}
