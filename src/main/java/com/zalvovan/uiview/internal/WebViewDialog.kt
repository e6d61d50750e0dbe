/*
 * Shows a Contents item in a full-screen web dialog and hands loading, back presses, keyboard
 * changes and teardown to a WebViewController built by contents.global. Construction prepares the
 * WebView data directory, the window flags, the system bar state, the cutout mode and the session
 * cookies before anything is shown. onCreate sets the controller's view, registers the broadcast
 * receiver and the keyboard listener, then loads the URL. dismiss undoes those registrations and
 * restores the activity's bars. A shared map tracks which trackingIds are open per contents name.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.epicgames.ue4.DisplayCutoutHelper
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.manager.KeyboardManager
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast

open class WebViewDialog(
    private val activity: Activity,
    contents: Contents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value,
) : Dialog(activity, THEME) {

    companion object {
        private val TAG = WebViewDialog::class.java.name

        val THEME: Int = android.R.style.Theme_Material_NoActionBar

        /**
         * Keyed by contentsName; remove drops one matching trackingId, and emptied lists stay in
         * the map.
         */
        private val showingMap = HashMap<String, ArrayList<String>>()

        private fun addShowing(contents: Contents) {
            showingMap.getOrPut(contents.global.contentsName) { arrayListOf() }.add(contents.trackingId)
        }

        private fun removeShowing(contents: Contents) {
            showingMap[contents.global.contentsName]?.remove(contents.trackingId)
        }

        @Suppress("unused")
        internal fun isShowing(contents: Contents): Boolean {
            // A name never added, or whose list has emptied, gives 0 and so false.
            return (showingMap[contents.global.contentsName]?.size ?: 0) > 0
        }
    }

    /**
     * First read in init, after the data directory suffix is set, so the controller is built
     * during construction.
     */
    private val controller: WebViewController by lazy {
        contents.global.getWebViewControllerInternal(activity, this, contents, listener, config)
    }
    private val keyboardManager: KeyboardManager by lazy { KeyboardManager(this) }
    private val receiver: WebViewBroadcast.WebViewBroadcastReceiver by lazy { controller.broadcastReceiver }
    /**
     * First read in init, before show, so it holds the activity's bar state from before the
     * dialog; dismiss restores that state.
     */
    private val activitySystemBarsVisibility by lazy { ViewUtil.getSystemBarsVisibility(activity.window) }

    init {
        // 메인 프로세스가 아니면 WebView 데이터 디렉터리 접미사 설정
        // (before the controller and the cookies below start WebView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (activity.packageName != processName) {
                try {
                    // The catch lets a dialog open even when WebView in this process was already
                    // started.
                    WebView.setDataDirectorySuffix(processName ?: "")
                } catch (e: IllegalStateException) {
                    // an earlier dialog of this process started WebView, with the suffix already set
                }
            }
        }

        setOwnerActivity(activity)
        window?.also { window ->
            window.requestFeature(Window.FEATURE_NO_TITLE)
            if (config.useDim) {
                window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#b3000000")))
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

            if (Build.VERSION.SDK_INT < 30) {
                @Suppress("DEPRECATION")
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                )
            }
        }

        controller.initSystemBarsVisibility(activitySystemBarsVisibility)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.attributes?.let { attributes ->
                DisplayCutoutHelper.setCutoutMode(attributes, activity.window?.attributes?.layoutInDisplayCutoutMode)
            }
        }

        // Forum contents skip the common session cookies.
        if (contents !is Forum) {
            // 공통 세션 쿠키 설정
            CookieUtil.setZalvovanCookies(activity, SessionImpl.getInstance().commonCookies)
        }
    }

    override fun show() {
        // The window is non-focusable only while super.show() adds it, and regains focus right
        // after.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    override fun dismiss() {
        Log.d(TAG, "dismiss")
        WebViewBroadcast.unregisterReceiver(receiver)
        keyboardManager.unregister()
        // Restoring the activity's bars and the controller's dismiss work is posted to the UI
        // thread, whichever thread calls dismiss.
        activity.runOnUiThread {
            ViewUtil.setSystemBarsVisibility(activity.window, activitySystemBarsVisibility)

            controller.onDismiss()
        }
        removeShowing(controller.contents)

        // All cleanup above runs before super.dismiss, so it still happens if this throws and the
        // exception is swallowed.
        try {
            super.dismiss()
        } catch (e: Exception) {
            return
        }
    }

    override fun onBackPressed() {
        // super is not called, so back never closes the dialog unless the controller does it.
        controller.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The controller is told of opening before super.onCreate and before its view is attached.
        controller.onOpened()

        Log.d(TAG, "onCreate")

        addShowing(controller.contents)

        super.onCreate(savedInstanceState)

        setContentView(controller.contentView)

        controller.initSoftInputMode(this)

        WebViewBroadcast.registerReceiver(receiver)

        keyboardManager.run {
            // When neither value of the dialog's bar pair is true, the keyboard manager keeps
            // immersive mode.
            if (!ViewUtil.getSystemBarsVisibility(window).run { first || second }) {
                isKeepImmersiveMode = true
            }
            register { enable ->
                Log.d(TAG, "keyboard : $enable")
                controller.onKeyboardVisibilityChanged(enable)
            }
        }

        Log.d(TAG, "WebViewDialog url : ${controller.url}")
        Log.d(TAG, "cookie : ${CookieManager.getInstance().getCookie(controller.url)}")

        // The URL loads last, once cookies, the content view, the receiver and the keyboard
        // listener are in place.
        controller.loadUrlOnCreate()
    }
}
