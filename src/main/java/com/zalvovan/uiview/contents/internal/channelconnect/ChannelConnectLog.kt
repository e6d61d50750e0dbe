/*
 * Sends channel-connect platform logs under log ID 102. Detail 30 is sent when the view closes,
 * with the configured game code and the location. Detail 31 is sent when a channel connects, with
 * the caller's game code, channel type and channel user ID.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

internal object ChannelConnectLog {
    private const val LOG_ID = 102 // for channel connect log

    fun sendClosedLog(location: Int) {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 30, hashMapOf<String, Any>(
                "GameCode" to Configuration.getGameCode(),
                "Location" to location
        ))
    }

    fun sendChannelConnectedLog(gameCode: String, channelCode: String, channelID: String) {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 31, hashMapOf<String, Any>(
                "GameCode" to gameCode,
                "ActionChannelType" to channelCode,
                "ActionChannelUserId" to channelID
        ))
    }
}
