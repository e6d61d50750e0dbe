/*
 * Fits the web dialog's native views around the display cutout and passes the cutout to the page
 * through a JavaScript call. With dim on, only the safe area gets extra margin, less whatever
 * margin the dim layout and close button already have. Otherwise each view moves away from the
 * cutout on its own sides, and the cutout data is sent to the web view.
 */
package com.zalvovan.uiview.internal.manager

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.ViewGroup
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.ViewUtil
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

internal open class CutoutManager(
    activity: Activity,
    protected val viewManager: BaseViewManager,
    protected val config: WebViewConfig.Value,
) : BaseCutoutManager(activity) {

    companion object {
        private val TAG = CutoutManager::class.java.name
    }

    override val jsCutoutFunctionName: String?
        get() = "setCutout"

    override val jsCutoutFunctionParam: String?
        get() {
            // Null when there is no cutout info. Otherwise it builds JSON with the rotation, a
            // margin string and one string per bounding rect.
            return cutoutInfo?.run {
                JSONObject().apply {
                    put("rotation", screenOrientation.toString())
                    // Sides follow the CSS shorthand order top, right, bottom, left. Top and
                    // bottom are always zero, so only the left and right insets, in dp, reach the
                    // page.
                    put("margin", "0px ${ViewUtil.pixelToDp(safeInsetRight)}px 0px ${ViewUtil.pixelToDp(safeInsetLeft)}px")
                    put("area", JSONArray().apply {
                        boundingRect.forEach {
                            // Each rect uses the same top, right, bottom, left order, converted to
                            // dp.
                            put("${ViewUtil.pixelToDp(it.top)}px ${ViewUtil.pixelToDp(it.right)}px ${ViewUtil.pixelToDp(it.bottom)}px ${ViewUtil.pixelToDp(it.left)}px")
                        }
                    })
                }.toString().apply { Log.d(TAG, "Cutout JsonString : $this") }
            }
        }

    @TargetApi(Build.VERSION_CODES.P)
    override fun onChangedCutout(cutout: DisplayCutout) {
        Log.d(TAG, "onChangedCutout")
        cutout.run {
            // The raw insets are copied first because the dim branch shadows safeInsetLeft and
            // safeInsetBottom with adjusted values.
            val safeInsetTopFirst = safeInsetTop
            val safeInsetBottomFirst = safeInsetBottom
            val safeInsetLeftFirst = safeInsetLeft
            val safeInsetRightFirst = safeInsetRight

            if (config.useDim) {
                // 딤 레이아웃과 닫기 버튼이 이미 가진 마진만큼 뺀 여백을 safe area에 적용
                val padding    = viewManager.dimmedLayout?.layoutParams as? ViewGroup.MarginLayoutParams
                // Each inset loses the margin already present and is clamped at zero. An inset of
                // 80 with a margin of 30 gives 50; with a margin of 100 it gives 0. Missing views
                // or non-margin params count as 0.
                val safeInsetLeft   = max(safeInsetLeftFirst   - (padding?.leftMargin    ?: 0), 0)
                val safeInsetBottom = max(safeInsetBottomFirst - (padding?.bottomMargin  ?: 0), 0)

                val closeMargin     = viewManager.closeButton?.layoutParams as? ViewGroup.MarginLayoutParams
                // Top and right are measured against the close button's margins; left and bottom
                // against the dim layout's.
                val topMargin       = max(safeInsetTopFirst   - (closeMargin?.topMargin    ?: 0), 0)
                val rightMargin     = max(safeInsetRightFirst - (closeMargin?.rightMargin  ?: 0), 0)

                viewManager.safeArea?.run {
                    MarginHelper.with(this).apply {
                        restoreOriginMargin()
                        addMargin(safeInsetLeft, topMargin, rightMargin, safeInsetBottom)
                        saveCurrentMargin()
                    }
                }
            } else {
                // The gravities name the sides each view keeps clear of the cutout: the safe area
                // top and bottom, the close button right, the title both sides, and the back
                // button and not-show-today left.
                viewManager.safeArea?.run { MarginHelper.with(this).onChangedCutout(cutout, Gravity.TOP, Gravity.BOTTOM) }

                viewManager.closeButton?.run { MarginHelper.with(this).onChangedCutout(cutout, Gravity.RIGHT) }

                if (config.useTitleBar) viewManager.titleText?.run { MarginHelper.with(this).onChangedCutout(cutout, Gravity.LEFT, Gravity.RIGHT) }

                if (config.useFloatingBackButton) viewManager.floatingBackButton?.run { MarginHelper.with(this).onChangedCutout(cutout, Gravity.LEFT) }
                if (config.useNotShowToday) viewManager.notShowToday?.run { MarginHelper.with(this).onChangedCutout(cutout, Gravity.LEFT) }
                // The controller bar gets the raw left and right insets as padding, not margin.
                if (config.useControllerBar) viewManager.controllerBar?.setPadding(safeInsetLeftFirst, 0, safeInsetRightFirst, 0)
            }

            // The page gets cutout info only in the non-dim layout.
            if (!config.useDim) {
                sendCutoutInfoToWeb(viewManager.webView)
            }
        }
    }
}
