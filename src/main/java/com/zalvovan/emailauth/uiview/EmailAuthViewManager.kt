package com.zalvovan.emailauth.uiview

import android.view.View
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager

/** The view of an email account page: the web view's, with a running indicator while the page works. */
internal class EmailAuthViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value
) : ViewManager(controller, config) {

    fun setInProgressVisible(visible: Boolean) {
        progressBar?.apply {
            isIndeterminate = visible
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
