/*
 * Hosts a web view that shows personal-info content inside the terms-of-service layout. The
 * NMWebView is built lazily for the activity, set to software rendering and full-size layout
 * params, detached from any earlier parent, and inserted as the first child of the personal web
 * view container. The error layout and progress bar are looked up by id on every access, and
 * orientation and keyboard changes are ignored.
 */
package com.zalvovan.uiview.tos.tos

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.webkit.WebView
import android.widget.ProgressBar
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class PersonalViewManager(controller: WebViewController, config: WebViewConfig.Value) :
    ViewManager(controller, config) {

    override fun initWebView(view: WebView?) {
        super.initWebView(view)
        view?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        view?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // A child that still has a parent cannot be added to another ViewGroup, so it is removed
        // first.
        if (view?.parent is ViewGroup) {
            (view.parent as ViewGroup).removeView(view)
        }
        // Index 0 draws the web view beneath any siblings already in the container; if the
        // container id is absent, the view is left unattached.
        findViewById<ViewGroup>(R.id.nm_tos_personal_webview_layout)?.addView(view, 0)
    }

    override val webView: WebView by lazy {
        NMWebView(activity)
    }

    override fun onOrientationChanged(orientation: Int) {}

    override fun onKeyboardVisibilityChanged(keyboardVisibility: Boolean) {}

    override val errorLayout: ViewGroup
        get() = findViewById(R.id.nm_tos_personal_error_layout)

    override val progressBar: ProgressBar
        get() = findViewById(R.id.nm_tos_personal_progressbar)
}
