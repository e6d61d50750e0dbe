package com.zalvovan.uiview.contents.internal.promotion

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/** Promotion pages: logs the clicks on their links and keeps the callback that gets the purchase result. */
internal class PromotionWebViewClient(private val promotionController: PromotionController) :
    NMWebViewClient(promotionController) {

    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        val promotion = promotionController.currentPromotion
        val index = promotionController.promotionIndex
        when (URLType[url, promotionController.contentsName]) {
            URLType.SHOW -> PromotionLog.sendClickLog(promotion, index, 2)
            URLType.RUN -> PromotionLog.sendClickLog(promotion, index, 3)
            URLType.PURCHASE -> {
                val uri = Uri.parse(url)
                promotionController.purchaseCallback = uri.getQueryParameter("callback")
                PromotionLog.sendClickLog(promotion, index, 5, uri.getQueryParameter("productCode") ?: "")
            }
            else -> {}
        }
        return super.onPageLoading(view, url)
    }
}
