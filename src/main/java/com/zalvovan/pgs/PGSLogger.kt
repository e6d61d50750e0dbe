/*
 * Wraps a shared Logger subclass behind static-style functions. Debug and info messages go
 * straight through. Warnings and errors are forwarded only when the device reports an active
 * network; otherwise they shrink to a debug line that carries just the error code. The private
 * BaseLogger provides the connectivity check and builds the default context map from the session
 * and configuration singletons, reading every value again each time it is built.
 */
package com.zalvovan.pgs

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

object PGSLogger {

    private const val KIT_NAME = "GooglePlus"
    private const val LOGGER_TAG = "GooglePlus"

    const val WARNING_UPDATE_PLAYER_ID = "PGS_UPDATE_PLAYER_ID_WARNING"

    const val ERROR_GET_RECALL_PLAYER_ID = "PGS_RECALL_PLAYER_ID_ERROR"
    const val ERROR_GET_CURRENT_PLAYER_ID = "PGS_ERROR_GET_CURRENT_PLAYER_ID_ERROR"
    const val ERROR_GET_RECALL_SESSION_ID = "PGS_GET_RECALL_SESSION_ID_ERROR"
    const val ERROR_REQUEST_SERVER_SIDE_ACCESS = "PGS_ERROR_REQUEST_SERVER_SIDE_ACCESS_ERROR"

    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }

    @JvmStatic
    fun w(message: String, errorCode: String, details: HashMap<String, Any?>? = null) {
        // Checked on every call, so a warning raised offline is not queued: the message text and
        // the details map are dropped and only errorCode reaches the debug log.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, details)
        } else {
            BaseLogger.d("[Network disconnection] ${errorCode}")
        }
    }

    @JvmStatic
    fun e(message: String, errorCode: String, details: HashMap<String, Any?>? = null) {
        // Same gate as w, so an offline error becomes a debug line such as "[Network
        // disconnection] PGS_RECALL_PLAYER_ID_ERROR".
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, details)
        } else {
            BaseLogger.d("[Network disconnection] ${errorCode}")
        }
    }

    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.9.0.1.1")) {

        /**
         * Returns true only when an application context is available, the active network has
         * capabilities and one of the listed transports is present. A missing context, null
         * capabilities or any exception all give false.
         */
        @SuppressLint("MissingPermission")
        fun isNetworkConnected(): Boolean {
            val applicationContext = ActivityManager.getInstance().applicationContext
            if (applicationContext != null) {
                try {
                    val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // A null result here, as when no network is active, skips the loop and ends in
                    // false.
                    val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                    // Any of these transports on the active network counts as connected
                    val transports = intArrayOf(
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                        NetworkCapabilities.TRANSPORT_WIFI,
                        NetworkCapabilities.TRANSPORT_BLUETOOTH,
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                        NetworkCapabilities.TRANSPORT_VPN
                    )
                    if (networkCapabilities != null) {
                        for (transport in transports) {
                            if (networkCapabilities.hasTransport(transport)) {
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // treated as disconnected
                }
            }
            return false
        }

        /**
         * Built again on every call from the session and configuration singletons. The zone is
         * remapped: "real" becomes "prod", "dev" becomes "cp-dev" and a null zone becomes an empty
         * string. Any other value, e.g. "qa", passes through unchanged.
         */
        override fun makeDefaultContext(): HashMap<String, Any?> {
            val config = ConfigurationImpl.getInstance()
            val session = SessionImpl.getInstance()

            return hashMapOf(
                LogConst.contextKey("playerId") to session.playerID,
                LogConst.contextKey("worldId")  to session.world,
                LogConst.contextKey("region")   to session.region,
                LogConst.contextKey("zone")     to when (val zone = config.zone) {
                    "real" -> "prod"
                    "dev"  -> "cp-dev"
                    null   -> ""
                    else   -> zone
                },
                LogConst.contextKey("language")            to config.language,
                LogConst.contextKey("joinedCountryCode")   to session.joinedCountryCode,
                LogConst.contextKey("countryCode")         to session.countryCode,
                LogConst.contextKey("gameCode")            to config.gameCode,
                LogConst.contextKey("udid")                to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }
    }
}
