/*
 * Detects the soft keyboard for a dialog by watching its decor view's global layout passes and
 * comparing the content height with the root view height. register installs the listener and
 * unregister removes it from the same window's tree observer, so register must come first. Below
 * API 30 it can also keep the dialog and its owner activity in immersive mode while the keyboard
 * is up.
 */
package com.zalvovan.uiview.internal.manager

import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

class KeyboardManager(private val dialog: Dialog) {

    companion object {
        private val TAG = KeyboardManager::class.java.name
        private const val DEBUG = false
    }

    var isKeyboardShowing = false
        private set

    /**
     * Read on every layout pass below API 30, so setting it after register still takes effect.
     */
    var isKeepImmersiveMode = false

    private var latestScreenHeight: Int? = null
    private var latestContentHeight: Int? = null
    private var onGlobalLayoutListener: OnGlobalLayoutListener? = null

    /**
     * 콘텐츠 높이 변화로 키보드 표시 여부를 감지하는 레이아웃 리스너를 등록함
     */
    fun register(onKeyboardVisibilityChangeListener: (Boolean) -> Unit) {
        // If the window or the observer is missing, the method returns without installing
        // anything, and the callback never fires.
        val window = dialog.window ?: run {
            Log.w(TAG, "window is null")
            return
        }
        val contentView = dialog.findViewById<View>(android.R.id.content)
        val viewTreeObserver = window.decorView.viewTreeObserver ?: run {
            Log.w(TAG, "viewTreeObserver is null")
            return
        }

        onGlobalLayoutListener = OnGlobalLayoutListener {
            Log.d(TAG, "onGlobalLayout")

            if (Build.VERSION.SDK_INT < 30) {
                if (isKeepImmersiveMode) {
                    // 키보드가 떠도 시스템 바를 숨긴 상태로 유지
                    ViewUtil.setSystemBarsVisibility(dialog.window, false to false)
                    ViewUtil.setSystemBarsVisibility(dialog.ownerActivity?.window, false to false)

                    // 키보드 표시 중에는 내비게이션 바 숨김 플래그를 토글
                    if (isKeyboardShowing) {
                        // xor flips the hide-navigation bit on each layout pass while the keyboard
                        // shows, rather than setting it.
                        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility xor
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    }
                }
            }

            val screenHeight = window.decorView.rootView.height
            // A new root height, such as after rotation, clears the stored content height. The
            // next pass then reports its state even if the content height matches an earlier one.
            if (latestScreenHeight == null || latestScreenHeight != screenHeight) {
                latestScreenHeight = screenHeight
                latestContentHeight = null
            }

            val contentHeight = ViewUtil.getAdjustResizeContentHeight(dialog.window, contentView)

            // The keyboard counts as shown when the content is under 85% of the root height. With
            // a root of 2000 px, a content height of 1600 is showing and 1800 is not.
            val showing = contentHeight < screenHeight * 0.85f
            // The callback fires only when the content height changes, so repeated layouts at the
            // same height report nothing.
            if (latestContentHeight == null || latestContentHeight != contentHeight) {
                isKeyboardShowing = showing
                onKeyboardVisibilityChangeListener(showing)
                latestContentHeight = contentHeight
            }
        }

        try {
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        } catch (e: IllegalStateException) {
            // viewTreeObserver가 살아있지 않으면 IllegalStateException이 발생할 수 있음
            e.printStackTrace()
        }
    }

    fun unregister() {
        dialog.window?.also { window ->
            window.decorView?.also { decorView ->
                decorView.viewTreeObserver?.also { viewTreeObserver ->
                    viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
                }
            }
        }
    }
}
