/*
 * Builds the default context map that is attached to push notification log entries. It holds
 * session identifiers, configuration values, a normalized zone and the device's Android ID. Both
 * the shared logger and the per-tag loggers get their context from this class.
 */
package com.zalvovan.pushnotification.impl

import com.zalvovan.Configuration
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

open class BasePushNotificationLogger constructor(tag: String? = null) :
    Logger(tag, LogContext("PushNotification", "4.9.0.3.1")) {

    override fun makeDefaultContext(): HashMap<String, Any?> {
        var zone = Configuration.getZone()
        // The comparison ignores case, so "Dev" and "DEV" both become "cp-dev" and "REAL" becomes
        // "prod"; any other zone passes through unchanged.
        if (zone.equals("dev", true)) { // dev || Dev
            zone = "cp-dev"
        } else if (zone.equals("real", true)) { // real || Real
            zone = "prod"
        }

        // Values are read from the session and configuration singletons each time this method
        // runs, not cached, so the map reflects their current state.
        return hashMapOf(
            LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
            LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
            LogConst.contextKey("region") to SessionImpl.getInstance().region,
            LogConst.contextKey("zone") to zone,
            LogConst.contextKey("language") to ConfigurationImpl.getInstance()
                .language,
            LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
            LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
            LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance()
                .gameCode,
            LogConst.contextKey("udid") to Utils.getAndroidID(
                ActivityManager.getInstance().applicationContext
            )
        )
    }
}
