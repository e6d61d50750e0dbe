/*
 * Adds an in-page back button to a web view screen and controls when it and the title bar appear.
 * initCustomViews builds the button hidden and inserts it as the first child of the safe area's
 * first child group. syncTitleBarBack then shows or hides it, and keyboard changes trigger that
 * sync. Dimming without a title bar switches to the dimmed style, and cutout changes shift the
 * button's left margin.
 */
package com.zalvovan.uiview.gamereview

import android.graphics.Color
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zalvovan.gamereview.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.util.Utils

class OpinionViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value,
    private val useTitleBarBack: Boolean,
) : ViewManager(controller, config) {

    /** OpinionViewManager 내부에서만 사용하는 인스턴스 */
    companion object {
        private val DISABLE_COLOR = Color.parseColor("#e5e5e5")
    }

    /**
     * Created lazily on first use, so the activity is read only when the button is first needed.
     */
    private val titleBarBack by lazy { Button(activity) }

    override val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this@OpinionViewManager, config) {
            override fun onChangedCutout(cutout: DisplayCutout) {
                super.onChangedCutout(cutout)
                // The margin is adjusted only when the in-page back button is in use and dimming
                // is off.
                if (useTitleBarBack && !config.useDim) {
                    // Keep the back button clear of the cutout on the left edge
                    val params = titleBarBack.layoutParams as? ViewGroup.MarginLayoutParams
                    params?.leftMargin = cutout.safeInsetLeft
                    titleBarBack.layoutParams = params
                }
            }
        }
    }

    override fun initCustomViews(viewMap: Map<String, View>?) {
        super.initCustomViews(viewMap)

        titleBarBack.apply {
            layoutParams = ViewGroup.LayoutParams(
                Utils.dpToPixel(48f, activity),
                Utils.dpToPixel(48f, activity)
            )
            // Starts hidden; syncTitleBarBack decides when it shows.
            visibility = View.GONE
            setText(R.string.nm_gamereview_opinion_back)
            setBackgroundResource(
                if (config.useDim && !config.useTitleBar) R.drawable.nm_gamereview_opinion_dimmed_back_button
                else R.drawable.nm_gamereview_opinion_back_button
            )
            setOnClickListener {
                webView?.apply {
                    // Goes back only if the web view has history, so a tap on the first page does
                    // nothing.
                    if (canGoBack()) webView?.goBack()
                }
            }
        }

        (safeArea?.getChildAt(0) as? ViewGroup)?.apply {
            addView(titleBarBack, 0)
        }
    }

    override fun initTitleBar(holder: ViewGroup?, titleText: TextView?, titleBack: View?) {
        super.initTitleBar(holder, titleText, titleBack)
        // The same condition picks the dimmed button drawable in initCustomViews.
        if (config.useDim && !config.useTitleBar) {
            titleBack?.setBackgroundColor(DISABLE_COLOR)
            holder?.setBackgroundColor(DISABLE_COLOR)
            titleText?.setTextColor(Color.BLACK)
        }
    }

    override fun onKeyboardVisibilityChanged(visibility: Boolean) {
        super.onKeyboardVisibilityChanged(visibility)
        // Passing the keyboard state hides the button while the keyboard is visible.
        syncTitleBarBack(visibility)
    }

    /**
     * Example: with useTitleBar false, useTitleBarBack true, history present and the keyboard
     * hidden, both the title bar and the button show; if the keyboard then opens, both hide. With
     * useTitleBar true, this method never hides the title bar.
     */
    fun syncTitleBarBack(visibility: Boolean = false) {
        if ((config.useTitleBar || useTitleBarBack) && webView?.canGoBack() == true && !visibility) {
            titleBar?.visibility = View.VISIBLE
            titleBarBack.visibility = View.VISIBLE
        } else {
            if (!config.useTitleBar) {
                titleBar?.visibility = View.GONE
            }
            titleBarBack.visibility = View.GONE
        }
    }
}
