/*
 * A JavaScript bridge for one promotion page that, when the page calls close, posts a request to
 * the handler so the controller closes the whole promotion rather than only this page.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.webkit.WebView

import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class PromotionWebJavascriptInterface(
    thisWith: NMWebView,
    thisWith2: WebView,
    thisWith3: WebViewController,
    private val outer: PromotionViewManager,
    private val position: Int,
    private val webViewItem: NMWebView,
    private val promotionItem: PromotionData?
) : NMJavascriptInterface(thisWith2, thisWith3) {


    override fun close() {
        handler.post {
            outer.promotionController.closePromotion()
        }
    }
}
