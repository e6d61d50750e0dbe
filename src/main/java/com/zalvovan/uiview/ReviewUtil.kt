/*
 * Reads and sets status and navigation bar visibility as a (status, navigation) pair of booleans,
 * where true means shown. On Android R and newer it uses the WindowInsets API per bar. Below R it
 * uses the legacy systemUiVisibility flags, which treat both bars as one. The getter returns the
 * pair shape the setter accepts.
 */
package com.zalvovan.uiview

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
 * Common util for reading and setting system bars visibility (status bar, navigation bar)
 */
internal object ReviewUtil {
    /**
     * Returns (true, true) when the window or its decor view is null, so callers always get a
     * pair.
     */
    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        return window?.decorView?.let { decorView ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Root insets can be null, for example before the view is attached, and then both
                // bars count as visible.
                decorView.rootWindowInsets?.let {
                    it.isVisible(WindowInsets.Type.statusBars()) to
                        it.isVisible(WindowInsets.Type.navigationBars())
                } ?: run {
                    true to true
                }
            } else {
                @Suppress("DEPRECATION")
                val isFullscreen = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
                // Below R only the FULLSCREEN flag is read, so both values are always equal: flag
                // set gives (false, false).
                !isFullscreen to !isFullscreen
            }
        } ?: (true to true)
    }

    fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) {
        window?.let { mainWindow ->
            val useFullscreenMode = !systemBarsVisibility.first && !systemBarsVisibility.second
            val decorView = mainWindow.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowInsetsController = decorView.windowInsetsController
                if (systemBarsVisibility.first) {
                    windowInsetsController?.show(WindowInsets.Type.statusBars())
                } else {
                    windowInsetsController?.hide(WindowInsets.Type.statusBars())
                }

                if (systemBarsVisibility.second) {
                    windowInsetsController?.show(WindowInsets.Type.navigationBars())
                } else {
                    windowInsetsController?.hide(WindowInsets.Type.navigationBars())
                }

                if (useFullscreenMode) {
                    // Lets hidden bars reappear briefly by swipe; the behavior is left unchanged
                    // when any bar is shown.
                    windowInsetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                if (useFullscreenMode) {
                    @Suppress("DEPRECATION")
                    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                } else {
                    // A mixed pair such as (true, false) lands here below R, clearing all flags
                    // and showing both bars.
                    @Suppress("DEPRECATION")
                    decorView.systemUiVisibility = 0
                }
            }
        }
    }
}
