/*
 * Builds and wires the screen for a single terms document inside the base ViewManager flow. It
 * inflates one layout and rebuilds it on rotation. It places a lazily created web view into a
 * rounded container. It offsets the safe area by the display cutout insets. It fills the title and
 * the agree and disagree buttons from the controller's terms data, and sends button clicks back to
 * that controller. Each overridden init method calls its super implementation first and then
 * adjusts the views.
 */
package com.zalvovan.uiview.tos.terms

import android.os.Build
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class SingleTermsViewManager(
        private val termsController: SingleTermsController,
        config: WebViewConfig.Value
) : ViewManager(termsController, config) {
    override fun inflate(): View {
        return inflate(R.layout.nm_tos_single)
    }

    /**
     * The orientation value is not inspected; the same layout is inflated again, and the id-based
     * getters below then resolve against the new view tree.
     */
    override fun onOrientationChanged(orientation: Int) {
        reinflate(R.layout.nm_tos_single)
    }

    /**
     * Created once, on first access, and kept across reinflation; the `!!` throws if the
     * controller has no activity at that moment.
     */
    override val webView: WebView by lazy {
        NMWebView(termsController.activity!!)
    }

    override val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity!!, viewManager = this@SingleTermsViewManager, config = config) {
            @RequiresApi(Build.VERSION_CODES.P)
            override fun onChangedCutout(cutout: DisplayCutout) {
                // Runtime guard matching the annotation, so older platforms return without
                // touching layout params.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return
                }

                val layoutParams = viewManager.safeArea?.layoutParams
                val params = layoutParams as? ViewGroup.MarginLayoutParams
                val safeArea = viewManager.safeArea

                // Nothing is changed if the safe area is missing or its params are not
                // MarginLayoutParams.
                if (safeArea == null || params == null) {
                    return
                }

                params.run {
                    topMargin = cutout.safeInsetTop
                    leftMargin = cutout.safeInsetLeft
                    bottomMargin = cutout.safeInsetBottom
                    rightMargin = cutout.safeInsetRight
                }

                // Assigning the params back triggers a new layout pass, so the new margins take
                // effect.
                safeArea.layoutParams = params
            }

            override val jsCutoutFunctionName: String? = null
            override val jsCutoutFunctionParam: String? = null
        }
    }

    /**
     * Keyboard visibility changes need no handling on this screen.
     */
    override fun onKeyboardVisibilityChanged(isOpen: Boolean) {}

    /**
     * These getters search by id on every access. They return null before inflation or when the
     * current layout lacks the id, and always reflect the latest inflated tree.
     */
    override val safeArea: ViewGroup?
        get() = findViewById(R.id.nm_tos_safe_area)

    override val mainFrame: ViewGroup?
        get() = findViewById(R.id.nm_tos_main_frame)

    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_tos_error_layout)

    private val buttonLayout: LinearLayout?
        get() = findViewById(R.id.nm_tos_button_layout)

    private val agreeButton: ViewGroup?
        get() = findViewById(R.id.nm_tos_agree_button_layout)

    private val cancelButton: ViewGroup?
        get() = findViewById(R.id.nm_tos_cancel_button_layout)

    override val progressBar: ProgressBar?
        get() = findViewById(R.id.nm_tos_progressbar)

    private val termsData: TermsData
        get() = termsController.termsData

    /**
     * The button layouts are expected to hold a ViewGroup as their first child, with the label
     * TextView as that group's second child; any other structure yields null, and the caller then
     * skips setting text.
     */
    private fun getTextViewInButton(layout: ViewGroup?): TextView? {
        val group = layout?.getChildAt(0) as? ViewGroup
        return group?.getChildAt(1) as? TextView
    }

    override fun initTitleBar(titleBar: ViewGroup?, backButton: TextView?, homeButton: View?) {
        super.initTitleBar(titleBar, backButton, homeButton)

        // Shows the title with its required or optional suffix, built by
        // TermsData.titleAndRequired.
        val titleView: TextView? = findViewById(R.id.nm_tos_title)
        titleView?.text = termsData.titleAndRequired
    }

    override fun initWebView(webView: WebView?) {
        super.initWebView(webView)

        webView?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // A view can have only one parent, and addView throws if it is still attached. The lazily
        // kept web view can remain in the old tree after reinflation, so it is detached first.
        val parent = webView?.parent
        if (parent is ViewGroup) {
            parent.removeView(webView)
        }

        val roundLayout: ViewGroup? = findViewById(R.id.nm_tos_round_layout)
        // Index 0 places the web view first among the round layout's children, so it is drawn
        // beneath the others.
        roundLayout?.addView(webView, 0)
    }

    override fun initCustomViews(views: Map<String, View>?) {
        super.initCustomViews(views)

        // set button title
        getTextViewInButton(agreeButton)?.text = localeContext.getString(R.string.nm_terms_of_service_agree)
        getTextViewInButton(cancelButton)?.text = localeContext.getString(R.string.nm_terms_of_service_disagree)

        // Clicks are forwarded to the controller, which owns the agree and cancel logic.
        agreeButton?.setOnClickListener { termsController.onAgreeClick() }
        cancelButton?.setOnClickListener { termsController.onCancelClick() }
    }

}
