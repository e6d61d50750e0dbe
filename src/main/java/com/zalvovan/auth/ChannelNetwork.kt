/*
 * Builds REST calls for channel lookup, channel linking and profile fetch, each ending in a
 * NetworkHelper execute that hands the result to the caller's listener. Paths come from
 * PlatformDetails overrides when set, or else from the default templates; placeholders are filled
 * in, and makeUrl joins the path onto the host. The channel calls send the game token and game
 * code as headers, while the profile call sends them as request parameters. The object keeps no
 * state between calls.
 */
package com.zalvovan.auth

import android.net.Uri
import com.zalvovan.base.PlatformDetails
import com.zalvovan.network.NetworkHelper
import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

internal object ChannelNetwork {
    /**
     * Templates with brace placeholders that makeChannelGetPath and makeChannelSetPath fill in; a
     * configured override gets the same placeholder replacement.
     */
    private const val PATH_DEFAULT_CHANNEL_GET = "/mobileauth/v2/channels/{channelCode}/channelKeys/{channelUserKey}"
    private const val PATH_DEFAULT_CHANNEL_SET = "/mobileauth/v2/players/{playerID}/channels/{channelCode}"
    private const val PATH_DEFAULT_PROFILES = "/mobileauth-rest/profiles"

    fun getChannel(
        host: String,
        gameCode: String,
        playerID: String,
        gameToken: String,
        channelCode: Int,
        channelKey: String,
        listener: (Result, JSONObject) -> Unit
    ) {
        // For channelCode 3 and key "abc", the path becomes
        // /mobileauth/v2/channels/3/channelKeys/abc before it is joined to host.
        val url = makeUrl(host, makeChannelGetPath(channelCode, channelKey))
        val networkHelper = NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(HashMap<String, String>().also {
                it["Accept"] = "application/json";
                it["Content-Type"] = "application/json";
                it["AccessToken"] = gameToken;
                it["GameCode"] = gameCode
            })
        // The player ID goes as a request parameter rather than in the path.
        val params = HashMap<String, String>()
        params["playerId"] = playerID
        networkHelper.execute(params, listener)
    }

    fun setChannel(host: String, gameCode: String, playerID: String, deviceKey: String, gameToken: String, channelCode: Int, targetPlayerId: String, nmDeviceKey: String?, additionalParams: Map<String, String>, listener: (Result, JSONObject) -> Unit) {
        val url = makeUrl(host, makeChannelSetPath(playerID, channelCode))
        val networkHelper = NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(HashMap<String, String>().also {
                it["Accept"] = "application/json";
                it["Content-Type"] = "application/json";
                it["AccessToken"] = gameToken;
                it["GameCode"] = gameCode
            })

        // Entries from additionalParams are put last, so one named targetPlayerId or deviceKey
        // replaces the value set above.
        val params = JSONObject()
        try {
            params.put("targetPlayerId", targetPlayerId)
            params.put("deviceKey", deviceKey)
            if (nmDeviceKey != null) {
                params.put("nmDeviceKey", nmDeviceKey)
            }
            for ((key, value) in additionalParams) {
                params.put(key, value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        networkHelper.execute(params, listener)
    }

    fun profiles(
        host: String,
        playerID: String,
        channelCode: String?,
        gameCode: String,
        channelIDList: List<String>,
        gameToken: String,
        listener: (Result, JSONObject) -> Unit
    ) {
        // A null or empty coreProfilesGetPath setting falls back to the default path.
        val profilesGetPath = PlatformDetails.get("coreProfilesGetPath")
        val url = makeUrl(host, if (profilesGetPath.isNullOrEmpty()) {
            PATH_DEFAULT_PROFILES
        } else {
            profilesGetPath
        })
        val networkHelper = NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(HashMap<String, String>().also {
                it["Accept"] = "application/json"
            })

        // Joins the keys with commas: ["a", "b"] gives "a,b", and an empty list gives an empty
        // string.
        val channelKeys = StringBuffer()
        for (channelKey in channelIDList) {
            if (channelKeys.isNotEmpty()) {
                channelKeys.append(",")
            }
            channelKeys.append(channelKey)
        }

        val params = HashMap<String, String>()
        params["gameCode"] = gameCode
        params["playerId"] = playerID
        if (channelCode != null) {
            params["channelCode"] = channelCode
        }
        params["channelKeys"] = channelKeys.toString()
        params["gameToken"] = gameToken
        networkHelper.execute(params, listener)
    }

    /**
     * Splits path on "/" and appends each piece as a separately encoded segment, so a "/" inside a
     * substituted playerID or channel key becomes a segment break rather than being escaped.
     */
    fun makeUrl(host: String, path: String): String {
        val builder = Uri.parse(host).buildUpon()
        val elements = path.split("/")
        for (element in elements) {
            builder.appendPath(element)
        }
        return builder.build().toString()
    }

    fun makeChannelGetPath(channelCode: Int, channelKey: String): String {
        val format = PlatformDetails.get("coreAuthChannelGetPath")
        val path = if (format.isNullOrEmpty()) {
            PATH_DEFAULT_CHANNEL_GET
        } else {
            format
        }

        // replace swaps every occurrence, and if a configured format lacks a placeholder, that
        // value is not used.
        return path.replace("{channelCode}", channelCode.toString())
            .replace("{channelUserKey}", channelKey)
    }

    fun makeChannelSetPath(playerID: String, channelCode: Int): String {
        val format = PlatformDetails.get("coreAuthChannelSetPath")
        val path = if (format.isNullOrEmpty()) {
            PATH_DEFAULT_CHANNEL_SET
        } else {
            format
        }
        return path.replace("{playerID}", playerID)
            .replace("{channelCode}", channelCode.toString())
    }
}
