/*
 * Wraps a kit-specific Logger for the Facebook integration, exposing static debug, info, warning
 * and error entry points plus the error-code constants callers pass with warnings and errors.
 * Warnings and errors are forwarded only when the device has a network transport. Otherwise they
 * shrink to a local debug line carrying just the error code. The private BaseLogger supplies the
 * connectivity check and builds the default context for log entries from the configuration and
 * session singletons.
 */
package com.zalvovan.facebook

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

internal object FacebookLogger {

    private const val LOGGER_TAG = "Facebook"
    private const val KIT_NAME = "Facebook"

    /**
     * These strings are passed as errorCode to w and e.
     */
    const val WARNING_TOKEN_REFRESH = "FACEBOOK_TOKEN_REFRESH_WARNING"

    const val ERROR_LOGIN = "FACEBOOK_LOGIN_ERROR"
    const val ERROR_GRAPH_RESPONSE = "FACEBOOK_GRAPH_RESPONSE_ERROR"
    const val WARNING_JSON_PARSING = "FACEBOOK_JSON_PARSING_WARNING"

    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }

    /**
     * With no network, message and context are dropped and only errorCode survives in a debug
     * line, for example "[Network disconnection] FACEBOOK_LOGIN_ERROR".
     */
    @JvmStatic
    fun w(message: String, errorCode: String, context: HashMap<String,Any?>? = null) {
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, context)
        } else {
            BaseLogger.d("[Network disconnection] ${errorCode}")
        }
    }

    @JvmStatic
    fun e(message: String, errorCode: String, context: HashMap<String,Any?>? = null) {
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, context)
        } else {
            BaseLogger.d("[Network disconnection] ${errorCode}")
        }
    }

    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.8.0.1.2")) {
        @SuppressLint("MissingPermission")
        fun isNetworkConnected(): Boolean {
            val context = ActivityManager.getInstance().applicationContext
            context ?: return false

            return try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val nw = cm.activeNetwork
                val actNw = cm.getNetworkCapabilities(nw)
                val transportTypes = intArrayOf(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN)
                actNw?.let { capabilities ->
                    repeat(transportTypes.size) { index ->
                        if (capabilities.hasTransport(transportTypes[index])) {
                            // repeat is inline, so this return exits isNetworkConnected itself,
                            // not just the loop body.
                            return true
                        }
                    }
                }
                false
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Builds the context map attached to entries. Keys go through LogConst.contextKey, and
         * session and configuration values are passed as they are, possibly null, except zone.
         */
        override fun makeDefaultContext(): HashMap<String, Any?> {
            val config = ConfigurationImpl.getInstance()
            val session = SessionImpl.getInstance()

            var zone = config.zone
            // Maps zone names: "real" becomes "prod" and "dev" becomes "cp-dev". Other values pass
            // through unchanged, and null becomes empty.
            zone = when(zone) {
                "real" -> "prod"
                "dev" -> "cp-dev"
                else -> zone ?: ""
            }

            return hashMapOf(
                LogConst.contextKey("playerId") to session.playerID,
                LogConst.contextKey("worldId") to session.world,
                LogConst.contextKey("region") to session.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to config.language,
                LogConst.contextKey("joinedCountryCode") to session.joinedCountryCode,
                LogConst.contextKey("countryCode") to session.countryCode,
                LogConst.contextKey("gameCode") to config.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext))
        }
    }
}
