/*
 * Intercepts navigation in a WebView, sorts each URL into a URLType and hands recognized ones to
 * WebViewDeepLinkUtil actions instead of loading them, while reporting page load state to a
 * BaseWebViewController. Both shouldOverrideUrlLoading overloads funnel into onPageLoading, which
 * classifies the URL through URLType.get and dispatches on the result. The isError flag is shared
 * state across callbacks. onPageStarted clears it, either onReceivedError overload sets it through
 * onReceiveError, and onPageFinished passes it to the controller, so an error belongs to the load
 * between a start and its finish.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil.matches

import java.util.Locale

/**
 * Subclasses can override onPageLoading to add URL handling and onReceiveError to react to
 * failures. The controller supplies contentsName, trackingId, callbackKitName and contents, which
 * are used while routing URLs and finishing pages.
 */
open class NMWebViewClient(protected val controller: BaseWebViewController) : WebViewClient() {
    /**
     * True once a load error has been reported since the last onPageStarted; only this class and
     * its subclasses may write it.
     */
    var isError: Boolean = false
        protected set

    /**
     * 웹뷰에서 처리하는 url 종류
     * 딥링크: {SCHEME}://nmwebview/{path} ex) /show, /run
     *
     * 기타
     * http://click/deeplink?url={deepLink}
     * commonwebshop://click
     * run://
     */

    enum class URLType {
        DEFAULT,

        SHOW,
        RUN,
        PURCHASE,
        REWARD,
        COPY,
        PASTE,

        APP_EVENT,
        OTHER_KIT,

        INTENT,
        MARKET,
        OLD_SHOW,
        OLD_RUN,
        OLD_REWARD,
        OLD_PASTE,
        OLD_WEB_SHOP,

        UNKNOWN_DEEPLINK;

        companion object {
            @JvmStatic
            operator fun get(url: String?, contentsName: String): URLType? {
                var type: URLType? = null
                if (url != null) {
                    val uri = Uri.parse(url)

                    if (uri.scheme == null) {
                        return type
                    }

                    when {
                        // Under the deep-link scheme, host nmwebview selects an action by path,
                        // host app.event.manager means APP_EVENT, and any other host is routed as
                        // OTHER_KIT.
                        matches(uri.scheme, WebViewDeepLinkUtil.SCHEME) -> type = if (matches(uri.host, "nmwebview")) {
                            if (uri.path == null || uri.path!!.isEmpty()) {
                                UNKNOWN_DEEPLINK
                            } else if (matches(uri.path, "show")) {
                                SHOW
                            } else if (matches(uri.path, "run")) {
                                RUN
                            } else if (matches(uri.path, "purchase")) {
                                PURCHASE
                            } else if (matches(uri.path, "reward")) {
                                REWARD
                            } else if (matches(uri.path, "copy")) {
                                COPY
                            } else if (matches(uri.path, "paste")) {
                                PASTE
                            } else {
                                UNKNOWN_DEEPLINK
                            }
                        } else if (matches(uri.host, "app.event.manager")) {
                            APP_EVENT
                        } else {
                            OTHER_KIT
                        }

                        matches(uri.scheme, "intent") -> type = INTENT
                        matches(uri.scheme, "market") -> type = MARKET
                        url.contains(contentsName)
                                && uri.host == HOST_CLICK
                                && uri.path == PATH_DEEPLINK -> type = OLD_SHOW
                        url.contains(SCHEME_COMMON_WEBSHOP)
                                && uri.host == HOST_CLICK -> type = OLD_WEB_SHOP
                        url.startsWith(RUN_URL) -> type = OLD_RUN
                        // Both sides are lowercased with Locale.ENGLISH, so this prefix test
                        // ignores case: a URL starting ReceiveRewardOK matches just as
                        // receiverewardok does.
                        url.lowercase(Locale.ENGLISH).startsWith(REWARD_URL.lowercase(Locale.ENGLISH)) -> type = OLD_REWARD
                        url.lowercase(Locale.ENGLISH).startsWith(ACTION_COUPON_INPUT.lowercase(Locale.ENGLISH)) -> type = OLD_PASTE
                        else -> type = DEFAULT
                    }
                }
                return type
            }
        }
    }

