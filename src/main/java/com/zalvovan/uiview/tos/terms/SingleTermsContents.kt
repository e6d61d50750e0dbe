/*
 * Web view contents for a single terms document. It loads the entry's url with a dimmed default
 * config carrying an extra user-agent token. When paired with a SingleTermsController it returns
 * SingleTermsViewManager, and the generic ViewManager otherwise.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager

class SingleTermsContents(val termsData: TermsData) : Contents() {

    /**
     * Built once per contents instance and returned unchanged by getDefaultConfig.
     */
    override val defaultConfig = WebViewConfig().useDim(true).addUserAgent("TermsOfService/4.9.0.2.1")

    override fun getDefaultConfig(): WebViewConfig = defaultConfig

    override fun getGlobal(): Global = SingleTermsGlobal

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return if (controller is SingleTermsController) {
            SingleTermsViewManager(controller, config)
        } else {
            ViewManager(controller, config)
        }
    }

    /**
     * The page URL comes only from the terms entry; the second URLResult argument is left null.
     */
    override fun onLoadUrl(context: Context): URLResult = URLResult(termsData.url, null)

    companion object {
        private val TAG = SingleTermsContents::class.java.name
    }

    /**
     * Starts false and is reported as is by getHardwareAcceleration, unless a caller changes it.
     */
    override var hardwareAcceleration = false

    override fun getHardwareAcceleration(): Boolean = hardwareAcceleration
}
