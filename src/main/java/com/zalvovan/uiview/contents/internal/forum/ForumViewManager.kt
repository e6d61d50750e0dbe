/*
 * Lays out a forum popup that hosts a lazily created web view, fitting the dimmed content area to
 * a 16:9 box inside the safe area. When the main views are set up, and again on each orientation
 * change, applyRatio either reuses a size cached for that orientation or waits for the safe area's
 * layout to settle, derives the size from a resource percentage, the cutout insets and the
 * close-button margins, and then caches it. moveCloseButton then anchors the close button beside
 * the dimmed area, and the keyboard callback swaps its height between full and the cached value.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.webview.R

class ForumViewManager(controller: WebViewController, config: WebViewConfig.Value) :
	    ViewManager(controller, config) {
    companion object {
        private val TAG = ForumViewManager::class.java.name
    }

    private val webViewDelegate: Lazy<NMWebView>

    /**
     * Cache of the dimmed layout's computed (width, height), keyed by Configuration orientation,
     * so each orientation is measured only once.
     */
    private val dimmedLayoutSize = HashMap<Int, Pair<Int, Int>>()

    /**
     * Main-looper handler shared by every getSize call; its delayed callbacks run on the UI
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private val cutoutManagerDelegate: Lazy<CutoutManager>


    init {
        webViewDelegate = lazy { NMWebView(activity) }

        cutoutManagerDelegate = lazy {
            object : CutoutManager(activity, this@ForumViewManager, config) {
                override fun onChangedCutout(cutout: DisplayCutout) {}
            }
        }
    }


    /**
     * Returns (inset along the long screen axis, inset along the short axis). For example, in
     * portrait with only a top inset of 80 px, cutoutMax is (0, 80) and the swap yields (80, 0);
     * with no cutout info, both values are 0.
     */
    private fun getCutoutLongShortMax(orientation: Int): Pair<Int, Int> {
        val cutoutInfo = cutoutManager?.cutoutInfo
        var cutoutLongShort = if (cutoutInfo != null) {
            val cutoutMax = cutoutInfo.run {
                Pair(Math.max(safeInsetLeft, safeInsetRight),
                        Math.max(safeInsetTop, safeInsetBottom))
            }
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Pair(cutoutMax.second, cutoutMax.first)
            } else {
                Pair(cutoutMax.first, cutoutMax.second)
            }
        } else {
            Pair(0, 0)
        }

        if (cutoutLongShort.first != 0 && cutoutLongShort.second != 0) {
            Log.d(TAG, "cutout : $cutoutLongShort")
        }

        return cutoutLongShort
    }

    // Reports the view's size once layout has stopped changing for 100 ms.
    private fun getSize(view: View, onGetSize: ((width: Int, height: Int) -> Unit)) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Clearing every pending message on the shared handler restarts the 100 ms wait on
                // each new layout pass, so the callback fires only after layout stops changing.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    // Unregistering here makes the size callback fire once per getSize call.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    onGetSize(view.width, view.height)
                }, 100L)
            }
        })
    }

    private fun applyRatio(orientation: Int) {
        val safeArea = safeArea
        if (safeArea == null) {
            Log.e(TAG, "safeArea is null")
            return
        }
        val dimmedLayout = dimmedLayout
        if (dimmedLayout == null) {
            Log.e(TAG, "dimmedLayout is null")
            return
        }

        val layoutParams : ViewGroup.MarginLayoutParams = dimmedLayout.layoutParams as? ViewGroup.MarginLayoutParams ?: run {
            Log.e(TAG, "dimmedLayout layoutParams is null")
            return
        }

        Log.d(TAG, "orientation : $orientation")

        // A cached size skips measuring, so returning to an orientation already laid out applies
        // its size at once.
        val savedSize = dimmedLayoutSize[orientation]
        if (savedSize != null) {
            Log.d(TAG, "savedSize : $savedSize")
            layoutParams.width = savedSize.first
            layoutParams.height = savedSize.second
            dimmedLayout.layoutParams = layoutParams
            safeArea.visibility = View.VISIBLE
        } else {
            val outValue = TypedValue()
            try {
                activity.resources?.getValue(R.dimen.nm_forum_popup_percent, outValue, true)
            } catch (nfe: Resources.NotFoundException) {
                nfe.printStackTrace()
            }
            val percent = outValue.float

            getSize(safeArea) { parentWidth, parentHeight ->
                val isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT)
                val cutoutLongShort = getCutoutLongShortMax(orientation)
                val cutoutLong = cutoutLongShort.first
                val cutoutShort = cutoutLongShort.second

                val parentLong = Math.max(parentWidth, parentHeight)
                val parentShort = Math.min(parentWidth, parentHeight)
                Log.d(TAG, "parentSize : $parentLong, $parentShort")

                // The short side is the smaller of percent of the parent's short side and the room
                // left after the short-axis cutout on both sides; the long side follows at 16:9.
                // For example, with parent 1920x1080, percent 0.8 and no cutout, childShort =
                // min(864, 1080) = 864 and childLong = 864 * 16 / 9 = 1536.
                var childShort = Math.min((parentShort * percent).toInt(), (parentShort - (cutoutShort * 2)))
                var childLong = childShort * 16 / 9

                var margin = activity.run {
                    WebViewUtil.getDimensionPx(this, R.dimen.nm_forum_margin)
                }

                (cutoutLong + activity.run {
                    WebViewUtil.getDimensionPx(this, R.dimen.nm_forum_close_button_size)
                } + activity.run {
                    WebViewUtil.getDimensionPx(this, R.dimen.nm_forum_close_button_margin)
                }).apply {
                    if (this > margin) {
                        margin = this
                        Log.d(TAG, "margin(cutout) : $margin")
                    } else {
                        Log.d(TAG, "margin : $margin")
                    }
                }

                // If the box plus a margin at each end overflows, it is shrunk along the long side
                // and the short side is recomputed at 9:16 with integer truncation. For example,
                // with parentLong 1600 and margin 100, childLong becomes 1400 and childShort
                // becomes 787.
                if (childLong + (margin * 2) > parentLong) {
                    Log.d(TAG, "childSize is over")
                    childLong = parentLong - (margin * 2)
                    childShort = childLong * 9 / 16
                }
                Log.d(TAG, "childSize : $childLong, $childShort")
                layoutParams.apply {
                    // Portrait puts the short side across the width; landscape puts the long side
                    // across it.
                    width  = if (isPortrait) childShort else childLong
                    height = if (isPortrait) childLong else childShort
                }
                // The size is cached before it is applied, so later calls and
                // onKeyboardVisibilityChanged read the same values.
                dimmedLayoutSize[orientation] = Pair(layoutParams.width, layoutParams.height)
                dimmedLayout.layoutParams = layoutParams
                safeArea.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Falls back to landscape when resources or configuration are null.
     */
    private fun getOrientation() = activity.resources?.configuration?.orientation ?: Configuration.ORIENTATION_LANDSCAPE

    private fun moveCloseButton(orientation: Int) {
        val closeButton = closeButton
        if (closeButton == null) {
            Log.e(TAG, "closeButton is null")
            return
        }
        // Rules from the other orientation are removed because the same params object keeps every
        // rule added earlier. Portrait places the button above the dimmed area, flush right;
        // landscape places it to the right, flush top.
        closeButton.layoutParams = (closeButton.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                addRule(RelativeLayout.ABOVE, R.id.nm_webview_dimmed_area)
                addRule(RelativeLayout.ALIGN_RIGHT, R.id.nm_webview_dimmed_area)
                removeRule(RelativeLayout.RIGHT_OF)
                removeRule(RelativeLayout.ALIGN_TOP)
            } else {
                addRule(RelativeLayout.RIGHT_OF, R.id.nm_webview_dimmed_area)
                addRule(RelativeLayout.ALIGN_TOP, R.id.nm_webview_dimmed_area)
                removeRule(RelativeLayout.ABOVE)
                removeRule(RelativeLayout.ALIGN_RIGHT)
            }
        }
    }


    /**
     * Both delegates create their object on first access and return that same instance afterwards.
     */
    override val cutoutManager: BaseCutoutManager?
        get() = cutoutManagerDelegate.value

    override val webView: WebView?
        get() = webViewDelegate.value

    override fun inflate(): View {
        return inflate(R.layout.nm_forum)
    }

    override fun initClose(closeButton: Button?) {
        super.initClose(closeButton)
        // The button is positioned after the base setup has run, using the current orientation.
        moveCloseButton(getOrientation())
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.v(TAG, "User Click : floatingBackButton")
                // Back navigates the web history while there is any; otherwise it closes the popup
                // through the controller.
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    controller.close()
                }
            }
        })
    }

    override fun initMain(popup: ViewGroup?, dimmedArea: ViewGroup?, safeArea: ViewGroup?) {
        super.initMain(popup, dimmedArea, safeArea)
        applyRatio(getOrientation())
    }

    override fun initNotShowToday(frame: ViewGroup?, checkbox: CheckBox?, textView: TextView?) {
        super.initNotShowToday(frame, checkbox, textView)
        // The not-show-today frame stays visible only for Forum.Intro contents.
        if (controller.contents !is Forum.Intro) {
            frame?.visibility = View.GONE
        }
    }

    override fun initWebView(webView: WebView?) {
        super.initWebView(webView)
        (webView?.parent as? ViewGroup?)?.removeView(webView)
        findViewById<ViewGroup>(R.id.nm_webview_webview_frame)?.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        dimmedLayout?.layoutParams = dimmedLayout?.layoutParams?.apply {
            height = if (visible) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                // When the keyboard hides, the height goes back to the cached value for the
                // current orientation, or to WRAP_CONTENT if none is cached.
                dimmedLayoutSize[getOrientation()]?.second ?: ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // setContentView runs first, so applyRatio and moveCloseButton act on the views that are
        // current after it.
        setContentView()
        applyRatio(orientation)
        moveCloseButton(orientation)
    }
}
