/*
 * Keeps one web view per promotion entry, all stacked in a single frame, and treats the
 * controller's promotionIndex as the pointer to the page currently shown. initCustomViews loads
 * every page up front, each with the shared clients, a scroll listener and its own JavaScript
 * bridge. nextWebView destroys the current view, advances the index and, if another view exists,
 * reveals it and calls syncViews to refresh title, navigation, progress, close-today and error
 * state. A bottom scroll arrow is shown or hidden by syncScrollArrow and hidden as soon as the
 * page scrolls down.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

class PromotionViewManager(val promotionController: PromotionController, config: WebViewConfig.Value) :
    ViewManager(
        promotionController,
        config
    ) {
    override fun getUseNotShowToday(): Boolean {
        val currentPromotion = this.currentPromotion
        return currentPromotion?.useNotShowToday ?: false
    }

    private val currentPromotion: PromotionData?
        get() = promotionController.currentPromotion

    private val nmWebView: NMWebView?
        get() = getWebView() as? NMWebView

    private val promotionList: List<PromotionData>?
        get() = promotionController.promotionList

    /**
     * Built once, on first access, with as many views as promotionList had at that moment (none
     * when the list is null); later changes to the list add no views.
     */
    private val webViewList: ArrayList<NMWebView> by lazy {
        val list = ArrayList<NMWebView>()
        val size = promotionList?.size ?: 0

        for (i in 0 until size) {
            list.add(NMWebView(getController().activity))
        }
        list
    }

    override fun getWebView(): WebView? {
        // An index at or past the end yields null, which nextWebView reads as having no further
        // promotion.
        return if (promotionController.promotionIndex >= webViewList.size) null else webViewList[promotionController.promotionIndex]
    }

    override fun initCustomViews(viewMap: Map<String, View>?) {
        initWebViews()
        initScrollArrow()
    }

    override fun onOrientationChanged(i: Int) {
        super.onOrientationChanged(i)
        // Orientation is one of the arrow's conditions, so its visibility is rechecked after every
        // rotation.
        syncScrollArrow()
    }

    fun nextWebView(): Boolean {
        // The outgoing view is destroyed before the index moves. With two promotions: from index
        // 0, view 0 is destroyed, index becomes 1, view 1 is shown and true is returned; from
        // index 1, view 1 is destroyed, index becomes 2, getWebView returns null and false is
        // returned.
        removeCurrentWebView()
        promotionController.promotionIndex += 1
        val nmWebView = nmWebView
        if (nmWebView != null) {
            nmWebView.visibility = View.VISIBLE
            syncViews()
            return true
        }
        return false
    }

    override fun onClickClose(): Boolean {
        return promotionController.onClickClose()
    }

    override fun onClickErrorView(
        containerLayout: ViewGroup?,
        imageView: ImageView?,
        textView: TextView?
    ): Boolean {
        return promotionController.onClickErrorView()
    }

    private fun hideScrollArrow() {
        scrollArrow.visibility = View.GONE
        scrollArrow.clearAnimation()
    }

    private fun initWebViews() {
        (findViewById<FrameLayout>(R.id.nm_webview_webview_frame))?.let { webviewLayout ->
            webviewLayout.removeAllViews()

            for (i in 0 until (promotionList?.size ?: 0)) {
                val promotionData: PromotionData? = promotionList?.get(i)
                val webView = webViewList[i]
                // Inserting at position 0 puts each later view beneath the earlier ones, so the
                // first promotion ends up on top; -1 is MATCH_PARENT for both width and height.
                webviewLayout.addView(webView, 0, ViewGroup.LayoutParams(-1, -1))

                // Later views stay invisible but are still loaded below, ready for nextWebView to
                // reveal.
                if (i != 0) {
                    webView.visibility = View.INVISIBLE
                }
                webView.setOnScrollChangeListenerCompat(object :
                    NMWebView.OnScrollChangeListener {
                    override fun onScrollChange(
                        nmWebView: NMWebView,
                        scrollX: Int,
                        scrollY: Int,
                        oldScrollX: Int,
                        oldScrollY: Int
                    ) {
                        Log.d(
                            TAG,
                            "onScrollChange : $scrollX, $scrollY, $oldScrollX, $oldScrollY"
                        )
                        // Only a downward scroll (scrollY growing) hides the arrow; scrolling back
                        // up does not bring it back here.
                        if (scrollY > oldScrollY) {
                            Log.d(TAG, "onScrollChange hideScrollArrow")
                            hideScrollArrow()
                        }
                    }
                })

                webView.webViewClient = getController().webViewClient
                webView.webChromeClient = getController().webChromeClient
                // Each page gets its own bridge under the name "native", carrying its index and
                // promotion data.
                webView.addJavascriptInterface(
                    PromotionWebJavascriptInterface(webView, webView, promotionController, this, i, webView, promotionData),
                    "native"
                )
                val userAgent: String? = getConfig().extraUserAgent
                if (userAgent != null) {
                    val settings: WebSettings? = webView.settings
                    if (settings != null) {
                        // The extra agent is appended to the default string with a space between
                        // them.
                        settings.userAgentString = settings.userAgentString + " " + userAgent
                    }
                }

                // A missing promotion or URL loads an empty string.
                webView.loadUrl(promotionData?.url ?: "")
            }
            // Only the current view's user agent is logged.
            Log.i(
                TAG,
                "UserAgent: ${getWebView()?.settings?.userAgentString}"
            )
        }
    }

    private fun initScrollArrow() {
        val scrollArrowLayoutParams: FrameLayout.LayoutParams =
            FrameLayout.LayoutParams(
                Utils.dpToPixel(45.0f, activity),
                Utils.dpToPixel(45.0f, activity)
            )
        scrollArrowLayoutParams.bottomMargin = Utils.dpToPixel(6.0f, activity)
        // 81 is Gravity.BOTTOM (80) combined with Gravity.CENTER_HORIZONTAL (1).
        scrollArrowLayoutParams.gravity = 81
        scrollArrow.layoutParams = scrollArrowLayoutParams
        scrollArrow.setImageResource(R.drawable.nm_webview_scroll_arrow)
        scrollArrow.visibility = View.GONE
        scrollArrow.contentDescription =
            localeContext.getString(R.string.nm_webview_scrollable_down)
        // The arrow is removed from any earlier parent first, because addView throws for a view
        // that already has a parent; this lets initialisation run again.
        findViewById<ViewGroup>(R.id.nm_webview_bottom_top)?.let {
            val parent = scrollArrow.parent
            if (parent is ViewGroup) {
                parent.removeView(scrollArrow)
            }
            it.addView(scrollArrow)
        }
    }

    // The arrow is shown only in landscape, while the given page is scrollable and still at its top.
    private fun isEnabledScrollArrow(nmWebView: NMWebView?): Boolean {
        // Orientation and scroll offset are read from the current view, while the parameter is
        // used only for the scrollability check; a missing current view counts as offset 0.
        val orientation: Int? = this.nmWebView?.context?.resources?.configuration?.orientation
        if (orientation == 2) {
            val currentPromotion: PromotionData? = promotionController.currentPromotion
            // Promotions with contentsType 3 never show the arrow.
            if (!(currentPromotion != null && currentPromotion.contentsType == 3)) {
                return (this.nmWebView?.getVerticalScrollOffset() ?: 0) == 0 && nmWebView != null && nmWebView.isScrollable()
            }
            return false
        }
        return false
    }

    private fun removeCurrentWebView() {
        // Does nothing when the index is past the end of the list.
        nmWebView?.onDestroy()
    }

    private fun showScrollArrow() {
        val scrollArrowAnim: TranslateAnimation =
            TranslateAnimation(0.0f, 0.0f, -30.0f, 0.0f)
        scrollArrowAnim.repeatCount = 1
        scrollArrowAnim.duration = 500
        scrollArrow.startAnimation(scrollArrowAnim)
        scrollArrow.visibility = View.VISIBLE
    }

    private fun syncViews() {
        getController().onReceivedTitle(getWebView(), getWebView()?.title)
        syncFloatingBack()
        syncControllerBarBackForward()
        toggleRefreshStop(true)
        progressBar?.visibility = View.GONE
        notShowToday?.visibility = (if (getUseNotShowToday()) View.VISIBLE else View.GONE)
        adjustFloatingBackMargin()
        syncScrollArrow()
        // If the cast fails, the trace is printed and the error view keeps its previous
        // visibility.
        try {
            setErrorViewVisible(nmWebView?.isError() ?: false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG: String = PromotionViewManager::class.java.name
    }

    /**
     * A single arrow is shared by every web view and created with the activity only when first
     * used.
     */
    private val scrollArrow: ImageView by lazy {
        ImageView(
            activity
        )
    }

    fun syncScrollArrow() {
        if (isEnabledScrollArrow(nmWebView)) {
            showScrollArrow()
        } else {
            hideScrollArrow()
        }
    }
}
