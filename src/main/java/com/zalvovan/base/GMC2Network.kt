/*
 * Fetches a constants document over HTTP and hands its parsed parts to a callback. The URL path
 * comes from the PlatformDetails value "coreGmc2Path" when one is set, otherwise from a default
 * template. The service code and version are filled into that path, which is then appended to the
 * host. Locale, the device's default time zone and the checksum are added as query parameters. The
 * GET request carries JSON Accept and GameCode headers, and the JSON reply is split into error
 * code, error message and result data for the listener.
 */
package com.zalvovan.base

import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.TimeZone

internal class GMC2Network {

    companion object {
        private const val TAG = "GMC2Network"
        private const val PATH_DEFAULT_GMC2 = "/gmc2/v4/constants/{serviceCode}/versions/{version}"

        fun getConstants(host: String, configuration: PlatformDetails.Configuration, checkSum: String?, listener: (Result, Int, String, JSONObject) -> Unit) {
            var gmc2Path = PlatformDetails.get("coreGmc2Path")
            if (gmc2Path.isNullOrEmpty()) {
                gmc2Path = PATH_DEFAULT_GMC2
            } else {
                Log.d(TAG, "\"coreGmc2Path\" received from GMC2 is set as GMC2 path : ${gmc2Path}")
            }
            // Placeholders are replaced as literal text, so a configured path that lacks them is
            // used unchanged.
            gmc2Path = gmc2Path
                .replace("{serviceCode}", configuration.serviceCode)
                .replace("{version}", configuration.version)

            val urlBuilder = Uri.parse(host).buildUpon()
            // Each piece goes in through appendPath, which encodes it as a single segment, so the
            // slashes in the template become path separators rather than escaped characters.
            for (segment in gmc2Path.split("/")) {
                urlBuilder.appendPath(segment)
            }
            urlBuilder.appendQueryParameter("localeCode", configuration.localeCode)
            val timezone = TimeZone.getDefault()
            urlBuilder.appendQueryParameter("timezone", timezone.id)
            urlBuilder.appendQueryParameter("checksum", checkSum)

            val url = urlBuilder.build().toString()

            Log.d(TAG, "getConstants: ${url}")

            val networkHelper = NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
            val headers = mapOf(
                "Accept" to "application/json",
                "GameCode" to configuration.gameCode
            )
            networkHelper.addHeaders(headers)
            // Missing fields fall back to optInt/optString defaults, and a missing resultData
            // becomes an empty JSONObject, so the listener never receives a null object.
            networkHelper.execute { result: Result, response: JSONObject ->
                val errorCode = response.optInt("errorCode")
                val errorMessage = response.optString("errorMessage")
                val resultData = response.optJSONObject("resultData") ?: JSONObject()
                listener.invoke(result, errorCode, errorMessage, resultData)
            }
        }
    }
}
