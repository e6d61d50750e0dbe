/*
 * Defines the web screen that loads coppaUrl and supplies its parts to the framework: onLoadUrl
 * returns the URL, CoppaEmailViewManager builds the layout, and CoppaEmailWebViewClient handles
 * links. That client reports logs and caught exceptions back through the Listener passed in here.
 * The result codes below are what the controller and client close the screen with.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.Context
import android.view.WindowManager
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class CoppaEmailContents(
    private val coppaUrl: String,
    skipForcedConfig: Boolean,
    private val listener: Listener
) : Contents() {
    /**
     * Passed straight to CoppaEmailWebViewClient, which calls it with a message and numeric id or
     * with a caught parse exception.
     */
    interface Listener {
        fun onReportPlatformLog(message: String, logId: Int)
        fun onReportHandledException(exception: Exception)
    }

    companion object {
        private val TAG = CoppaEmailContents::class.java.name

        /**
         * SHOW_AGE is sent on a back press while the floating back button is visible, and SUCCESS
         * on status 4 or a followed app-event URL.
         */
        const val RESULT_CODE_SHOW_AGE = -1
        const val RESULT_CODE_SUCCESS = 1
        val RESULT_SUCCESS = WebViewResult(RESULT_CODE_SUCCESS, "")
    }

    override val global: Global get() = CoppaEmailGlobal

    override val softInputMode: Int get() = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    override val defaultConfig: WebViewConfig =
        WebViewConfig()
            .useDim(true)
            .byGMC2("coppaBackButton") { config, value ->
                config.useFloatingBackButton(value?.equals("true", true) == true)
            }.addUserAgent("TermsOfService/4.9.0.2.1")

    /**
     * Unless skipForcedConfig is set, this config turns the floating back button off.
     */
    override val forcedConfig: WebViewConfig? =
        if (skipForcedConfig) null else WebViewConfig().useFloatingBackButton(false)

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        CoppaEmailViewManager(controller, config)

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return CoppaEmailWebViewClient(controller, listener)
    }

    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(coppaUrl, null)
    }
}
