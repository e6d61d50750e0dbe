/*
 * Web view contents that opens a URL fixed at construction, with a configurable floating back
 * button.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig

class CommonWebView(private val fixedUrl: String?) : Contents() {
    companion object {
        internal val TAG = CommonWebView::class.java.name
    }

    override val global: Global
        get() = CommonWebViewGlobal

    /**
     * When gmc2 supplies the boolean, the lambda applies that value to the config, replacing any
     * value set elsewhere.
     */
    override val defaultConfig = WebViewConfig().byGMC2StrokeColor().byGMC2Boolean("commonWebViewFloatingBackButton") { config, useFloatingBackButton
        ->
        Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
        config.useFloatingBackButton(useFloatingBackButton)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // Only non-deep-link openings are checked against the do-not-show-today setting, and a
        // non-null result ends loading early.
        if (fromDeepLink.not()) {
            checkDoNotShowToday(context, fixedUrl ?: "")?.also {
                return it
            }
        }

        return URLResult(fixedUrl, null)
    }
}
