/*
 * Chooses the close result from whether the floating back button is showing, and lets the web view
 * client hide that button.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController

class CoppaEmailController(
    activity: Activity,
    dialog: Dialog,
    contents: Contents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : WebViewController(activity, dialog, contents, listener, config) {

    private val backButton: View?
        get() {
            return viewManager.customViews?.get("backButton")
        }

    /**
     * A visible button gives RESULT_CODE_SHOW_AGE; an absent, invisible or gone button gives a
     * plain close().
     */
    override fun onBackPressed() {
        val button = backButton
        when (button != null && button.visibility == View.VISIBLE) {
            true -> close(WebViewResult(CoppaEmailContents.RESULT_CODE_SHOW_AGE, ""))
            else -> close()
        }
    }

    /**
     * After this, back presses close with no show-age result.
     */
    fun disableBackButton() {
        backButton?.visibility = View.GONE
    }
}
