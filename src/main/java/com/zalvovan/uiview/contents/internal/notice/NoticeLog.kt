/*
 * Sends platform log events for the notice screen. Each function builds a map holding the game
 * code from Configuration plus one event-specific value, then sends it through LogImpl under the
 * shared LOG_ID with its own event number.
 */
package com.zalvovan.uiview.contents.internal.notice

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

object NoticeLog {

    private const val LOG_ID = 102
    //공지
    internal fun sendClosedLog(startTime: Long) {
        val contexts = hashMapOf<String, Any>(
            Pair("GameCode", Configuration.getGameCode()),
            Pair("RemainTime", System.currentTimeMillis() - startTime)
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 13, contexts)
    }

    internal fun sendDeepLinkLog() {
        val contexts = hashMapOf<String, Any>(
            Pair("GameCode", Configuration.getGameCode()),
            Pair("NoticeKey", 0)
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 14, contexts)
    }

    internal fun sendRunGameLog(runGameCode: String) {
        val contexts = hashMapOf<String, Any>(
            Pair("GameCode", Configuration.getGameCode()),
            Pair("RunGameCode", runGameCode)
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 27, contexts)
    }
}
