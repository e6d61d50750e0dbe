package com.zalvovan.log.impl

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl
import com.zalvovan.log.ZalvovanLog

/**
 * The app status log of a session start: "app open" the first time in the process,
 * "zone changed" when a session is created again (SetConfiguration may have changed the zone).
 */
object AppOpenLogManager {
    private const val DETAIL_APP_OPEN = 3
    private const val DETAIL_ZONE_CHANGED = 4

    @Volatile
    private var sentAppOpenLog = false

    fun isSentAppOpenLog(): Boolean = sentAppOpenLog

    fun sendAppOpenLog() {
        sentAppOpenLog = true
        send(DETAIL_APP_OPEN)
    }

    fun sendZoneChangedLog() = send(DETAIL_ZONE_CHANGED)

    private fun send(logDetailId: Int) {
        val clientData = HashMap<String, Any>()
        clientData["GameCode"] = Configuration.getGameCode()
        clientData["Zone"] = Configuration.getZone()
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.APP_STATUS, logDetailId, clientData)
    }
}
