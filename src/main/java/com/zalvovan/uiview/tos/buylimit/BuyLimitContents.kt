/*
 * Supplies the buy-limit web page and reacts to the links that page navigates to. The page URL
 * comes from the constructor through onLoadUrl, and the WebView client built in getWebViewClient
 * inspects each loading URL. Buylimit links pass a numeric level and expiry to the Listener and
 * close the view with success. Sendlog links forward a log record to TosLog, and app-event URLs
 * start a deep link and then close the view. Parsing failures go to the Listener instead of
 * escaping, and in those cases the view stays open.
 */
package com.zalvovan.uiview.tos.buylimit

import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils

import org.json.JSONException
import org.json.JSONObject

internal class BuyLimitContents(
    private val buyLimitUrl: String,
    private val listener: Listener
) : Contents() {

    interface Listener {
        fun onReceived(level: Int, expire: Long)
        fun onReportHandledException(e: Exception)
        fun onReportPlatformLog(message: String, messageCode: Int)
    }

    override fun getGlobal(): Contents.Global = BuyLimitGlobal

    /**
     * Dim is on by default. The GMC2 keys can supply a stroke color, plus booleans that replace
     * the dim and title bar settings through these callbacks.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .byGMC2StrokeColor("buy_limit_stroke_color")
        .byGMC2Boolean("buy_limit_use_dim") { config, value ->
            Log.i(
                TAG,
                "Since a useDim was set from gmc2, this value is ignored"
            )
            config.useDim(value)
        }
        .byGMC2Boolean("buy_limit_use_gnb") { config, value ->
            Log.i(
                TAG,
                "Since a useTitleBar was set from gmc2, this value is ignored"
            )
            config.useTitleBar(value)
        }
        .addUserAgent("TermsOfService/4.9.0.2.1")

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Returning true consumes the navigation so the WebView doesn't load the link, and a
             * null url is handled as an empty string.
             */
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                val target = url ?: ""
                if (isMatchedUrl(
                        target,
                        WebViewDeepLinkUtil.SCHEME,
                        "nmwebview"
                    )
                ) {
                    if (WebViewDeepLinkUtil.matches(uri.path, "buylimit")) {
                        callbackBuyLimit(uri)
                        return true
                    }

                    if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                        sendLog(uri)
                        return true
                    }
                }

                // URLs not handled as nmwebview links are classified against this contents' name,
                // "buylimit".
                val type = URLType.get(url, BuyLimitGlobal.getContentsName())
                if (type == URLType.APP_EVENT) {
                    WebViewDeepLinkUtil.startDeepLink(controller.activity, uri)
                    closeThisWebView(RESULT_SUCCESS)
                    return true
                }

                return super.onPageLoading(view, url)
            }

            private fun callbackBuyLimit(uri: Uri) {
                val level = uri.getQueryParameter("level") ?: ""
                val expire = uri.getQueryParameter("expire") ?: ""
                // An empty level is only logged and reported, without closing the view. A present
                // level with a missing or non-numeric expire fails in toLong below and is reported
                // as a handled exception. For example, level=2&expire=1700000000 calls
                // onReceived(2, 1700000000).
                if (level.isEmpty()) {
                    Log.d(TAG, "/buylimit level is null or empty")
                    listener.onReportPlatformLog(
                        "[BUYLIMIT] DeepLink /buylimit level null or empty",
                        -5104005
                    )
                    return
                }

                try {
                    val level = level.toInt()
                    val expire = expire.toLong()
                    listener.onReceived(level, expire)

                    closeThisWebView(RESULT_SUCCESS)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    listener.onReportHandledException(e)
                }
            }

            /**
             * Reads the "logDes" parameter as JSON object text. A non-integer id or invalid JSON
             * is reported to the listener, and the link is consumed either way without closing the
             * view.
             */
            private fun sendLog(uri: Uri) {
                val logId = uri.getQueryParameter("logId") ?: ""
                val logDetailId = uri.getQueryParameter("logDetailId") ?: ""
                val logDesc = uri.getQueryParameter("logDes") ?: ""

                try {
                    TosLog.send(
                        logId.toInt(),
                        logDetailId.toInt(),
                        Utils.toMap(JSONObject(logDesc))  // NOTE: logDesc 는 JSON 형태의 String
                    )
                } catch (e1: NumberFormatException) {
                    listener.onReportHandledException(e1)
                } catch (e2: JSONException) {
                    listener.onReportHandledException(e2)
                } catch (e3: NullPointerException) {
                    listener.onReportHandledException(e3)
                }
            }
        }
    }

    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(buyLimitUrl, null)
    }

    companion object {
        internal val TAG = BuyLimitContents::class.java.name

        private val RESULT_SUCCESS = WebViewResult(1, "")
    }
}
