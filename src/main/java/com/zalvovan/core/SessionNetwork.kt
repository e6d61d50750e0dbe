package com.zalvovan.core

import com.zalvovan.Result
import com.zalvovan.auth.ChannelNetwork.makeUrl
import com.zalvovan.network.NetworkHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Session requests to the auth gateway: sign-in and token refresh, OTP issue / verify / info.
 */
object SessionNetwork {
    private const val PATH_SIGN_IN = "/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken"
    private const val PATH_OTP_ISSUE = "/otp/issue"
    private const val PATH_OTP_VERIFY = "/otp/verify"
    private const val PATH_OTP_INFO = "/otp"

    fun signIn(host: String, playerID: String, deviceKey: String, gameCode: String, nmDeviceKey: String?, countryCode: String?, adId: String?, listener: (Result, JSONObject) -> Unit) {
        val networkHelper = NetworkHelper(makeUrl(host, makeSignInPath(playerID, deviceKey)), "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(headers(gameCode, null))

        val params = JSONObject()
        try {
            params.put("gameCode", gameCode)
            params.put("nmDeviceKey", nmDeviceKey ?: "")
            params.put("countryCode", countryCode ?: "")
            params.put("adId", adId ?: "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        networkHelper.execute(params, listener)
    }

    fun refresh(host: String, playerID: String, deviceKey: String, gameCode: String, gameToken: String, listener: (Result, JSONObject) -> Unit) {
        val networkHelper = NetworkHelper(makeUrl(host, makeSignInPath(playerID, deviceKey)), "PUT", NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(headers(gameCode, gameToken))
        networkHelper.execute(JSONObject(), listener)
    }

    fun otpIssue(host: String, info: OTPData.OTPIssueInfo, listener: (Result, JSONObject) -> Unit) {
        val params = HashMap<String, String>()
        params["playerId"] = info.playerId
        params["deviceKey"] = info.deviceKey
        params["gameCode"] = info.gameCode
        params["gameToken"] = info.gameToken
        params["otpLength"] = info.otpLength.toString()
        params["otpLifeCycle"] = info.otpLifeCycle.toString()
        params["includeHistories"] = true.toString()
        params["period"] = info.period.toString()
        params["nmDeviceKey"] = info.nmDeviceKey
        post(host, PATH_OTP_ISSUE, params, listener)
    }

    fun otpVerify(host: String, info: OTPData.OTPVerifyInfo, listener: (Result, JSONObject) -> Unit) {
        val params = HashMap<String, String>()
        params["playerId"] = info.playerId
        params["deviceKey"] = info.deviceKey
        params["gameCode"] = info.gameCode
        params["gameToken"] = info.gameToken
        params["otpCode"] = info.otpCode
        params["nmDeviceKey"] = info.nmDeviceKey
        post(host, PATH_OTP_VERIFY, params, listener)
    }

    fun requestOTPInfo(host: String, info: OTPData.OTPRequestInfo, listener: (Result, JSONObject) -> Unit) {
        val params = HashMap<String, String>()
        params["playerId"] = info.playerId
        params["deviceKey"] = info.deviceKey
        params["gameCode"] = info.gameCode
        params["gameToken"] = info.gameToken
        params["otpCode"] = info.otpCode
        params["period"] = info.period.toString()
        params["nmDeviceKey"] = info.nmDeviceKey
        post(host, PATH_OTP_INFO, params, listener)
    }

    fun makeSignInPath(playerID: String, deviceKey: String): String =
        PATH_SIGN_IN.replace("{playerID}", playerID).replace("{deviceKey}", deviceKey)

    private fun post(host: String, path: String, params: Map<String, String>, listener: (Result, JSONObject) -> Unit) {
        val networkHelper = NetworkHelper(makeUrl(host, path), "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(mapOf("Accept" to "application/json"))
        networkHelper.execute(params, listener)
    }

    private fun headers(gameCode: String, gameToken: String?) = HashMap<String, String>().also {
        it["Accept"] = "application/json"
        it["Content-Type"] = "application/json"
        it["GameCode"] = gameCode
        gameToken?.let { token -> it["AccessToken"] = token }
    }
}
