/*
 * Shows promotion web pages one after another inside a dialog, on top of WebViewController.
 * promotionIndex selects currentPromotion from promotionContents.promotionList. Every close path
 * logs through PromotionLog and then calls closePromotion. That call either moves to the next web
 * view through PromotionViewManager or closes the dialog. When contents start invisibly, the
 * dialog appears either when the current web view finishes loading or after a 2-second fallback
 * timer, whichever comes first. Page, progress and title callbacks reach the base class only for
 * the current web view.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

class PromotionController(
    activity: Activity, dialog: Dialog, private val promotionContents: Promotion,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : WebViewController(activity, dialog, promotionContents, listener, config) {

    /**
     * Non-null only while the delayed show is pending, and used as the flag that the dialog has
     * not been shown yet.
     */
    private var delayedShowHandler: Handler? = null

    var promotionIndex: Int = 0

    internal var purchaseCallback: String? = null

    /**
     * Null when the list is null or the index is past its end; for example, a list of size 2 with
     * index 2 gives null.
     */
    val currentPromotion: PromotionData?
        get() = if (promotionIndex < (promotionList?.size ?: 0)) {
            promotionList?.get(promotionIndex)
        } else {
            null
        }

    val promotionList: List<PromotionData>?
        get() = promotionContents.promotionList

    /**
     * Compares by equality with the view manager's active web view, so callbacks from any other
     * web view are filtered out.
     */
    private fun isCurrentWebView(webView: WebView?): Boolean {
        return webView == viewManager!!.webView
    }

    private fun fixKitkatBug(url: String?) {
        // Intentionally empty.
    }

    /**
     * Only an invisible start schedules the fallback; otherwise nothing is queued and
     * delayedShowHandler stays null.
     */
    private fun showDialogDelayed() {
        if (!contents.isShowInvisibly) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The fallback shows the dialog only while the first promotion is still selected;
                // otherwise delayedShowHandler is left set.
                if (promotionIndex == 0) {
                    Log.d(TAG, "showDialogDelayed")
                    dialog!!.show()
                    delayedShowHandler = null
                }
            }
        }, SHOW_DIALOG_TIMEOUT)
        delayedShowHandler = handler
    }

    private fun showDialogWhenPageFinished(webView: WebView?, url: String?) {
        if (delayedShowHandler != null && isCurrentWebView(webView)) {
            Log.d(TAG, "showDialogWhenPageFinished")
            // Cancels the pending fallback so the dialog is not shown a second time.
            delayedShowHandler?.removeCallbacksAndMessages(null)
            delayedShowHandler = null
            dialog!!.show()
        }
    }

    /**
     * If nextWebView returns true, the dialog stays open and a show log is sent for the newly
     * current promotion. Otherwise, or when the view manager is not a PromotionViewManager,
     * close() runs.
     */
    fun closePromotion() {
        if (viewManager is PromotionViewManager) {
            var pvm = viewManager as PromotionViewManager
            if (pvm.nextWebView()) {
                val webView = viewManager!!.webView
                fixKitkatBug(webView?.url)

                PromotionLog.sendShowLog(
                    activity.applicationContext,
                    currentPromotion,
                    promotionIndex
                )
                return
            }
        }
        close()
    }

    override fun doNotShowToday() {
        // 1 버튼, 2 주소, 6 에러메세지
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 2)
        val wvp: WebViewPreference =
            WebViewPreference.with(activity, contents.global.preferenceConfig)
        // The current promotion's url is stored, or null when the index has no promotion.
        wvp.saveNotShowToday(currentPromotion?.url)
        closePromotion()
    }

    override fun loadUrlOnCreate() {
        Log.d(TAG, "loadUrlOnCreate")
        showDialogDelayed()
    }

    override fun onBackPressedClose() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1)
        closePromotion()
    }

    /**
     * Always returns true after closing. onClickErrorView, by contrast, returns false after only
     * logging.
     */
    fun onClickClose(): Boolean {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1) // 버튼 클릭시
        closePromotion()

        return true
    }

    fun onClickErrorView(): Boolean {
        PromotionLog.sendClickLog(currentPromotion, promotionIndex, 6)
        return false
    }

    override fun onPageFinished(webView: WebView?, url: String?, isRefer: Boolean) {
        // Runs before the current-view check, but it shows the dialog only for the current web
        // view.
        showDialogWhenPageFinished(webView, url)
        if (isCurrentWebView(webView)) {
            Log.d(TAG, "isWebViewVisible onPageFinished")
            (viewManager as? PromotionViewManager)?.syncScrollArrow()
            fixKitkatBug(url)
            super.onPageFinished(webView, url, isRefer)
        }
    }

    override fun onPageStarted(webView: WebView?, s: String?, bitmap: Bitmap?) {
        if (isCurrentWebView(webView)) {
            super.onPageStarted(webView, s, bitmap)
        }
    }

    override fun onProgressChanged(webView: WebView?, newProgress: Int) {
        if (isCurrentWebView(webView)) {
            super.onProgressChanged(webView, newProgress)
        }
    }

    fun onReceivedPurchaseResult(reason: String?, status: String?, purchaseData: String?) {
        // With purchaseCallback "cb" and the arguments "ok", "1", "x", this builds
        // javascript:cb('ok', '1', 'x'). A null argument appears as the text null.
        val cmd = "javascript:" + purchaseCallback + "('" + reason + "', '" + status + "', '" + purchaseData + "')"
        Log.d(TAG, "webview sendPurchaseResult " + cmd)
        viewManager!!.webView?.loadUrl(cmd)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (isCurrentWebView(view)) {
            super.onReceivedTitle(view, title)
        }
    }

    companion object {
        private val TAG: String = PromotionController::class.java.name

        /**
         * Milliseconds before the fallback show fires.
         */
        private const val SHOW_DIALOG_TIMEOUT: Long = 2000
    }
}