    companion object {
        private val TAG = WebViewClient::class.java.name

        const val HOST_CLICK = "click"
        private const val PATH_DEEPLINK = "/deeplink"

        private const val ACTION_COUPON_INPUT = "couponinput"
        private const val REWARD_URL = "receiverewardok"
        const val RUN_URL = "run://"
        const val SCHEME_COMMON_WEBSHOP = "commonwebshop"

        private const val ACTION_STRING = "action="
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError?) {
        // A missing error object is reported as code 0 with a null description.
        val errorCode = e?.errorCode ?: 0
        val description = e?.description?.toString()
        val failingUrl = request?.url?.toString()
        // A null request counts as main frame because the check is != false; subresource failures
        // are not recorded, so they do not mark the page as failed.
        if (request?.isForMainFrame != false) {
            onReceiveError(view = view, errorCode = errorCode, description = description, failingUrl = failingUrl)
        }
        super.onReceivedError(view, request, e)
    }

    /**
     * This overload carries no frame information, so every call is treated as a page error.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        onReceiveError(view = view, errorCode = errorCode, description = description, failingUrl = failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        Log.v(TAG, "shouldOverrideUrlLoading : $url")
        // Returning true stops the WebView from loading the URL; the super result is consulted
        // only when onPageLoading declined.
        return onPageLoading(view = view, url = url) || super.shouldOverrideUrlLoading(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : $url")
        return onPageLoading(view = view, url = url) || super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Returns false, letting the WebView load normally, when there is no view, the context is not
     * an Activity, or the URL or its scheme is missing or empty; otherwise it classifies the URL
     * and dispatches it.
     */
    protected open fun onPageLoading(view: WebView?, url: String?): Boolean {
        if (view == null) {
            Log.w(TAG, "view is null")
            return false
        }

        val context = view.context
        val activity = context as? Activity

        if (activity == null) {
            Log.w(TAG, "context is not Activity")
            return false
        }

        if (url == null || url.isEmpty()) {
            Log.w(TAG, "url is null or empty.")
            return false
        }

        val uri = Uri.parse(url)
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.")
            return false
        }
        Log.d(TAG, "scheme: ${uri.scheme}, host: ${uri.host}, path: ${uri.path}")

        val scheme = uri.scheme
        if (scheme == null || scheme.isEmpty()) {
            Log.d(TAG, "scheme is null of empty.")
            return false
        }

        // controller.contentsName feeds the OLD_SHOW test inside URLType.get.
        val urlType = URLType.get(url = url, contentsName = controller.contentsName)

