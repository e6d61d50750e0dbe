/*
 * Provides a shared push logger that also hands out per-tag loggers. Each tag's logger is created
 * on the first request and then reused.
 */
package com.zalvovan.pushnotification.impl

import java.util.Hashtable

object PushNotificationLogger : BasePushNotificationLogger() {
    // key : tag, value : Logger
    private val tagLoggerMap = Hashtable<String, BasePushNotificationLogger>()


    fun tag(tag: String): BasePushNotificationLogger {
        var logger = tagLoggerMap[tag]
        if (logger == null) {
            logger = BasePushNotificationLogger(tag)
            tagLoggerMap[tag] = logger
        }
        return logger
    }


    const val ERROR_CODE_GET_TOKEN_ERROR = "PUSH_GET_TOKEN_ERROR"
}
