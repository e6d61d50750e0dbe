/*
 * Sends push lifecycle events (received, silent, run in foreground, click, dismiss, push off and
 * device update) as platform logs under one fixed log id. Kit version reports go under a separate
 * id. Each event method builds a description map through makeLogDesc and passes it to LogImpl. The
 * init block loads plugin classes, XML configuration and platform constants. It needs
 * ActivityManager to already hold the application context when the object is first accessed;
 * otherwise that setup is skipped.
 */
package com.zalvovan.pushnotification.impl

import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ClassLoader
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl

object PushNotificationLog {
    private const val tag = "PushNotificationLog"

    private const val SDK_VERSION = 6

    private const val LOG_ID = 401
    private const val LOG_DETAIL_ID = 1

    init {
        ActivityManager.getInstance().applicationContext?.let {
            ClassLoader.getInstance().loadOnlyPluginClass(it)

            ConfigurationImpl.getInstance().initWithXml()
            PlatformDetails.onlyLoadConstant(
                it, PlatformDetails.Configuration(
                    Configuration.getGameCode(),
                    Configuration.getZone(),
                    Configuration.getMajorVersion(),
                    Configuration.getSDKType()
                )
            )
        }
    }

    /**
     * instanceId and value are added only when non-null, so the map from updatePush carries just
     * the four fixed keys.
     */
    private fun makeLogDesc(gameCode: String, eventType: String, instanceId: String? = null, value: Int? = null): HashMap<String, Any> {
        val logDesc = HashMap<String, Any>()
        logDesc["GameCode"] = gameCode
        logDesc["serviceGroupCode"] = "Push"
        logDesc["serviceCode"] = "PushKit"
        logDesc["eventType"] = eventType
        if (instanceId != null) {
            logDesc["instanceId"] = instanceId
        }
        if (value != null) {
            logDesc["value"] = value
        }
        return logDesc
    }

    /**
     * Takes the method name at stack index 3, falling back to "unknownMethod" on a shorter trace,
     * so it must be called directly from the method being reported. A Pair whose first item is a
     * String prints as "name : value"; any other argument prints its simple class name. For
     * example, ("id", 5) gives "id : 5", 5 gives "Integer : 5" and null gives "null : null". The
     * returned text is like "void show".
     */
    fun printAPICalledLog(returnType: String, vararg params: Any?): String {
        val stackTrace = Thread.currentThread().stackTrace
        val methodName = if ((stackTrace?.size ?: 0) >= 4) { stackTrace[3].methodName } else { "unknownMethod" }

        val methodInfo = "$returnType $methodName"

        // With no parameters the detail is null rather than a bare "Parameters" header.
        val paramInfo = if (params.isEmpty()) {
            null
        } else {
            buildString {
                append("Parameters")
                for (value in params) {
                    val data =
                        if (value is Pair<*, *> && value.first is String) "\n${value.first} : ${value.second}" else "\n${value?.javaClass?.simpleName} : $value"
                    append(data)
                }
            }
        }

        com.zalvovan.Log.APICalled(methodInfo, paramInfo)
        return methodInfo
    }

    fun receivePush(gameCode: String, pushId: String, value: Int? = null) {
        Log.v(tag, "receivePush")
        val logDesc = makeLogDesc(gameCode, "RECEIVED", pushId, value)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun receiveSilentPush(gameCode: String, pushId: String, value: Int? = null) {
        Log.v(tag, "receiveSilentPush")
        val logDesc = makeLogDesc(gameCode, "RECEIVED_SILENT", pushId, value)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun foreground(gameCode: String, pushId: String, value: Int? = null) {
        Log.v(tag, "foreground")
        val logDesc = makeLogDesc(gameCode, "RECEIVED_RUN", pushId, value)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun clickNotification(gameCode: String, pushId: String, value: Int? = null) {
        Log.v(tag, "clickNotification")
        val logDesc = makeLogDesc(gameCode, "CLICK", pushId, value)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun dismissNotification(gameCode: String, pushId: String, value: Int? = null) {
        Log.v(tag, "dismissNotification")
        val logDesc = makeLogDesc(gameCode, "DISMISS", pushId, value)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun disable(gameCode: String, pushId: String, value: Int? = null) {
        Log.v(tag, "disable")
        val logDesc = makeLogDesc(gameCode, "PUSH_OFF", pushId, value)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    /**
     * Carries no instance id or value and, unlike the other events, writes no verbose logcat line.
     */
    fun updatePush(gameCode: String) {
        val logDesc = makeLogDesc(gameCode, "UPDATE_DEVICE")

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    /**
     * Uses the SDK_VERSION id with detail 1 and a lowercase "gameCode" key, unlike the "GameCode"
     * key used in push event logs.
     */
    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val logDesc: MutableMap<String, Any> = HashMap()
        logDesc["kitName"] = kitName
        logDesc["version"] = version
        logDesc["gameCode"] = gameCode

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc)
    }
}
