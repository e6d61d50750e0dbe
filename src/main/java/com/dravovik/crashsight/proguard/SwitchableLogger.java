/*
 * Wraps android.util.Log behind a static enabled switch. Every public method passes a level code
 * to the private log method, which returns true only when it writes a line. Arguments are applied
 * with String.format only when some are given. Messages go under reportTag, except reportInfo,
 * which uses infoTag.
 */
package com.dravovik.crashsight.proguard;

import android.util.Log;

import java.util.Locale;

public final class SwitchableLogger {

    /**
     * Off by default, so nothing is written until a caller sets it to true.
     */
    public static boolean enabled = false;

    public static String reportTag = "[CrashSightReport]";
    private static String infoTag = "[CrashSightReportInfo]";


    // Levels: 0 info, 1 debug, 2 warn, 3 error, 5 info with the info tag; anything else logs nothing.
    private static boolean log(int logLevel, String message, Object... args) {
        // Checked before any formatting, so a disabled logger does no string work.
        if (!enabled)
            return false;

        // A null message is logged as the text "null", and its arguments are ignored.
        if (message == null) {
            message = "null";
        } else if (args != null && args.length != 0) {
            // Without arguments the message is logged unchanged, even if it contains '%'.
            // Locale.US keeps number formatting the same on every device.
            message = String.format(Locale.US, message, args);
        }

        switch (logLevel) {
            case 0:
                Log.i(reportTag, message);
                return true;
            case 1:
                Log.d(reportTag, message);
                return true;
            case 2:
                Log.w(reportTag, message);
                return true;
            case 3:
                Log.e(reportTag, message);
                return true;
            case 5:
                Log.i(infoTag, message);
                return true;
            default:
                return false;
        }
    }

    /**
     * The message becomes part of the format string, so its specifiers still consume args: tag Foo
     * with "x=%d" and 5 logs "[Foo] x=5".
     */
    public static boolean debugTagged(Class tag, String message, Object... args) {
        return log(1, String.format(Locale.US, "[%s] %s", tag.getSimpleName(), message), args);
    }

    public static boolean infoTagged(Class tag, String message, Object... args) {
        return log(0, String.format(Locale.US, "[%s] %s", tag.getSimpleName(), message), args);
    }

    public static boolean reportInfo(String message, Object... args) {
        return log(5, message, args);
    }

    public static boolean info(String message, Object... args) {
        return log(0, message, args);
    }

    /**
     * Checks enabled before building the stack trace text. The empty argument array means the
     * trace is never run through String.format, so a '%' in it cannot break formatting.
     */
    public static boolean errorThrowable(Throwable throwable) {
        if (!enabled) return false;

        return log(3, StackTraceUtil.getStackTraceString(throwable), new Object[0]);
    }

    public static boolean warnThrowable(Throwable throwable) {
        if (!enabled) return false;

        return log(2, StackTraceUtil.getStackTraceString(throwable), new Object[0]);
    }

    public static boolean debug(String message, Object... args) {
        return log(1, message, args);
    }

    public static boolean warn(String message, Object... args) {
        return log(2, message, args);
    }

    public static boolean error(String message, Object... args) {
        return log(3, message, args);
    }
}
