package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashManager;
import net.zalvovan.crash.impl.CrashSession;

/**
 * Public class for CrashReportConfiguration
 *
 * @deprecated Use {@link net.zalvovan.crash.CrashReporter} instead.
 */
@Deprecated
public final class CrashReportConfiguration {
    /**
     * Default constructor
     */
    @Deprecated
    public CrashReportConfiguration() {

    }

    /**
     * Construct constructor
     *
     * @param context  : the application context
     */
    @Deprecated
    public CrashReportConfiguration(Context context) {
        createConfiguration(context);
    }

    /**
     * Get singleton instance
     *
     * @return CrashReportConfiguration instance
     */
    public static CrashReportConfiguration getInstance() {
        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new CrashReportConfiguration();
        }
        return InstanceHolder.instance;
    }

    /**
     * Create CrashReportConfiguration
     */
    @Deprecated
    public void createConfiguration(Context context) {
        CrashSession.getInstance().init(context);
    }

    /**
     * Get the Unity scripting backend.
     *
     * @return unity scripting backend
     */
    @Deprecated
    public String getUnityScriptingBackend() {
        return CrashManager.getInstance().getUnityScriptingBackend();
    }

    /**
     * Get the User Id.
     *
     * @return userId
     */
    @Deprecated
    public String getUserKey() {
        return CrashSession.getInstance().getUserKey();
    }

    /**
     * Get that the NDK's Crash tracking is enabled.
     *
     * @return {@code true} if NDK Crash tracking is enabled
     */
    @Deprecated
    public boolean isNDKSupport() {
        return CrashManager.getInstance().isNdkSupport();
    }

    /**
     * Sets whether collection NDK data should be enabled.
     *
     * @param enable {@code true} to enable collection NDK data
     */
    @Deprecated
    public void setNDKSupport(boolean enable) {
        CrashManager.getInstance().setNdkSupport(enable);
    }

    /**
     * Sets the Unity scripting backend.
     */
    @Deprecated
    public void setUnityScriptingBackend(String scriptingBackend) {
        CrashManager.getInstance().setUnityScriptingBackend(scriptingBackend);
    }

    /**
     * Sets the Unity Version.
     */
    @Deprecated
    public void setUnityVersion(String version) {
        CrashManager.getInstance().setUnityVersion(version);
    }

    /**
     * Set the User Id.
     */
    @Deprecated
    public void setUserKey(String userKey) {
        CrashManager.getInstance().setUserKey(userKey);
    }

    private static class InstanceHolder {
        private static CrashReportConfiguration instance;
    }
}
