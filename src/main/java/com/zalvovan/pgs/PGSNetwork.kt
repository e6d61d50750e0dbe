/*
 * Builds gateway URLs for the recall token endpoints and sends the requests through NetworkHelper,
 * which hands the result and JSON body to the caller's listener. Each request prefers a path
 * template from the session's URL table and falls back to a built-in constant. It then fills in
 * the placeholder and lets makeUrl join the path onto the configured gateway base.
 */
package com.zalvovan.pgs

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject


class PGSNetwork {

    companion object {
        private const val TAG = "PGSNetwork"

        /**
         * Braced placeholders in these templates are filled by plain string replacement before the
         * path is split into segments.
         */
        private const val PATH_GET_TOKEN = "/mobileauth/v2/players/google/recall/deviceKey/{deviceKey}"
        private const val PATH_SET_TOKEN = "/mobileauth/v2/players/google/recall/{playerId}"
    }

    fun getToken(recallSessionId: String, listener: (Result, JSONObject) -> Unit) {
        // URL
        var path = SessionImpl.getInstance().getUrl("pgsGetTokenPath")
        if (TextUtils.isEmpty(path)) {
            path = PATH_GET_TOKEN
        }
        path = path.replace("{deviceKey}", SessionImpl.getInstance().deviceKey)

        val url = makeUrl(path)
        Log.e(TAG, "getToken URL : $url")
        val httpMethod = "GET"

        val helper = NetworkHelper(url, httpMethod, NetworkHelper.CONVERTER_JSON_OBJECT)

        val headers = hashMapOf<String, String>(
            Pair("Content-Type", "application/json"),
            Pair("Accept", "application/json"),
            Pair("GameCode", ConfigurationImpl.getInstance().gameCode),
            Pair("RecallSessionId", recallSessionId)
        )
        helper.addHeaders(headers)

        // getToken limits the request to ten seconds; setToken sets no timeout and keeps
        // NetworkHelper's own setting.
        helper.setTimeoutSecond(10)
        helper.execute(listener)
    }

    fun setToken(recallSessionId: String, playerId: String, pgsPlayerId: String, listener: (Result, JSONObject) -> Unit) {
        // URL
        var path = SessionImpl.getInstance().getUrl("pgsSetTokenPath")
        if (TextUtils.isEmpty(path)) {
            path = PATH_SET_TOKEN
        }
        path = path.replace("{playerId}", playerId)

        val url = makeUrl(path)
        Log.e(TAG, "setToken URL : $url")
        val httpMethod = "POST"

        val helper = NetworkHelper(url, httpMethod, NetworkHelper.CONVERTER_JSON_OBJECT)

        val headers = hashMapOf<String, String>(
            Pair("Content-Type", "application/json"),
            Pair("Accept", "application/json"),
            Pair("GameCode", ConfigurationImpl.getInstance().gameCode),
            Pair("RecallSessionId", recallSessionId)
        )
        // The googleUserId header is added only for a non-empty Google player ID, so an empty
        // string leaves it out instead of sending a blank value.
        if (!TextUtils.isEmpty(pgsPlayerId)) {
            headers["googleUserId"] = pgsPlayerId
        }
        helper.addHeaders(headers)

        helper.execute(listener)
    }

    private fun makeUrl(path: String): String {
        // A null override and an empty one both fall back to PlatformDetails.gateWayUrl.
        var baseUrl = SessionImpl.getInstance().getUrl("gatewayUrl_pgs") ?: ""
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = PlatformDetails.gateWayUrl
        }

        val uriBuilder = Uri.parse(baseUrl).buildUpon()
        // Each slash-separated piece is appended on its own, and Uri.Builder encodes every
        // segment, so the template's slashes stay as path separators.
        path.split("/").forEach {
            uriBuilder.appendPath(it)
        }

        return uriBuilder.build().toString()
    }
}