        if (urlType != null) {
            when (urlType) {
                URLType.SHOW -> {
                    // 웹에서 새창 / 웹로딩 실패시 딥링크
                    WebViewDeepLinkUtil.startShowDeepLink(activity, uri)
                }

                URLType.RUN -> {
                    // 웹에서 게임실행
                    WebViewDeepLinkUtil.startRunDeepLink(activity, uri.getQueryParameter("gamecode"))
                }

                URLType.PURCHASE -> {
                    // 웹에서 상점으로 이동
                    WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId)
                }

                URLType.REWARD -> // 웹뷰에서 유저에게 아이템을 보상함
                    WebViewDeepLinkUtil.startRewardDeepLink(activity, uri, view)

                URLType.COPY -> // 클립보드 복사
                    WebViewDeepLinkUtil.startCopyDeepLink(activity, uri)

                URLType.PASTE -> // 클립보드 붙여넣기
                    WebViewDeepLinkUtil.startPasteDeepLink(activity, view, uri.getQueryParameter("callback"))

                URLType.APP_EVENT -> // app event 호출
                    WebViewDeepLinkUtil.startAppEventDeepLink(activity, uri, controller.trackingId)

                URLType.OTHER_KIT -> WebViewDeepLinkUtil.startOtherKitDeepLink(activity, uri, controller.contentsName, controller.callbackKitName, controller.trackingId)

                URLType.INTENT -> {
                    WebViewDeepLinkUtil.startIntentDeepLink(activity, uri, view)
                }

                URLType.MARKET -> {
                    WebViewDeepLinkUtil.startDeepLink(activity, uri)
                }

                URLType.OLD_SHOW -> {
                    Log.d(TAG, "click event")
                    WebViewDeepLinkUtil.startDeepLink(activity, uri.getQueryParameter("url"))
                }

                URLType.OLD_RUN -> {
                    Log.d(TAG, "RUN WINDOW")
                    val gameCode = url.substring(RUN_URL.length)

                    WebViewDeepLinkUtil.startRunDeepLink(activity, gameCode)
                }

                URLType.OLD_REWARD -> {
                    Log.d(TAG, "showViewListener.onRewarded")
                    // The reward broadcast goes out before any follow-up page is loaded, whether
                    // or not an action parameter exists.
                    WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)

                    val actionIdx = url.indexOf(ACTION_STRING)
                    if (actionIdx > -1) {
                        val quizUrl = url.substring(actionIdx + ACTION_STRING.length)
                        Log.d("shouldOverrideUrlLoading - substring", quizUrl)
                        view.loadUrl(quizUrl)
                    }
                }

                URLType.OLD_PASTE -> {
                    // The legacy paste path always reports back through the fixed callback name
                    // inputApply.
                    WebViewDeepLinkUtil.startPasteDeepLink(activity, view, "inputApply")
                }

                URLType.OLD_WEB_SHOP -> {
                    WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId)
                }

                // Unknown deep links are only logged, yet they still count as handled, so the
                // WebView never navigates to them.
                URLType.UNKNOWN_DEEPLINK -> {
                    val path = uri.path
                    if (path == null || path.isEmpty()) {
                        Log.w(TAG, "path is null or empty")
                    }
                }
                else -> {}
            }
        }
        // urlType cannot be null here because the scheme was checked above, so every type except
        // DEFAULT reports the URL as handled.
        return urlType != URLType.DEFAULT
    }

    override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {
        super.onPageStarted(view, url, bitmap)
        Log.v(TAG, "onPageStarted : $url")
        // The flag is cleared before the controller hears of the new load, so a failure from an
        // earlier page does not carry over.
        isError = false
        controller.onPageStarted(view, url, bitmap)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Log.v(TAG, "onPageFinished : $url")
        // Cookies are synced before the controller is told the page finished.
        CookieUtil.sync()
        // isError tells the controller whether any page-level error arrived since onPageStarted.
        controller.onPageFinished(view = view, url = url, isError = isError)
        (view as? NMWebView)?.setTitle(view?.title)
        super.onPageFinished(view, url)

        // The layer type is reapplied after each finished page: hardware when the contents allow
        // acceleration, software otherwise.
        val layerType =
            if (controller.contents.isHardwareAcceleration) View.LAYER_TYPE_HARDWARE
            else View.LAYER_TYPE_SOFTWARE
        view?.setLayerType(layerType, null)
    }

    /**
     * Sets isError, which onPageFinished passes to the controller; an override that skips this
     * call leaves the flag false for that load.
     */
    protected open fun onReceiveError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Log.w(TAG, "onReceivedError : $failingUrl : [$errorCode] $description")
        isError = true
    }

    /**
     * Checks a URL part by part. The scheme must always match, while host and path are checked
     * only when they are given, so passing targetScheme alone accepts any host and path.
     */
    protected fun isMatchedUrl(
        originUrl: String,
        targetScheme: String,
        host: String? = null,
        path: String? = null
    ): Boolean {
        val uri = Uri.parse(originUrl)

        return when {
            !matches(uri.scheme, targetScheme) -> false
            host != null && !matches(uri.host, host) -> false
            path != null && !matches(uri.path, path) -> false
            else -> true
        }
    }
}
