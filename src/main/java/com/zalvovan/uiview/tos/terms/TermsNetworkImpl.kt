/*
 * Builds the terms and agreement HTTP calls and hands them to NetworkHelper. Each request first
 * looks up a base URL from the session by a config key; if that URL is missing, the listener is
 * called at once with an empty-URL failure and nothing is sent. Agreement calls go to
 * agreement/multiple under the agreement URL and carry the player ID and game code. Terms calls go
 * to game/<gameCode>/terms under the terms URL, with country and uppercased locale as query
 * parameters. Response bytes become results through the converter passed with each request.
 */
package com.zalvovan.uiview.tos.terms

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.uiview.TermsListener

import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal open class TermsNetworkImpl: ITermsNetwork {

    // Returns the URL, or reports an empty-URL failure to the listener and returns null.
    private fun <T> getUrlOrEmptyUrlCallback(urlKey: String, listener: (Result, T) -> Unit, converter: (ByteArray) -> T): String? {
        val url = SessionImpl.getInstance().getUrl(urlKey)

        return if (url.isNullOrEmpty()) {
            val message = "$urlKey is null or empty"

            Log.e(TAG, message)
            // Null and empty URLs are treated alike. The listener still receives a value of type
            // T, made by running the converter on an empty byte array, and is called before any
            // request would start.
            listener(Result(65538, TermsListener.RESULT_FAILED_EMPTY_URL.first, message), converter("".toByteArray(Charset.defaultCharset())))

            null
        } else {
            url
        }
    }

    override fun postAgreementList(agreementMap: Map<String, Boolean>, listener: (Result, JSONObject) -> Unit) {
        // The elvis return ends the call here when the failure has already been reported.
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_AGREEMENT_URL, listener, NetworkHelper.CONVERTER_JSON_OBJECT) ?: return
        val url = with(Uri.parse(baseUrl)){
            buildUpon()
                .appendPath("agreement")
                .appendPath("multiple")
                .build()
        }.toString()

        val jsonArray = JSONArray()
        // Each entry becomes {"type": code, "agreementFlag": "Y" or "N"}; for example, {"TOS":
        // true} gives {"type":"TOS","agreementFlag":"Y"}. An empty map sends an empty array.
        for ((type, isAgreed) in agreementMap) {
            val jsonObject = JSONObject()
            jsonObject.put("type", type)
            jsonObject.put("agreementFlag", if (isAgreed) "Y" else "N")
            jsonArray.put(jsonObject)
        }

        val data = JSONObject().apply {
            put("playerId", SessionImpl.getInstance().playerID ?: "")
            put("gameCode", Configuration.getGameCode())
            putOpt("agreementList", jsonArray)
        }
        // The listener gets the raw response JSON object, not a parsed TermsResult.
        NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT).execute(data, listener)
    }

    override fun requestAgreementList(listener: (Result, TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit) {
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_AGREEMENT_URL, listener, TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP) ?: return
        val uriBuilder = with(Uri.parse(baseUrl)){
            buildUpon()
                .appendPath("agreement")
                .appendPath("multiple")
        }
        val urlBuilder = with(SessionImpl.getInstance()) {
            uriBuilder
                .appendQueryParameter("playerId", playerID ?: "")
        }
        val url = with(urlBuilder) {
            appendQueryParameter("gameCode", Configuration.getGameCode())
                .build()
        }.toString()

        // Same path as the POST, but the player ID and game code travel as query parameters, and
        // the reply is read through the agreement-map converter.
        NetworkHelper(url, "GET", TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP).execute(listener)
    }

    override fun requestMultipleTerms(listener: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_TERMS_URL, listener, TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST) ?: return
        val uriBuilder = with(Uri.parse(baseUrl)){
            // appendPath encodes each segment, so a game code containing "/" stays a single
            // segment.
            buildUpon()
                .appendPath("game")
                .appendPath(Configuration.getGameCode())
                .appendPath("terms")
        }
        val urlBuilder = uriBuilder
            .appendQueryParameter("country", countryCode)
        val url = with(urlBuilder) {
            appendQueryParameter("locale", locale)
                .build()
        }.toString()

        // Requests <termsUrl>/game/<gameCode>/terms?country=...&locale=...
        NetworkHelper(url, "GET", TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST).execute(listener)
    }

    override fun requestSingleTerms(termsCode: String, listener: (Result, TermsNetwork.TermsResult<TermsData>) -> Unit) {
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_TERMS_URL, listener, TermsNetwork.Converters.CONVERTER_TERMS_DATA) ?: return
        val uriBuilder = with(Uri.parse(baseUrl)){
            buildUpon()
                .appendPath("game")
                .appendPath(Configuration.getGameCode())
                .appendPath("terms")
                .appendPath(termsCode)
        }
        val urlBuilder = uriBuilder
            .appendQueryParameter("country", countryCode)
        val url = with(urlBuilder) {
            appendQueryParameter("locale", locale)
                .build()
        }.toString()

        NetworkHelper(url, "GET", TermsNetwork.Converters.CONVERTER_TERMS_DATA).execute(listener)
    }

    private val countryCode: String
        get() {
            // Same fallback order as TermsDataManager's country code: joined code, then plain
            // code, then "".
            return with(SessionImpl.getInstance()) {
                joinedCountryCode ?: countryCode
            } ?: ""
        }

    private val locale: String
        get() {
            var locale = Configuration.getLanguage().value
            if (locale.isNullOrEmpty()) {
                // With no configured language, the device default is used; for example, "en_US"
                // becomes "EN_US".
                locale = Locale.getDefault().toString()
            }

            // Uppercasing with Locale.ENGLISH keeps the result independent of the device's own
            // case rules.
            return locale.uppercase(Locale.ENGLISH)
        }

    companion object {
        private val TAG = TermsNetworkImpl::class.java.name

        /**
         * Keys passed to SessionImpl.getUrl, not URLs themselves.
         */
        private const val GMC2_AGREEMENT_URL = "agreementUrl"
        private const val GMC2_TERMS_URL = "termsUrl"
    }

}
