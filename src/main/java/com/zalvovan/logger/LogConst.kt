/*
 * Collects the string keys for log fields, context labels, stored preferences and level tags as
 * shared constants.
 */
package com.zalvovan.logger

object LogConst {
    @JvmStatic
    val PREFIX = "labels"

    @JvmStatic
    fun contextKey(key: String): String {
        return PREFIX + "." + key
    }

    /**
     * Built through contextKey, so these label keys sit under the labels prefix, unlike LEVEL or
     * MESSAGE.
     */
    @JvmStatic
    val CONTEXT_KIT = contextKey("kit")
    @JvmStatic
    val CONTEXT_KITVERSION = contextKey("kitVersion")
    @JvmStatic
    val ERRORCODE = contextKey("errorCode")
    @JvmStatic
    val LEVEL = "log.level"
    @JvmStatic
    val LOGTIME = "logTime"
    @JvmStatic
    val TIMESTAMP = "@timestamp"
    @JvmStatic
    val MESSAGE = "message"

    @JvmStatic
    val KEY_URL = "url"
    @JvmStatic
    val KEY_AUTHENTICATE = "authenticate"
    @JvmStatic
    val KEY_VALIDATEDAY = "validateDay"

    @JvmStatic
    val PREF_NAME = "_logger"
    @JvmStatic
    val PREF_KEY_LASTTIME = "nm_log_monitoring_last_send_time"

    @JvmStatic
    val TAG_INFORMATION = "INFO"
    @JvmStatic
    val LOG_TAG_VERBOSE = "VERBOSE"
    @JvmStatic
    val LOG_TAG_DEBUG = "DEBUG"
    @JvmStatic
    val LOG_TAG_WARNING = "WARNING"
    @JvmStatic
    val LOG_TAG_ERROR = "ERROR"

    val TEMP_NEWLINE = "<_N>"
}
