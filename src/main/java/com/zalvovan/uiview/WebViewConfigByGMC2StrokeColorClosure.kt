/*
 * Applies a non-empty strokeColor string from gmc2 to the builder, logging at info level when its
 * strokeColor then equals that value.
 */
package com.zalvovan.uiview

import com.zalvovan.Log

internal object WebViewConfigByGMC2StrokeColorClosure : (WebViewConfig, String?) -> Unit {

    override fun invoke(builder: WebViewConfig, value: String?) {
        if (value.isNullOrEmpty()) return

        builder.strokeColor(value)
        if (builder.strokeColor == value) Log.i(
            WebViewConfig.TAG,
            "Since a strokeColor was set from gmc2, this value is ignored"
        )
    }
}
