package com.zalvovan.emailauth.uiview

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/** An email account page (authenticate, account setting, recovery email) shown in the SDK's web view. */
internal class EmailAuthContents(private val pageUrl: String) : Contents() {

    override val global: Global get() = EmailAuthGlobal

    override val defaultConfig: WebViewConfig get() = WebViewConfig().addUserAgent("EmailAuth/1.1.3.4104.1")

    override fun onLoadUrl(context: Context): URLResult = URLResult(pageUrl, null)

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        EmailAuthViewManager(controller, config)

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        EmailAuthWebViewClient(controller, trackingId)
}
