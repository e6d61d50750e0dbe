package com.zalvovan.uiview

import java.util.HashMap

/**
 * @brief WebView event callback
 */
public fun interface OnWebViewEventListener {
    /**
     * @brief event callback function
     * @param state webview state
     * @param result webview result
     */
    fun onEvent(state: WebViewState, result: WebViewResult)

    companion object {
        /**
         * Wraps the listener so that the callback registered for a state runs before it.
         */
        internal fun addCallback(
            listener: OnWebViewEventListener?,
            callbackMap: Map<WebViewState, () -> Unit>
        ) = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                when (state) {
                    WebViewState.CLOSED -> {
                        callbackMap[WebViewState.CLOSED]?.invoke()
                    }

                    WebViewState.OPENED -> {
                        callbackMap[WebViewState.OPENED]?.invoke()
                    }

                    WebViewState.REWARDED -> {
                        callbackMap[WebViewState.REWARDED]?.invoke()
                    }

                    WebViewState.FAILED -> {
                        callbackMap[WebViewState.FAILED]?.invoke()
                    }

                    else -> {}
                }
                listener?.onEvent(state, result)
            }
        }
    }
}
