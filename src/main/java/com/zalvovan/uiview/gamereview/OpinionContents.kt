package com.zalvovan.uiview.gamereview

import android.content.Context
import android.webkit.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The opinion (reply) page of the game review. Once the review is sent (the page goes to its "/result"
 * address or to the closereview deep link) it closes with result code 1.
 */
internal class OpinionContents(private val callbackURL: String, private val useDetailTitleBar: Boolean) : Contents() {

    override val global: Global
        get() = OpinionContentsGlobal

    override val defaultConfig = WebViewConfig()

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return OpinionViewManager(controller, config, useDetailTitleBar)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        val resultUrl = callbackURL.substringBefore('?') + "/result"
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                if (url != null && (url.startsWith(resultUrl) || url.startsWith("${WebViewDeepLinkUtil.SCHEME}://nmwebview/closereview"))) {
                    GameReviewLog.showGoodReviewViewSuccess()
                    controller.close(WebViewResult(1, ""))
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onLoadUrl(context: Context): URLResult = URLResult(callbackURL, null)
}

internal object OpinionContentsGlobal : Contents.Global() {
    override val contentsCode = 10
    override val contentsName = "gamereview"
    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.GameReview")
}
