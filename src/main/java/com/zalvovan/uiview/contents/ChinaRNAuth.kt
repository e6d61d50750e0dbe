/*
 * Decides whether the signed-in player still needs Chinese real-name authentication, and shows
 * that authentication page in a web view. The static checkAuthentication reads the shared
 * SessionImpl and Configuration, stops at the first failed precondition, then POSTs to the judge
 * endpoint and reports one WebViewResult to the listener. A ChinaRNAuth built from a response that
 * carries instructions loads the URL of its first instruction. The web view chrome is pinned by
 * forcedConfig, while defaultConfig takes its stroke colour and back-button setting from gmc2.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import org.json.JSONException
import org.json.JSONObject

class ChinaRNAuth(private val authData: JSONObject?) : Contents() {

    /**
     * Gets one call per outcome of checkAuthentication; data is non-null only when the server
     * returned pending instructions.
     */
    interface OnCheckAuthenticationListener {
        fun onCheckedAuthentication(result: WebViewResult, data: JSONObject?)
    }

    /**
     * The gmc2 boolean, when present, is applied to useFloatingBackButton through this callback.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor().byGMC2Boolean("commonWebViewFloatingBackButton") { config, useFloatingBackButton ->
        Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
        config.useFloatingBackButton(useFloatingBackButton)
    }

    /**
     * Fixed chrome for this page: title bar and progress bar on, with dim, floating back button,
     * controller bar and "not show today" off.
     */
    override val forcedConfig: WebViewConfig = WebViewConfig().useTitleBar(true).
        useDim(false).
        useFloatingBackButton(false).
        useControllerBar(false).
        useProgressBar(true).
        useNotShowToday(false).
        useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override val global: Global
        get() = ChinaRNAuthGlobal.INSTANCE

    /**
     * The sign-in check runs first, so a signed-out user gets its result even when authData is
     * valid.
     */
    override fun onLoadUrl(context: Context): URLResult {
        checkSignIn()?.let { result -> return result }

        if (authData != null) {
            // Only the first instruction is used; for example,
            // {"instructions":[{"url":"X"},{"url":"Y"}]} loads X.
            authData.optJSONArray("instructions")?.optJSONObject(0)?.let { instruction ->
                val url = instruction.optString("url")
                // optString returns an empty string when "url" is missing, so a missing key also
                // ends here.
                if (url.isNullOrEmpty()) {
                    return URLResult(WebViewResult.Builder.RESULT_EMPTY_URL.contents(this))
                }

                return URLResult(url, null)
            }
            // Reached when authData has no "instructions" array or its first element is not an
            // object.
            return URLResult(WebViewResult.Builder.RESULT_CHINA_RN_AUTH_EMPTY_INSTRUCTION.contents(this))
        }

        return URLResult(WebViewResult.Builder.RESULT_CHINA_RN_AUTH_EMPTY_AUTH_DATA.contents(this))
    }

    companion object {
        private val TAG = ChinaRNAuth::class.java.name

        @JvmStatic
        @Throws(JSONException::class)
        fun checkAuthentication(onCheckAuthenticationListener: OnCheckAuthenticationListener) {
            val session = SessionImpl.getInstance()
            val gameToken = session?.gameToken
            // Checks run in this order, and the first failure is reported with null data.
            if (gameToken.isNullOrEmpty()) {
                return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult.Builder.RESULT_NOT_SIGN_IN.contents(ChinaRNAuthGlobal.contentsNum, false), null)
            }

            val playerID = session.playerID
            if (playerID.isNullOrEmpty()) {
                return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult.Builder.RESULT_EMPTY_PID.contents(ChinaRNAuthGlobal.contentsNum, false), null)
            }

            val gameCode = Configuration.getGameCode()
            if (gameCode.isNullOrEmpty()) {
                return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult.Builder.RESULT_EMPTY_GAME_CODE.contents(ChinaRNAuthGlobal.contentsNum, false), null)
            }

            // Case-insensitive, so "TRUE" enables the check; a null or any other value reports
            // code 3.
            val enabled = session.getUrl("aos_rnauth").equals("true", true)
            if (!enabled) {
                return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult(3, "RNAuth is disabled", null), null)
            }

            // Both the joined and the current country must be CN; if either differs, code 2 is
            // reported.
            if (!session.joinedCountryCode.equals("CN", true) || !session.countryCode.equals("CN", true)) {
                return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult(2, "countryCode not CN", null), null)
            }

            val address = session.getUrl("china_rnauth_url")
            if (address.isNullOrEmpty()) {
                return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult.Builder.RESULT_EMPTY_URL.contents(ChinaRNAuthGlobal.contentsNum, false), null)
            }

            val route = "/judge/login/$playerID"

            // Plain concatenation, so an address ending in "/" gives a doubled slash before
            // "judge".
            val url = address + route
            val task = HttpAsyncTask(url, "POST")
            task.addHeader("Accept", "application/json")
            task.addHeader("DeviceOs", "android")
            task.addHeader("GameCode", gameCode)
            task.addHeader("UserIP", session.clientIP)
            val param = JSONObject()
            // The request body is {"userType":"user"}.
            param.put("userType", "user")

            task.execute(param, object : HttpAsyncTask.HttpAsyncTaskListener {
                override fun onReceive(result: Result, response: String?) {
                    val success = result.isSuccess
                    if (!success) {
                        val msg = "result not success | $route | ${result.message}"
                        return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult.Builder.RESULT_FAILED_RESPONSE.format(msg).data(result.code).contents(ChinaRNAuthGlobal.contentsNum, false), null)
                    }

                    // A null response becomes "", which fails to parse and so is reported as a
                    // JSON parsing failure.
                    val data = try {
                        JSONObject(response ?: "")
                    } catch (e: JSONException) {
                        null
                    }
                    // An empty object {} is treated like unparsable text.
                    if (data == null || data.length() == 0) {
                        return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult.Builder.RESULT_JSON_PARSING_FAILED.format(response).contents(ChinaRNAuthGlobal.contentsNum, false), null)
                    }

                    // Pending instructions mean the user still has to authenticate
                    val hasInstructions = (data.optJSONArray("instructions")?.length() ?: 0) > 0
                    if (hasInstructions) {
                        // The parsed response is sent both inside the result and as the data
                        // argument.
                        return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult.RESULT_OK.data(data), data)
                    }

                    // No pending instructions: code 1, carrying the HTTP result code.
                    return onCheckAuthenticationListener.onCheckedAuthentication(WebViewResult(1, "Already authenticated", null).data(result.code), null)
                }
            })
        }
    }
}
