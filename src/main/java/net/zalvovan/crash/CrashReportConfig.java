package net.zalvovan.crash;

/**
 * Class to specify crash report logging behavior.
 */
public class CrashReportConfig implements Cloneable {
    /**
     * If the NDK or Unity IL2CPP backend Crash tracking is enabled.
     *
     * Default: True
     * */
    private boolean ndkSupport = true;
    /**
     * Unity Version.
     *
     * Default: empty
     * */
    private String unityVersion = "";

    /**
     * Unity Scripting Backend.
     *
     * Default: "mono"
     * */
    private String unityScriptingBackend = "mono";
    /**
     * If the Logcat data should be incorporated into the crash report.
     *
     * Default: False
     * */
    private boolean logcatLogReporting = false;

    /**
     * Unreal Version.
     *
     * Default: empty
     * */
    private String unrealVersion = "";

    /**
     *
     * Default constructor.
     */
    public CrashReportConfig() { }

    /**
     *
     * Construct constructor.
     */
    public CrashReportConfig(boolean ndkSupport, String unityVersion, String unityScriptingBackend, boolean logcatLogReporting, String unrealVersion) {

        this.ndkSupport = ndkSupport;
        this.unityVersion = unityVersion;
        this.unityScriptingBackend = unityScriptingBackend;
        this.logcatLogReporting = logcatLogReporting;
        this.unrealVersion = unrealVersion;
    }

    /**
     * Creates a copy of this configuration object.
     *
     * @return A copy of this configuration object
     */
    @Override
    public CrashReportConfig clone() {
        try {
            return (CrashReportConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            return new CrashReportConfig();
        }
    }

    /**
     * Gets the current Logcat data reporting state.
     *
     * @return {@code true} if Logcat data reporting is enabled
     */
    public boolean getLogcatLogReporting() {
        return logcatLogReporting;
    }

    /**
     * Gets the current NDK tracking state.
     *
     * @return {@code true} if NDK tracking is enabled
     */
    public boolean getNdkSupport() {
        return ndkSupport;
    }

    /**
     * Gets the current Unity Scripting Backend.
     *
     * @return current Unity Scripting Backend
     */
    public String getUnityScriptingBackend() {
        return unityScriptingBackend;
    }

    /**
     * Gets the current Unity Version.
     *
     * @return current Unity Version
     */
    public String getUnityVersion() {
        return unityVersion;
    }

    /**
     * Gets the current Unreal Version.
     *
     * @return current Unreal Version
     */
    public String getUnrealVersion() {
        return unrealVersion;
    }

    /**
     * Whether collection Logcat data should be enabled. Disabled by default.
     *
     * @param mode {@code true} to enable Logcat data reporting
     */
    public void setLogcatLogReporting(boolean mode) {
        this.logcatLogReporting = mode;
    }

    /**
     * Sets whether collection NDK data should be enabled. Enabled by default.
     *
     * @param enable {@code true} to enable NDK crash tracking
     */
    public void setNdkSupport(boolean enable) {
        this.ndkSupport = enable;
    }

    /**
     * Sets the Unity Scripting Backend.
     */
    public void setUnityScriptingBackend(String unityScriptingBackend) {
        this.unityScriptingBackend = unityScriptingBackend;
    }

    /**
     * Sets the Unity Version.
     */
    public void setUnityVersion(String unityVersion) {
        this.unityVersion = unityVersion;
    }

    /**
     * Sets the Unreal Version.
     *
     */
    public void setUnrealVersion(String unrealVersion) {
        this.unrealVersion = unrealVersion;
        // an Unreal build has no Unity scripting backend
        this.unityScriptingBackend = "";
    }

    @Override
    public String toString() {
        return "CrashReportConfig - "
                + "[ndkSupport : " + ndkSupport
                + ", logcatLogReporting : " + logcatLogReporting
                + "]";
    }
}
