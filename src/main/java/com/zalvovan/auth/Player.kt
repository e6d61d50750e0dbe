/*
 * Immutable player record that toJSONObject turns into a JSON object with capitalized keys.
 */
package com.zalvovan.auth

import org.json.JSONException
import org.json.JSONObject

data class Player(
    val playerID: String?,
    val gameToken: String?,
    val region: String?,
    val joinedCountryCode: String?,
    val connectedChannelsByAuthServer: Map<String, String>?
) {

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        // Android's JSONObject.put removes the key when the value is null, so unset fields are
        // left out rather than written as null.
        json.put("PlayerID", playerID)
        json.put("GameToken", gameToken)
        json.put("Region", region)
        json.put("JoinedCountryCode", joinedCountryCode)
        connectedChannelsByAuthServer?.let {
            json.put("ConnectedChannelsByAuthServer", JSONObject(it as Map<*, *>))
        }
        return json
    }
}
