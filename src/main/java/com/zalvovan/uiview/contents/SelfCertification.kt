/*
 * Shows a self-certification page in a web view with a fixed title-bar layout. The page is loaded
 * by POST, and each navigation is watched for a success or error path. onLoadUrl builds the
 * endpoint from the session's "selfCertificationUrl" and posts the game code, token and player ID.
 * The page client sets isSucceed and requests close on the success path, or requests close with a
 * failed result on the error path. onClosed reads isSucceed to decide whether to keep the result.
 * Platform logs use detail IDs 30, 31 and 32 for opened, failed and succeeded.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class SelfCertification : Contents() {

    companion object {
        private val TAG = SelfCertification::class.java.name

        private const val URL_PATH_SUCCESS = "/catchMobileSelfAuthComplete"
        private const val URL_PATH_FAILED = "/catchMobileSelfAuthError"

        private const val DETAIL_ID_OPENED = 30
        private const val DETAIL_ID_FAILED = 31
        private const val DETAIL_ID_SUCCEED = 32
    }

    /**
     * Only the success branch of the page client sets this, and onClosed reads it to choose
     * between the result it was given and a canceled one.
     */
    private var isSucceed = false

    override val global: Global
        get() = SelfCertificationGlobal
    override val defaultConfig = WebViewConfig().byGMC2StrokeColor()
    override val forcedConfig = WebViewConfig()
            .useTitleBar(true)
            .useDim(false)
            .useFloatingBackButton(false)
            .useControllerBar(false)
            .useProgressBar(true)
            .useNotShowToday(false)
            .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                when {
                    // Each match is a case-insensitive prefix test on the whole URL string. A null
                    // URL matches neither branch.
                    url?.startsWith(URL_PATH_SUCCESS, true) == true -> {
                        Log.d(TAG, "Succeed self certification")

                        isSucceed = true

                        sendLog(DETAIL_ID_SUCCEED)
                        WebViewBroadcast.requestClose()
                    }
                    url?.startsWith(URL_PATH_FAILED, true) == true -> {
                        Log.d(TAG, "Failed self certification")

                        WebViewBroadcast.requestClose(
                                resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED))
                    }
                }

                // Both branches still fall through, so the superclass decides the navigation's
                // return value.
                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onLoadUrl(context: Context): URLResult {
        val selfCertificationUrl = SessionImpl.getInstance().getUrl("selfCertificationUrl")
        // When the session has no URL, loading ends at once with a result created from code 2, and
        // no page request is built.
        if (selfCertificationUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        // The two segments are appended after the base path, which gives the base followed by
        // /s3/mobileSelfAuth.
        val url = Uri.parse(selfCertificationUrl).buildUpon()
                .appendPath("s3")
                .appendPath("mobileSelfAuth")
                .build()
                .toString()
        // The body is form-encoded. A null token or player ID is sent as an empty value. The
        // encoded query, such as gameCode=G&gameToken=T&playerId=P, is turned into UTF-8 bytes.
        val postData = Uri.Builder()
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .appendQueryParameter("gameToken", SessionImpl.getInstance().getGameToken() ?: "")
                .appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID() ?: "")
                .build()
                .encodedQuery
                ?.toByteArray()

        return URLResult(url, postData)
    }

    override fun onOpened(activity: Activity) {
        sendLog(DETAIL_ID_OPENED)
    }

    override fun onClosed(activity: Activity, webViewResult: WebViewResult?): WebViewResult? {
        var result = webViewResult
        // A null result passes through unchanged. Any non-null result without success, including
        // the failed result requested on the error path, is logged and replaced by the canceled
        // code.
        if (!isSucceed && result != null) {
            sendLog(DETAIL_ID_FAILED)
            result = resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED)
        }
        return result
    }

    /**
     * Each event goes out under platform log ID 1, tagged with the game code and this content's
     * tracking ID.
     */
    private fun sendLog(detailId: Int) {
        val params = hashMapOf<String, Any>(
                "GameCode" to Configuration.getGameCode(),
                "TrackingId" to trackingId
        )
        LogImpl.getInstance().sendPlatformLog(1, detailId, params)
    }

}
