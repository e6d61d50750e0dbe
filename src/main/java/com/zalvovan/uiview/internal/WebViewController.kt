/*
 * Runs a web view inside a dialog and ties it to its Contents, listener and config. Lifecycle and
 * app actions arrive as broadcasts through broadcastReceiver, and Contents gets the first chance
 * to handle each one before the default dispatch. That dispatch reaches the web view, the dialog
 * or close. WebView callbacks update UI parts held by the lazily built viewManager. The closing
 * paths in this class end in close, which reports to the listener and dismisses the dialog;
 * onDismiss then cancels pending handler work, releases the resize listener and destroys the web
 * view.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

import java.util.HashMap

open class WebViewController constructor(
    override val activity: Activity,
    val dialog: Dialog,
    override val contents: Contents,
    val listener: OnWebViewEventListener,
    val config: WebViewConfig.Value
): BaseWebViewController {

    companion object {
        private val TAG = WebViewController::class.java.name
    }

    override val contentsName = contents.global.contentsName
    /**
     * Falls back to the contents name when the callback kit name is null or empty.
     */
    override val callbackKitName = contents.callbackKitName.let { callbackKitName ->
        if (callbackKitName.isNullOrEmpty()) contents.global.contentsName else callbackKitName
    }
    val softInputMode = contents.softInputMode
    /**
     * Built on first access, passing this controller, so the first read of contentView or any
     * callback creates the whole view tree.
     */
    val viewManager: BaseViewManager by lazy { contents.getViewManagerInternal(this, config) }

    val contentView: View
        get() = viewManager.contentView
    override val trackingId: String
        get() = contents.trackingId
    override val userData: HashMap<String, String>
        get() = config.userData
    /**
     * Evaluated on every access rather than stored, so each read asks contents again.
     */
    val webViewClient: NMWebViewClient
        get() = contents.getWebViewClientInternal(this)
    val webChromeClient: NMWebChromeClient
        get() = contents.getWebChromeClientInternal(this)

    /**
     * Set only when the soft input mode is adjust-resize, and handed back to ViewUtil in
     * onDismiss.
     */
    private var forcedAdjustSizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Main-looper handler used only for the delayed resume; its queue is cleared before each
     * resume post and on dismiss.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    val url = contents.url

    /**
     * The getter builds a new receiver object on each access, so code that registers and later
     * unregisters it must keep the same instance.
     */
    val broadcastReceiver: WebViewBroadcast.WebViewBroadcastReceiver
        get() = object : WebViewBroadcast.WebViewBroadcastReceiver {
            override fun onReceive(context: Context?, intent: Intent) {
                val extras = intent.extras
                if (extras == null) {
                    Log.w(TAG, "extras is null")
                    return
                }
                Log.d(TAG, extras.toString())
                // A missing action is passed on as an empty string.
                val action = extras.getString(WebViewBroadcast.EXTRA_ACTION) ?: ""
                // When contents returns true, the broadcast is consumed and none of the branches
                // below run.
                if (contents.onReceivedBroadcastInternal(activity, action, extras, this@WebViewController)) {
                    return
                }
                if (action == WebViewBroadcast.ACTION_CALL_ON_CLOSED) {
                    listener.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                } else if (action == WebViewBroadcast.ACTION_CALL_ON_REWARDED) {
                    listener.onEvent(WebViewState.REWARDED, WebViewResult.RESULT_OK)
                } else if (action == WebViewBroadcast.ACTION_CLOSE) {
                    // A close broadcast with a close id closes only the controller whose
                    // trackingId matches; without an id, every receiving controller closes.
                    if (extras.get(WebViewBroadcast.EXTRA_CLOSE_ID) != null && extras.get(WebViewBroadcast.EXTRA_CLOSE_ID) != contents.trackingId) {
                        return
                    }
                    var result: WebViewResult? = null
                    // Int.MIN_VALUE marks an absent code, which makes close get null. For example,
                    // code 0 with no message gives WebViewResult(0, "", data).
                    val code = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE, Int.MIN_VALUE)
                    val message = extras.getString(WebViewBroadcast.EXTRA_MESSAGE)
                    val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
                    if (code != Int.MIN_VALUE) {
                        result = WebViewResult(code, message ?: "", data)
                    }
                    close(result)
                } else if (action == WebViewBroadcast.ACTION_ON_RESUME) {
                    // Dropping earlier posts collapses rapid resumes, so two resumes 100 ms apart
                    // show the dialog once, 300 ms after the second.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({
                        dialog.show()
                        viewManager.webView?.onResume()
                    }, 300L)
                } else if (action == WebViewBroadcast.ACTION_ON_PAUSE) {
                    viewManager.webView?.onPause()
                } else if (action == WebViewBroadcast.ACTION_ON_STOP) {
                    // Hiding keeps the dialog and its web view alive, unlike the dismiss done by
                    // close.
                    dialog.hide()
                } else if (action == WebViewBroadcast.ACTION_ON_DESTROY) {
                    // Closes with a null result.
                    close()
                } else if (action == WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED) {
                    // Only the orientation is carried over; every other field of the new
                    // Configuration keeps its default.
                    onConfigurationChanged(
                        Configuration().also { newConfig ->
                            newConfig.orientation = extras.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                        }
                    )
                } else if (action == WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION) {
                    // not implemented
                } else if (action == WebViewBroadcast.ACTION_ON_SIGNED_SESSION) {
                    // not implemented
                } else if (action == WebViewBroadcast.ACTION_ON_UPDATED_SESSION) {
                    val actionCode = extras.getInt(WebViewBroadcast.EXTRA_ACTION_CODE)
                    // not implemented
                } else if (action == WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT) {
                    (viewManager.webView as? NMWebView)?.onActivityResult(extras)
                } else if (action == WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT) {
                    val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    val permissions = extras.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                    val grantResults = extras.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
                    // not implemented
                } else {
                    Log.w(TAG, "unknown action")
                }
            }
        }

    /**
     * With immersive mode USE, both flags are forced false on the dialog window and the owner
     * activity window, and the argument is ignored. Otherwise, the given pair applies to the
     * dialog window only.
     */
    fun initSystemBarsVisibility(activitySystemBarsVisibility: Pair<Boolean, Boolean>) {
        if (config.useImmersiveSticky == WebViewConfig.ImmersiveMode.USE) {
            ViewUtil.setSystemBarsVisibility(
                dialog.window, Pair(false, false)
            )
            ViewUtil.setSystemBarsVisibility(
                dialog.ownerActivity?.window, Pair(false, false)
            )
            return
        }
        ViewUtil.setSystemBarsVisibility(dialog.window, activitySystemBarsVisibility)
    }

    /**
     * Adjust-resize is handled by a ViewUtil listener instead of the window flag. Any other mode
     * is set directly on the window of the dialog passed in.
     */
    fun initSoftInputMode(dialog: Dialog) {
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            forcedAdjustSizeListener = ViewUtil.applyAdjustResize(dialog)
            return
        }
        dialog.window?.setSoftInputMode(softInputMode)
    }

    /**
     * Without post data the URL is loaded with loadUrl; with post data it is posted with that
     * body.
     */
    open fun loadUrlOnCreate() {
        if (contents.postData == null) {
            viewManager.webView?.loadUrl(url)
        } else {
            viewManager.webView?.postUrl(url, contents.postData ?: byteArrayOf())
        }
    }

    /**
     * The order matters: leave full screen first, then step back through history, and close only
     * when neither applies.
     */
    open fun onBackPressed() {
        if ((viewManager.webView as? NMWebView)?.isFullScreen == true) {
            (viewManager.webView as? NMWebView)?.onHideCustomView()
        } else if (viewManager.webView?.canGoBack() == true) {
            viewManager.webView?.goBack()
        } else {
            onBackPressedClose()
        }
    }

    open fun onBackPressedClose() {
        close()
    }

    fun onConfigurationChanged(newConfig: Configuration?) {
        viewManager.onConfigurationChanged(newConfig)
    }

    open fun onDismiss() {
        // Cancels a pending delayed resume so it cannot show the dialog after it has been
        // dismissed.
        handler.removeCallbacksAndMessages(null)
        ViewUtil.releaseForcedAdjustSize(dialog, forcedAdjustSizeListener)
        (viewManager.webView as? NMWebView)?.onDestroy()
    }

    fun onKeyboardVisibilityChanged(isOpen: Boolean) {
        viewManager.onKeyboardVisibilityChanged(isOpen)
    }

    open fun onOpened() {
        // The listener hears OPENED before contents runs its own open handling.
        listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
        contents.onOpenedInternal(activity, this)
    }

    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        viewManager.run {
            setProgressBarVisible(false)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(true)
            setErrorViewVisible(isError)
            // Cutout info is sent to the page only when dimming is off.
            if (config.useDim.not()) {
                cutoutManager?.sendCutoutInfoToWeb(viewManager.webView)
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        viewManager.run {
            setProgressBarVisible(true)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(false)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.progress = newProgress
    }

    /**
     * The limit is strict: a 50-character title is shown and a 51-character one is blanked.
     */
    override fun onReceivedTitle(view: WebView?, title: String?) {
        // URL-like or overly long titles are shown as empty
        viewManager.titleText?.text = if ((title != null && title.contains("://") || title.isNullOrEmpty() || title.length > 50)) "" else title
    }

    open fun setContentView() {
        dialog.setContentView(contentView)
    }

    override fun addFullScreenView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        // The full-screen view is attached to the main frame.
        viewManager.mainFrame?.addView(view)
    }

    override fun close(result: WebViewResult?) {
        // The listener receives CLOSED only when contents returns a non-null result; the dialog is
        // dismissed either way.
        contents.onClosedInternal(activity, this, result)?.also {
            listener.onEvent(WebViewState.CLOSED, it)
        }
        dialog.dismiss()
    }

    override fun doNotShowToday() {
        // The flag is saved under the contents key before closing, so it is stored even though
        // close fires the close events afterwards.
        WebViewPreference.with(activity, contents.global.preferenceConfig)
            .saveNotShowToday(contents.doNotShowTodayKey)
        close()
    }
}
