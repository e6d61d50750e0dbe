/*
 * Window and dialog helpers for system bar visibility and for resizing content around the
 * keyboard. On API 30 and above, applyAdjustResize pads the dialog content by the IME inset. Below
 * API 30 it uses the window's adjust-resize soft input mode when both bars are shown. Otherwise it
 * installs a global layout listener that sets the content height to the visible frame's bottom
 * minus the content's top on screen. The caller keeps that listener and passes it to
 * releaseForcedAdjustSize, which removes it and restores MATCH_PARENT height.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.zalvovan.Log

object ViewUtil {

    private val TAG: String = ViewUtil::class.java.name

    /**
     * These Dialog overloads find android.R.id.content and delegate to the Window and View
     * versions further down.
     */
    fun applyForcedAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
        val rootView: View? = dialog.findViewById<View>(android.R.id.content)

        return applyForcedAdjustResize(dialog.window, rootView)
    }

    fun getAdjustResizeContentHeight(dialog: Dialog): Int {
        val rootView: View? = dialog.findViewById<View>(android.R.id.content)

        return getAdjustResizeContentHeight(dialog.window, rootView)
    }

    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        //is status and navigation bar visible.
        window?.decorView?.run {
            // When the window, decor view or root insets are missing, the result is (true, true).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return rootWindowInsets?.run {
                    isVisible(WindowInsets.Type.statusBars()) to
                            isVisible(WindowInsets.Type.navigationBars())
                } ?: (true to true)
            } else {
                // Below API 30 one flag decides both values, so the pair is always equal; having
                // LAYOUT_FULLSCREEN set makes both false.
                val visible: Boolean = (systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0
                return visible to visible
            }
        }

        return true to true
    }

    fun releaseForcedAdjustSize(
        dialog: Dialog,
        getAdjustResizeListener: ViewTreeObserver.OnGlobalLayoutListener?
    ) {
        val rootView: View? = dialog.findViewById<View>(android.R.id.content)

        return releaseForcedAdjustSize(rootView, getAdjustResizeListener)
    }

    fun setSystemBarsVisibility(
        window: Window?,
        systemBarsVisibility: Pair<Boolean, Boolean>
    ) {
        window?.run {
            val pair: Pair<Boolean, Boolean> = systemBarsVisibility
            // The first value drives the status bar and the second the navigation bar; only hiding
            // both counts as fullscreen.
            val isFullscreen: Boolean = !pair.first && !pair.second

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The controller may be null, so each bar call is null-safe, while
                // setDecorFitsSystemWindows on the window still runs.
                decorView.windowInsetsController.run {
                    if (pair.first) {
                        this?.show(WindowInsets.Type.statusBars())
                    } else {
                        this?.hide(WindowInsets.Type.statusBars())
                    }

                    if (pair.second) {
                        this?.show(WindowInsets.Type.navigationBars())
                    } else {
                        this?.hide(WindowInsets.Type.navigationBars())
                    }

                    // Only fullscreen turns off fitting system windows and enables swipe-to-show
                    // bars; a later call that shows bars does not undo these.
                    if (isFullscreen) {
                        setDecorFitsSystemWindows(false)
                        this?.systemBarsBehavior =
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
            } else {
                decorView.run {
                    // This path replaces the whole flag set: fullscreen sets the immersive sticky
                    // combination, and any other pair sets VISIBLE, so hiding just one bar shows
                    // both.
                    @Suppress("DEPRECATION")
                    systemUiVisibility =
                        if (isFullscreen) {
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        } else {
                            View.SYSTEM_UI_FLAG_VISIBLE
                        }
                }
            }
        }
    }

    private fun releaseForcedAdjustSize(
        rootView: View?,
        onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener?
    ) {
        Log.d(TAG, "releaseForcedAdjustSize")

        // Without the listener returned by applyForcedAdjustResize nothing is undone, not even the
        // forced height.
        if (onGlobalLayoutListener == null) {
            Log.d(TAG, "onGlobalLayoutListener == null")
            return
        }

        rootView?.run {
            viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            // Clears the height the listener forced so the content fills its parent again.
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            requestLayout()
        }
    }

    fun applyForcedAdjustResize(
        window: Window?,
        view: View?
    ): ViewTreeObserver.OnGlobalLayoutListener? {
        // Registers the listener at once and returns it; a null view logs a warning and returns
        // null with nothing registered.
        return view?.let { contentView ->
            return ViewTreeObserver.OnGlobalLayoutListener {
                Log.d(TAG, "applyForcedAdjustResize")

                val contentHeight: Int = getAdjustResizeContentHeight(window, contentView)

                // A zero height (no decor view) or a height already in effect is skipped, so
                // layout is requested only when the height actually changes.
                if (contentHeight != 0 && contentView.measuredHeight != contentHeight) {
                    Log.d(TAG, "applyForcedAdjustResize : $contentHeight")

                    contentView.layoutParams?.height = contentHeight

                    contentView.requestLayout()
                }
            }.also { listener ->
                contentView.viewTreeObserver?.addOnGlobalLayoutListener(listener)
            }
        } ?: Log.w(TAG, "rootView is null").let { null }
    }

    /**
     * Example: a visible frame bottom of 1200 with the content's top at screen y 100 gives 1100.
     * Without a window or decor view the result is 0, and a null contentView leaves y at 0, which
     * gives the frame bottom.
     */
    fun getAdjustResizeContentHeight(
        window: Window?,
        contentView: View?
    ): Int {
        var contentHeight: Int = 0
        window?.decorView?.run {
            val activityRootViewVisibleHeight: Rect = Rect()

            getWindowVisibleDisplayFrame(activityRootViewVisibleHeight)

            val location: IntArray = intArrayOf(0, 0)

            contentView?.getLocationOnScreen(location)

            contentHeight = activityRootViewVisibleHeight.bottom - location[1]
        }

        return contentHeight
    }

    fun applyAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
        val contentView: View? = dialog.findViewById<View>(android.R.id.content)
        var listener: ViewTreeObserver.OnGlobalLayoutListener? = null

        // No listener is created on API 30 and above, so the result there is null and there is
        // nothing to release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (contentView != null) {
                // pads the bottom of the content by the keyboard height
                contentView.setOnApplyWindowInsetsListener { view, insets ->
                    insets?.getInsets(WindowInsets.Type.ime())?.let {
                        Log.d(TAG, "adjustResize bottom : ${it.bottom}")
                        // Sets left, top and right padding to zero as well as the bottom.
                        view.setPadding(0, 0, 0, it.bottom)
                        insets
                    } ?: run {
                        Log.d(TAG, "inset is null")
                        insets
                    }
                }
            } else {
                Log.d(TAG, "contentView is null")
            }
        } else {
            val systemBarsVisibility: Pair<Boolean, Boolean> = getSystemBarsVisibility(dialog.window)

            // With both bars visible the window's resize mode is used; with either bar hidden the
            // height is forced manually instead.
            if ((systemBarsVisibility.first && systemBarsVisibility.second)) {
                dialog.window?.run {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            } else {
                listener = applyForcedAdjustResize(dialog.window, contentView)
            }
        }

        return listener
    }

    fun pixelToDp(pixel: Int): Int {
        // The result truncates toward zero and uses the system display metrics: 300 px at density
        // 2.625 gives 114.
        return (pixel / Resources.getSystem().displayMetrics.density).toInt()
    }
}
