package com.zalvovan.uiview.internal.webkit

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvovan.uiview.internal.template.BaseWebViewController

/** The "native" object of the pages: window.native.close() closes the web view. */
open class NMJavascriptInterface(
    protected val webView: WebView,
    protected val controller: BaseWebViewController
) {
    protected val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    open fun close() {
        handler.post {
            controller.close()
        }
    }
}
