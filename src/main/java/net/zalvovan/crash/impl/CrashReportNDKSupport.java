/*
 * Loads the native crash libraries and, when the settings enable NDK support, registers a native
 * handler that writes crash dumps under the app's files directory. Native code later calls
 * onNativeCrashReport, which hands an existing dump file to the listener given to setListener. The
 * load flags are static, so every instance in the process sees the same results, and once the util
 * library has loaded, later install calls return early. Construct with a valid context and config,
 * call install, and set the listener before a crash is reported, or the dump is skipped.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CrashReportNDKSupport
 */
public class CrashReportNDKSupport {
    private Context                         context;
    private CrashSettings                   config;
    private NativeCrashListener             listener;

    /**
     * Static so all instances share one set of load results; install writes them and the is*Loaded
     * getters read them.
     */
    private static AtomicBoolean utilLoaded = new AtomicBoolean(false);
    private static AtomicBoolean httpstatLoaded = new AtomicBoolean(false);
    private static AtomicBoolean nmcrashLoaded = new AtomicBoolean(false);
    /**
     * True only while install runs; together with utilLoaded it makes overlapping or repeated
     * install calls return early.
     */
    private static AtomicBoolean initializing = new AtomicBoolean(false);

    /**
     * Throws for a null context or a config that Validator rejects, so install can use both fields
     * without checks.
     */
    CrashReportNDKSupport(Context context, CrashSettings config) throws Exception {
        if (context == null || !Validator.isNotNull(config)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.config = config;
    }

    /**
     * Implemented in the native library, so it can only be called once that library has loaded;
     * install checks nmcrashLoaded first.
     */
    public native boolean RegisterForNativeCrash(String outputPath);

    /**
     * delete the old nmscrash library path
     *
     * @param filesDirectory the app's files directory
     */
    private void deleteOldDumps(String filesDirectory) {
        // Sits under the same files-directory root as the ndk_crashes dump directory used by
        // install.
        File old = new File(filesDirectory + "/nmscrash/lib/");
        if (old.exists()) {
            old.delete();
        }
    }

    /**
     * load a native library
     *
     * @param ctx
     * @param libraryName
     * @return NativeLib Load Result
     */
    private boolean loadNativeLibrary(Context ctx, String libraryName) {
        boolean isLoaded = false;
        // Both catches turn a failed load into false, so install logs the outcome and continues
        // instead of aborting.
        try {
            System.loadLibrary(libraryName);
            isLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // library not available
        } catch (Exception e) {
            // library could not be loaded
        }
        return isLoaded;
    }

    /**
     * install the NDK crashdumps handler
     */
    void install() {
        if (utilLoaded.get() || initializing.get()) {
            Logger.error("Already initialized.");
            return;
        }

        if (!initializing.get()) {
            initializing.set(true);
            deleteOldDumps(context.getFilesDir().getAbsolutePath());
            try {
                // The util library loads whatever ndkSupport is set to; httpstat loads only on API
                // 21 and newer, so on older devices httpstatLoaded stays false and its failure is
                // logged below.
                utilLoaded.set(loadNativeLibrary(context, "nmscrash64-util-v5"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    httpstatLoaded.set(loadNativeLibrary(context, "nmscrash64-httpstat-v1"));
                }
            } catch (Exception e) {
                Logger.error("Exception occurred during CrashReportNDKSupport.flatbuffers initializing. Exception Message : " + e.getMessage());
            }

            try {
                // With ndkSupport off, no handler is registered and nmcrashLoaded keeps its prior
                // value, which is false on a first install.
                if (config.isNdkSupport()) {
                    nmcrashLoaded.set(loadNativeLibrary(context, "nmscrash64-v5"));
                    String cacheDir = context.getFilesDir().getAbsolutePath() + "/nmscrash/ndk_crashes";
                    if (nmcrashLoaded.get()) RegisterForNativeCrash(cacheDir);
                }
                else {
                    Logger.debug("nmcrash NDK Install Skipped");
                }
            } catch (Exception e) {
                nmcrashLoaded.set(false);
                Logger.error("Exception occurred during CrashReportNDKSupport.nmcrash initializing. Exception Message : " + e.getMessage());
            } finally {
                // Cleared in finally so an exception in either try block cannot leave initializing
                // set and block every later install.
                initializing.set(false);

                if (isUtilLoaded()) {
                    Logger.debug("Native Flatbuffers Library Install Success!");
                } else {
                    Logger.error("Native Flatbuffers Library Install Failed!!");
                }

                if (isHttpstatLoaded()) {
                    Logger.debug("Native Httpstat Library Install Success!");
                } else {
                    Logger.error("Native Httpstat Library Install Failed!!");
                }

                if (isNmcrashLoaded()) {
                    Logger.debug("Native NMCrash Library Install Success!");
                } else {
                    Logger.error("Native NMCrash Library Install Failed!!");
                }
            }
        } else {
            Logger.error("Is Initializing. Try it later.");
        }
    }

    void setListener(NativeCrashListener listener) {
        this.listener = listener;
    }

    boolean isUtilLoaded() {
        return utilLoaded.get();
    }

    boolean isHttpstatLoaded() {
        return httpstatLoaded.get();
    }

    boolean isNmcrashLoaded() {
        return nmcrashLoaded.get();
    }

    /**
     * called by native code when a native crash dump is available
     */
    public void onNativeCrashReport(String outFileName, int status, String version) {
        Logger.debug("onNativeCrashReport Called - path : " + outFileName + " / tag : " + status + " / extraInfo : " + version);
        // Skips when no listener is set, the path is null or empty, or the file is missing, so the
        // listener only ever receives paths to existing files.
        if (!Validator.isNotNull(listener) || TextUtils.isEmpty(outFileName) || !new File(outFileName).exists()) {
            Logger.error("onNativeCrashReport Skip : NDK Crash Dump File is not available");
            return;
        }

        listener.onNativeCrash(outFileName, status, version);
    }
}
