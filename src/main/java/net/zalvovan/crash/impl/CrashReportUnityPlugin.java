/*
 * Static entry points called from Unity that turn Unity exception data into ThrowableUnity objects
 * and pass them to CrashManager.logException, tagged UNITY_UNCHECKED for crashes and UNITY_CHECKED
 * for handled exceptions. The other methods forward to CrashReporter or CrashManager. Each logging
 * method drops the report when required arguments are null or CrashManager is not yet initialized,
 * so initialize must run first. The logging methods catch Throwable so a failure while logging is
 * not thrown back into Unity, and most of them rethrow ThreadDeath. initialize sets NDK support
 * from the scripting backend before starting the reporter.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Array;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

/**
 * plugin to handle Unity Engine
 */
public class CrashReportUnityPlugin {

    /**
     * The whole stack trace arrives as one string; the report is dropped with only a debug log if
     * any of the three values is null or CrashManager is not initialized.
     */
    public static void _logCrashException(String name, String reason, String stacktrace) {
        try {
            Logger.debug("CrashReportUnityPlugin._logCrashException(String, String, String) called: " + name + reason + stacktrace);

            if (name == null || reason == null || stacktrace == null) {
                Logger.debug("Unable to handle application crash. Missing parameters");
                return;
            }

            if (CrashManager.getInstance().isInitialized()) {
                CrashManager.getInstance().logException(new ThrowableUnity(name, reason, stacktrace), ExceptionType.UNITY_UNCHECKED);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable ex) {
            // do not want to crash because of crash logging
        }
    }

    /**
     * The stack trace arrives as parallel arrays in which index i of classes, methods, files and
     * lines describes one frame, so all four must be non-null and equally long before a
     * ThrowableUnity is built.
     */
    public static void _logCrashException(String name, String reason, String[] classes, String[] methods, String[] files, int[] lines) {
        try {
            Logger.debug("CrashReportUnityPlugin._logCrashException(String, String, String[], String[], String[], int[]) called: " + name + " " + reason);

            if (name == null || reason == null || classes == null || methods == null || files == null || lines == null) {
                Logger.debug("Unable to handle application crash. Missing parameters");
                return;
            }

            if (!hasMatchingArrayLengths(classes, methods, files, lines)) {
                Logger.debug("Unable to handle application crash. Missing stack elements");
                return;
            }

            if (CrashManager.getInstance().isInitialized()) {
                CrashManager.getInstance().logException(new ThrowableUnity(name, reason, classes, methods, files, lines), ExceptionType.UNITY_UNCHECKED);
            }
        } catch (Throwable ex) {
            // do not want to crash because of crash logging
        }
    }


    /**
     * A null e fails on getMessage and the catch absorbs the exception, so nothing is logged.
     */
    public static void _logCrashException(Throwable e) {
        try {
            Logger.debug("CrashReportUnityPlugin._logCrashException(throwable) called with throwable: " + e.getMessage());
            if (CrashManager.getInstance().isInitialized()) {
                CrashManager.getInstance().logException(e, ExceptionType.UNITY_UNCHECKED);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable ex) {
            // do not want to crash because of crash logging
        }
    }

    /**
     * Same checks as the single-string crash variant, but tagged UNITY_CHECKED so the report
     * counts as handled rather than as a crash.
     */
    public static void _logHandledException(String name, String reason, String stacktrace) {
        try {
            Logger.debug("CrashReportUnityPlugin._logHandledException(String, String, String) called: " + name + reason + stacktrace);

            if (name == null || reason == null || stacktrace == null) {
                Logger.debug("Unable to handle application crash. Missing parameters");
                return;
            }

            if (CrashManager.getInstance().isInitialized()) {
                CrashManager.getInstance().logException(new ThrowableUnity(name, reason, stacktrace), ExceptionType.UNITY_CHECKED);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable ex) {
            // do not want to crash because of crash logging
        }
    }

    /**
     * Checks only name, reason and classes for null before building a UNITY_CHECKED report from
     * the arrays as given.
     */
    public static void _logHandledException(String name, String reason, String[] classes, String[] methods, String[] files, int[] lines) {
        try {
            Logger.debug("CrashReportUnityPlugin._logHandledException(name, msg, classes, methods, files, lines) called: " + name);

            if (name == null || reason == null || classes == null) {
                Logger.debug("Calling logHandledException with null parameter(s). Nothing will be report");
                return;
            }

            if (CrashManager.getInstance().isInitialized()) {
                CrashManager.getInstance().logException(new ThrowableUnity(name, reason, classes, methods, files, lines), ExceptionType.UNITY_CHECKED);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable ex) {
            // do not want to crash because of crash logging
        }
    }

    /**
     * Array.getLength lets arrays of different component types, such as String[] and int[], be
     * compared in one varargs call; no arguments or a null first array give false.
     */
    private static boolean hasMatchingArrayLengths(Object... arrays) {
        int length = 0;
        boolean arrayLengthsMatch = false;

        if (arrays.length > 0 && arrays[0] != null) {
            length = Array.getLength(arrays[0]);

            // Example: classes, methods and files of length 3 with lines of length 2 set length to
            // 3, the loop reaches lines, sees 2 and returns false.
            arrayLengthsMatch = true;

            for (int i = 1; i < arrays.length; i++) {
                if (arrays[i] == null) {
                    arrayLengthsMatch = false;
                    break;
                }

                if (Array.getLength(arrays[i]) != length) {
                    arrayLengthsMatch = false;
                    break;
                }
            }
        }

        return arrayLengthsMatch;
    }

    /**
     * The new default config has backend "mono", so NDK support ends up off.
     */
    public static void initialize(Context context, String gameId) {
        initialize(context, gameId, new CrashReportConfig());
    }

    public static void initialize(Context context, String gameId, CrashReportConfig config) {
        Logger.debug("CrashReportUnityPlugin.initialize(context, gameCode) called: " + gameId);

        // A null config or a null backend string throws NullPointerException here, and nothing in
        // this method catches it.
        String unityScriptingBackend = config.getUnityScriptingBackend();

        // Unity IL2CPP
        if (!unityScriptingBackend.equals("mono")) {
            // Any backend other than exactly "mono", including "" or "il2cpp", turns NDK crash
            // tracking on; this overrides the caller's ndkSupport and changes the caller's config
            // object itself.
            config.setNdkSupport(true);

        // Unity Mono
        } else {
            config.setNdkSupport(false);
        }

        CrashReporter.initialize(context, gameId, config);
    }


    public static void leaveBreadcrumb(String breadcrumb) {
        Logger.debug("CrashReportUnityPlugin.leaveBreadcrumb called: " + breadcrumb);

        CrashReporter.leaveBreadcrumb(breadcrumb);
    }


    public static void logHandledException(Throwable e) {
        Logger.debug("CrashReportUnityPlugin.logHandledException(throwable) called: ");

        CrashReporter.logHandledException(e);
    }

    /**
     * Goes straight to CrashManager, making the same call CrashReporter.reportCustomLog makes;
     * setUserKey below does the same.
     */
    public static void reportCustomLog(String key, String value) {
        CrashManager.getInstance().reportCustomLog(key, value);
    }

    public static void setAgreementFlag(boolean agreementFlag) {
        Logger.debug("CrashReportUnityPlugin.setAgreementFlag called: " + agreementFlag);

        CrashReporter.setAgreementFlag(agreementFlag);
    }

    public static void setUserKey(String userKey) {
        CrashManager.getInstance().setUserKey(userKey);
    }
}
