/*
 * Intercepts custom-scheme URLs that the email-authentication web page loads and turns them into
 * native actions instead of navigation. onPageLoading matches each URL against three deep-link
 * paths. One toggles the progress indicator through the view manager, one reads the sign-in result
 * and closes the controller on success, and one forwards analytics events to EmailAuthLog. The
 * trackingId given at construction goes with every log call, missing query parameters become empty
 * strings, and number parsing failures are caught and printed rather than propagated.
 */
package com.zalvovan.emailauth.uiview

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.emailauth.EmailAuthLog
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class EmailAuthWebViewClient(controller: BaseWebViewController, private val trackingId: String) : NMWebViewClient(controller) {

    /**
     * Handles the authenticate callback. A resultCode of 0 closes the controller with a
     * WebViewResult of code 1, "success" and the account and token fields, while any other code
     * only logs the failed sign-in.
     */
    private fun authenticate(uri: Uri, trackingId: String) {
        try {
            val resultCodeParam = uri.getQueryParameter("resultCode")
            // A missing resultCode becomes -1, so it falls to the failure branch. A non-numeric
            // one throws, and the rest of the method is skipped.
            val resultCode =  if (resultCodeParam?.let { Integer.parseInt(resultCodeParam) } == null) -1 else Integer.parseInt(resultCodeParam)
            val resultMessage = uri.getQueryParameter("resultMessage")
            val loginTypeParam = uri.getQueryParameter("loginType")
            // Absent parameters become empty strings so the result map never holds nulls. The same
            // pattern repeats for every field below.
            val loginType = if (loginTypeParam?.let { loginTypeParam } == null) "" else loginTypeParam
            if (resultCode == 0) {
                val emailAddressParam = uri.getQueryParameter("emailAddress")
                val emailAddress = if (emailAddressParam?.let { emailAddressParam } == null) "" else emailAddressParam
                val userKeyParam = uri.getQueryParameter("userKey")
                val userKey = if (userKeyParam?.let { userKeyParam } == null) "" else userKeyParam
                val accessTokenParam = uri.getQueryParameter("accessToken")
                val accessToken = if (accessTokenParam?.let { accessTokenParam } == null) "" else accessTokenParam
                val refreshTokenParam = uri.getQueryParameter("refreshToken")
                val refreshToken = if (refreshTokenParam?.let { refreshTokenParam } == null) "" else refreshTokenParam
                val expiresInParam = uri.getQueryParameter("expiresIn")
                val expiredIn = if (expiresInParam?.let { expiresInParam } == null) "" else expiresInParam

                val resultData = hashMapOf<String, String>(
                    "loginType" to loginType,
                    "emailAddress" to emailAddress,
                    "userKey" to userKey,
                    "accessToken" to accessToken,
                    "refreshToken" to refreshToken,
                    "expiresIn" to expiredIn)
                val result = WebViewResult(1, "success", resultData)
                controller.close(result)
            } else {
                // loginType must be numeric here. When it is missing it is the empty string,
                // parseInt throws, and the failure produces only the printed stack trace.
                EmailAuthLog.signIn(resultCode, Integer.parseInt(loginType), trackingId)
            }
        } catch (e: java.lang.NumberFormatException) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = EmailAuthWebViewClient::class.java.name
    }

    /**
     * Returns null when the controller is not a WebViewController or its viewManager is not an
     * EmailAuthViewManager, and the callers' safe calls then do nothing.
     */
    private fun getViewManager(): EmailAuthViewManager? {
        return (controller as? WebViewController)?.viewManager as? EmailAuthViewManager
    }

    /**
     * Forwards a sendlog callback to EmailAuthLog. Only logId 1 is accepted, and logDetailId
     * selects the event: 54 is send email, 57 is set recovery email and 56 is change password.
     */
    private fun sendLog(uri: Uri, trackingId: String) {
        val logIdParam = uri.getQueryParameter("logId")
        val logId = if (logIdParam?.let { logIdParam } == null) "" else logIdParam
        val logDetailIdParam =  uri.getQueryParameter("logDetailId")
        val logDetailId = if (logDetailIdParam?.let { logDetailIdParam } == null) "" else logDetailIdParam

        try {
            // A missing logId or logDetailId is empty at this point, so parseInt throws and no
            // event is logged.
            val logId = Integer.parseInt(logId)
            val logDetailId = Integer.parseInt(logDetailId)
            if (logId != 1) {
                Log.w(TAG, "invalid LogId.")
                return
            }

            val resultCodeParam = uri.getQueryParameter("resultCode")
            val resultCode = if (resultCodeParam?.let { resultCodeParam } == null) "" else resultCodeParam
            val resultMessage = uri.getQueryParameter("resultMessage")
            
            when (logDetailId) {
                54 -> {
                    val sendTypeParam = uri.getQueryParameter("sendType")
                    // sendType is parsed to check that it is numeric and kept as its decimal
                    // string, so "03" becomes "3". When it is absent it is empty, and the parse in
                    // the sendEmail call below throws.
                    val sendType = if (sendTypeParam?.let { Integer.parseInt(sendTypeParam) } == null) "" else Integer.parseInt(sendTypeParam!!).toString()
                    val authorizationCodeParam = uri.getQueryParameter("authorizationCode")
                    val authorizationCode = if (authorizationCodeParam?.let { authorizationCodeParam } == null) "" else authorizationCodeParam!!
                    EmailAuthLog.sendEmail(Integer.parseInt(sendType), authorizationCode, trackingId)
                }
                // resultCode is empty when it is missing, so these two branches throw on parse in
                // that case.
                57 ->
                    EmailAuthLog.setRecoveryEmail(Integer.parseInt(resultCode), trackingId)
                56 ->
                    EmailAuthLog.changePassword(Integer.parseInt(resultCode), trackingId)
                else ->
                    Log.w(TAG, "invalid LogDetailId.")
            }
        } catch (e: java.lang.NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true for the three handled callback URLs so the web view does not load them, and
     * passes anything else to the base client. A null url is treated as empty.
     */
    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url ?: "")

        if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview", "inprogress")) {
            getViewManager()?.setInProgressVisible(true)
            return true
        }

        if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview", "authenticate")) {
            // The progress indicator is hidden before the result is handled, so it clears even
            // when parsing fails.
            getViewManager()?.setInProgressVisible(false)
            authenticate(uri, trackingId)
            return true
        }

        if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview", "sendlog")) {
            sendLog(uri, trackingId)
            return true
        }

        return super.onPageLoading(view, url)
    }
}
