/*
 * Builds the screen from R.layout.nm_tos_cpp_email and hands the framework its title bar, error
 * layout, web view and floating back button. The button is exposed in customViews under
 * "backButton", which is how CoppaEmailController finds it. When the keyboard opens in landscape,
 * the top and bottom bars are hidden and the web view is shrunk. An orientation change reinflates
 * the layout.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.res.Configuration
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView

class CoppaEmailViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value
) : ViewManager(controller, config) {
    override fun inflate(): View {
        return inflate(R.layout.nm_tos_cpp_email)
    }

    /**
     * Created once, so the same instance outlives layout changes; initWebView detaches it from any
     * old parent before adding it again.
     */
    override val webView: WebView by lazy { NMWebView(activity) }

    val backButton: Button?
        get() = findViewById(R.id.nm_tos_floating_back)

    private val bottom: View?
        get() = findViewById(R.id.nm_tos_cpp_email_bottom)

    /**
     * Null when the layout has no back button, and the controller then treats back as a plain
     * close.
     */
    override val customViews: Map<String, View>?
        get() = backButton?.let { mapOf(
            "backButton" to it
        ) }

    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_tos_cpp_error_layout)

    override val titleBar: ViewGroup?
        get() = findViewById(R.id.nm_tos_cpp_email_top)

    override fun initTitleBar(titleBar: ViewGroup?, titleView: TextView?, extraView: View?) {
        super.initTitleBar(titleBar, titleView, extraView)

        findViewById<TextView>(R.id.nm_tos_cpp_title)?.text =
            localeContext.getString(R.string.nm_tos_age_1)
    }

    override fun initCustomViews(customViews: Map<String, View>?) {
        super.initCustomViews(customViews)

        backButton?.visibility = if (config.useFloatingBackButton) View.VISIBLE else View.GONE

        // Routing the click through controller.onBackPressed gives the on-screen button and the
        // system back key the same result.
        backButton?.setOnClickListener {
            controller.onBackPressed()
        }
    }

    override fun initWebView(webView: WebView?) {
        super.initWebView(webView)

        webView?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // addView throws IllegalStateException for a view that already has a parent, so it is
        // removed first.
        if (webView?.parent is ViewGroup) {
            val viewGroup = webView.parent as ViewGroup
            viewGroup.removeView(webView)
        }

        // Index 0 makes the web view the container's first child.
        findViewById<ViewGroup>(R.id.nm_tos_cpp_main)?.addView(webView, 0)
    }

    override fun onKeyboardVisibilityChanged(isOpen: Boolean) {
        val extraConfiguration = activity.resources.configuration

        // In landscape with the keyboard open, both bars are hidden and the web view takes the
        // content height ViewUtil computes for the dialog. In every other case the bars return and
        // the height goes back to MATCH_PARENT.
        if (isOpen && extraConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleBar?.visibility = View.GONE
            bottom?.visibility= View.GONE
            webView?.layoutParams = webView?.layoutParams?.apply {
                height = ViewUtil.getAdjustResizeContentHeight(controller.dialog)
            }
        } else {
            titleBar?.visibility = View.VISIBLE
            bottom?.visibility = View.VISIBLE
            webView?.layoutParams = webView?.layoutParams?.apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    /**
     * Cutout changes are ignored and no JavaScript function is called for them.
     */
    override val cutoutManager: BaseCutoutManager by lazy {
        object : BaseCutoutManager(activity, null, null) {
            override fun onChangedCutout(cutout: DisplayCutout) {
                // empty
            }

            override val jsCutoutFunctionName: String? = null

            override val jsCutoutFunctionParam: String? = null
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        reinflate(R.layout.nm_tos_cpp_email)
    }
}
