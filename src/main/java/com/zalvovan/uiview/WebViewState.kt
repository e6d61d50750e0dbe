/*
 * Lists web view lifecycle outcomes, each paired with a fixed integer value.
 */
package com.zalvovan.uiview

enum class WebViewState(val value: Int) {
    OPENED(0),
    CLOSED(1),
    FAILED(2),
    REWARDED(3)
}
