/*
 * Records the display cutout's safe insets and leftover bounding rectangles, but only when the
 * activity runs with both system bars hidden, and can pass them to a web page. init stores that
 * immersive flag, applies the current insets at once and then keeps listening on the root view,
 * refreshing cutoutInfo and calling the subclass hook onChangedCutout on each dispatch.
 * sendCutoutInfoToWeb needs init to have run first, because it reads the flag and cutoutInfo. It
 * then calls the subclass-named page function only if the page reports it as a function.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

@TargetApi(28)
abstract class BaseCutoutManager(protected val activity: Activity) {
    /**
     * Set only by init, to true when both values of the returned pair are false; until then
     * sendCutoutInfoToWeb returns early.
     */
    private var activityImmersiveMode: Boolean = false
    /**
     * Replaced on every inset dispatch that carries a cutout; stays null before the first one or
     * when not immersive.
     */
    var cutoutInfo: CutoutInfo? = null

    abstract val jsCutoutFunctionName: String?
    abstract val jsCutoutFunctionParam: String?

    // The view arguments are accepted but not used.
    constructor(activity: Activity, rootView: View?, webView: WebView?) : this(activity)

    fun init(rootView: View?) {
        if (Build.VERSION.SDK_INT < 28)
            return

        ViewUtil.getSystemBarsVisibility(activity.window).let {
            activityImmersiveMode = !it.first && !it.second
        }

        if (!activityImmersiveMode) {
            Log.d(TAG, "init : not ImmersiveMode")
            return
        }

        if (rootView == null) {
            Log.d(TAG, "init : rootView is null")
            return
        }

        Log.d(TAG, "init")
        val onApplyWindowInsets = object : View.OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
                if (insets == null) {
                    Log.d(TAG, "onApplyWindowInsets : WindowInsets is null")
                    return insets
                }

                val displayCutout = insets.displayCutout
                if (displayCutout == null) {
                    Log.d(TAG, "onApplyWindowInsets : displayCutout is null")
                    return insets
                }

                val top = displayCutout.safeInsetTop
                val bottom = displayCutout.safeInsetBottom
                val left = displayCutout.safeInsetLeft
                val right = displayCutout.safeInsetRight

                Log.d(TAG, "safeInsets(original): $left, $top, $right, $bottom")

                // Called before the rects are filtered, so the subclass sees the full cutout.
                onChangedCutout(displayCutout)

                val metrics = DisplayMetrics()
                if (Build.VERSION.SDK_INT >= 30) {
                    activity.display?.getRealMetrics(metrics)
                } else {
                    activity.windowManager.defaultDisplay.getRealMetrics(metrics)
                }

                // Keep only the bounding rects that are not already covered by the top or bottom safe inset.
                val rects = ArrayList<Rect>().apply {
                    displayCutout.boundingRects?.let {
                        for (rect in it) {
                            // With top = 80, a notch rect whose bottom is 80 lies inside the top
                            // inset and is dropped; a zero inset never drops a rect.
                            if (top != 0 && top >= rect.bottom) {
                                Log.d(TAG, "skip top bounding rect")
                                continue
                            }

                            // With a real height of 2400 px and bottom = 100, a rect whose top is
                            // at 2300 or lower on the screen is dropped.
                            if (bottom != 0 && metrics.heightPixels - bottom <= rect.top) {
                                Log.d(TAG, "skip bottom bounding rect")
                                continue
                            }
                            add(rect)
                        }
                    }
                }
                cutoutInfo = CutoutInfo(activity.resources.configuration.orientation, top, bottom, left, right, rects)
                return insets
            }
        }

        // Runs the listener once right away, so cutoutInfo is filled without waiting for the next
        // insets dispatch.
        activity.window?.decorView?.rootWindowInsets?.let { onApplyWindowInsets.onApplyWindowInsets(rootView, it) }
        rootView.setOnApplyWindowInsetsListener(onApplyWindowInsets)
    }

    abstract fun onChangedCutout(displayCutout: DisplayCutout)

    fun sendCutoutInfoToWeb(webView: WebView?) {
        if (Build.VERSION.SDK_INT < 28)
            return

        if (webView == null) {
            Log.d(TAG, "webview is null")
            return
        }

        if (!activityImmersiveMode) {
            Log.d(TAG, "sendCutoutInfoToWeb : not ImmersiveMode")
            return
        }

        if (cutoutInfo == null) {
            Log.d(TAG, "sendCutoutInfoToWeb : cutoutInfo is null")
            return
        }

        if (jsCutoutFunctionName == null) {
            Log.d(TAG, "jsCutoutFunctionName is null")
            return
        }

        // evaluateJavascript hands back a JSON-encoded result, so a function type arrives as the
        // quoted string "function"; a null param gives an empty argument list.
        webView.evaluateJavascript("typeof $jsCutoutFunctionName") { result ->
            if (result != null && result.isNotEmpty() && result.equals("\"function\"", ignoreCase = true)) {
                webView.evaluateJavascript("$jsCutoutFunctionName(${jsCutoutFunctionParam ?: ""})", null)
            } else {
                Log.d(TAG, "not defined Cutout function")
            }
        }
    }

    /**
     * The orientation is read when the callback runs, and boundingRect holds only the rects left
     * after the inset filtering.
     */
    data class CutoutInfo(val screenOrientation: Int, val safeInsetTop: Int, val safeInsetBottom: Int, val safeInsetLeft: Int, val safeInsetRight: Int, val boundingRect: ArrayList<Rect>)

    companion object {
        private val TAG = BaseCutoutManager::class.java.name
    }
}
