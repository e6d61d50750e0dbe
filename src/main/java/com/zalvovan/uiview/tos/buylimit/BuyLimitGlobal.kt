/*
 * Identifies the buy-limit contents by code 0, by the name "buylimit" that BuyLimitContents uses
 * to classify URLs, and by a preference configuration, and builds the controller that hosts its
 * page.
 */
package com.zalvovan.uiview.tos.buylimit

import android.app.Activity
import android.app.Dialog

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object BuyLimitGlobal : Contents.Global() {

    private val contentsCodeValue: Int = 0

    private val contentsNameValue: String = "buylimit"

    private val preferenceConfigValue: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.Tos")

    override fun getContentsCode(): Int {
        return contentsCodeValue
    }

    override fun getContentsName(): String {
        return contentsNameValue
    }

    override fun getPreferenceConfig(): WebViewPreference.Config {
        return preferenceConfigValue
    }

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value,
    ): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, config) {

            /**
             * Back presses close the view directly rather than going through the controller's
             * default handling.
             */
            override fun onBackPressed() {
                close()
            }
        }
    }
}
