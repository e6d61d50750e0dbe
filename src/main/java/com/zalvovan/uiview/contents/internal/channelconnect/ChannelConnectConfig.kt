/*
 * Reads channel-connect settings from session values and builds the URL of the channel reward
 * page. Every property is a getter that reads the session again on each access, and the
 * "channelViewConf" JSON is parsed anew for each lookup. A missing session, a missing value or bad
 * JSON falls back to the caller's default: popups off and a maximum count of 3. channelConnectUrl
 * combines the domain, game, player and locale with an optional character ID and the connected
 * channels from ChannelConnectChannelManager.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.cache.LogExtensionCache
import com.zalvovan.core.SessionImpl

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

internal object ChannelConnectConfig {

    fun isDefaultLocationEnabled(): Boolean {
        return getChannelConnectConfig("defaultPopupEnable", false)
    }

    fun isGuestLocationEnabled(): Boolean {
        return getChannelConnectConfig("guestPopupEnable", false)
    }

    val maxDefaultLocationCount: Int get() {
        return getChannelConnectConfig("maxDefaultPopupCount", 3)
    }

    private fun getChannelConnectConfig(key: String, defaultValue: Boolean): Boolean {
        // optBoolean and optInt also return the default when the key is absent or its value cannot
        // be converted.
        return channelConnectConfig?.optBoolean(key, defaultValue) ?: defaultValue
    }

    private fun getChannelConnectConfig(key: String, defaultValue: Int): Int {
        return channelConnectConfig?.optInt(key, defaultValue) ?: defaultValue
    }

    private val channelConnectConfig: JSONObject? get() {
        return SessionImpl.getInstance()
                ?.getUrl("channelViewConf")
                ?.let {
                    try {
                        JSONObject(it)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }
                }
    }

    val channelConnectDomain: String get() {
        return SessionImpl.getInstance()
                ?.getUrl("channel_connect_url")
                ?: ""
    }

    val channelConnectUrl: String get() {
        // When there is no domain, an empty URL is returned instead of a bare path.
        if (channelConnectDomain.isEmpty()) {
            return ""
        }
        return StringBuilder().apply {
            append(channelConnectDomain)
            append("/channelreward")
            append("?gameCode=").append(Configuration.getGameCode())
            append("&playerId=").append(SessionImpl.getInstance().playerID)
            // The default Locale is written in its toString form, such as en_US.
            append("&localeCode=").append(Locale.getDefault())
            append("&os=AOS")
            val characterId = this@ChannelConnectConfig.characterId
            // A null or empty character ID leaves the parameter out. For example, domain D, no
            // character and channels a,b give
            // D/channelreward?gameCode=G&playerId=P&localeCode=en_US&os=AOS&channels=a,b.
            if (characterId != null && characterId.isNotEmpty()) {
                append("&characterId=").append(characterId)
            }

            val connectedChannels = ChannelConnectChannelManager.getConnectedChannels()
            if (connectedChannels.isNotEmpty()) {
                append("&channels=").append(connectedChannels)
            }
        }.let {
            it.toString()
        }
    }

    val characterId: String?
        get() = LogExtensionCache.getInstance().get("I_NMCharacterID")
}
