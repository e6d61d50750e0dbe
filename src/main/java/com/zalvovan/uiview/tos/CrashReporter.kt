package com.zalvovan.uiview.tos

internal object CrashReporter {

    @Volatile
    private var containsCrashReportSDK = true

    // The crash report SDK is looked up by reflection, as it may be missing.
    fun reportException(e: Exception) {
        try {
            Class.forName("net.zalvovan.crash.CrashReporter")
                .getDeclaredMethod("logHandledException", Throwable::class.java)
                .invoke(null, e)
        } catch (ignore: Exception) {
        }
    }

    // The crash report SDK is looked up by reflection; once it is not found, later calls are skipped.
    fun reportPlatformLog(message: String?, messageCode: Int) {
        if (!containsCrashReportSDK) return

        if (message.isNullOrEmpty() || messageCode == 0) {
            return
        }

        try {
            Class.forName("net.zalvovan.crash.CrashReporter")
                .getDeclaredMethod(
                    "reportPlatformLog", String::class.java, String::class.java, Int::class.java,
                    String::class.java
                )
                .invoke(null, "show", "NETMARBLES_DOMAIN", messageCode, message)
        } catch (ignore: Exception) {
            containsCrashReportSDK = false
        }
    }
}
