/*
 * Supplies the fixed global settings for single terms contents (code 0, name "termsofservice", a
 * preference config keyed "ZalvovanS.Tos") and picks the controller that drives the web view
 * dialog.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object SingleTermsGlobal : Contents.Global() {
    private val TAG = SingleTermsGlobal::class.java.name

    override val contentsCode: Int
        get() = 0
    override val contentsName: String
        get() = "termsofservice"
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController = if (contents is SingleTermsContents) {
        SingleTermsController(activity, dialog, contents, listener, config)
    } else {
        WebViewController(activity, dialog, contents, listener, config)
    }
}
