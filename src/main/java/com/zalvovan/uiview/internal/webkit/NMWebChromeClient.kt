/*
 * Connects a WebView's chrome events to a BaseWebViewController and its host activity. A file
 * chooser request, from the old openFileChooser overloads or from onShowFileChooser, saves its
 * callback and opens an image picker. The host must pass its onActivityResult here, which answers
 * each saved callback and clears it. Full-screen views are detached from their parent and given to
 * the controller, and onHideCustomView takes them down again. JavaScript alerts and confirms
 * become dialogs, popup windows load in the opening WebView, and progress and title changes go to
 * the controller.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil

open class NMWebChromeClient(protected val controller: BaseWebViewController) :
    WebChromeClient() {

    /**
     * Callback for the single-Uri chooser path. It is held while the picker is open, then answered
     * and nulled in onActivityResult.
     */
    private var valueCallback: ValueCallback<Uri>? = null
    /**
     * Array callback from onShowFileChooser. The same activity result answers it after the
     * single-Uri callback.
     */
    private var valueCallbackForLollipop: ValueCallback<Array<Uri>>? = null

    /**
     * Kept so onHideCustomView can detach the view and notify the callback; isFullScreen counts a
     * view with a parent as full screen.
     */
    protected var customView: View? = null
    protected var customViewCallback: CustomViewCallback? = null

    /**
     * The requested orientation is ignored and the call goes to the two-argument variant.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        onShowCustomView(view, callback)
    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        Log.v(TAG, "openFileChooser For Android < 3.0")
        openFileChooserInternal(uploadMsg)
    }

    /**
     * The view is removed from any current parent first, because a View can have only one parent
     * when the controller adds it.
     */
    override fun onShowCustomView(customView: View?, customViewCallback: CustomViewCallback?) {
        Log.v(TAG, "onShowCustomView")

        this.customView = customView
        this.customViewCallback = customViewCallback

        (customView?.parent as ViewGroup?)?.removeView(this.customView)

        controller.addFullScreenView(customView, customViewCallback)
    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        Log.v(TAG, "openFileChooser For For Android 3.0+")
        openFileChooserInternal(uploadMsg)
    }

    protected fun startImageSelectActivity() {
        startImageSelectActivity(null)
    }

    /**
     * The picker always asks for images, whatever accept types the params hold; from params only
     * the multiple-selection mode is read.
     */
    protected fun startImageSelectActivity(params: FileChooserParams?) {
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/*"
        intent.action = Intent.ACTION_OPEN_DOCUMENT

        if (null != params) {
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                Log.d(TAG, "onShowFileCooser: MODE_OPEN_MULTIPLE")
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        // The result goes back to this activity under REQUEST_CODE_FILE_UPLOADER, so the activity
        // must call onActivityResult below.
        val activity = controller.activity
        activity.startActivityForResult(intent, REQUEST_CODE_FILE_UPLOADER)
    }

    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        Log.v(TAG, "openFileChooser For For Android 4.1+")
        openFileChooserInternal(uploadMsg)
    }

    private fun openFileChooserInternal(valueCallback: ValueCallback<Uri>) {
        this.valueCallback = valueCallback
        startImageSelectActivity()
    }

    fun isFullScreen(): Boolean {
        return customView?.parent != null
    }

    /**
     * Results with other request codes are ignored. On cancel or a null intent, the single-Uri
     * callback gets null and the array callback gets an empty array.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_UPLOADER) {
            return
        }

        if (intent == null) {
            Log.w(TAG, "data is null")
        }

        // data is read only when resultCode is RESULT_OK, so a cancelled pick yields null.
        val result = intent?.takeIf {
            resultCode == Activity.RESULT_OK
        }?.data

        valueCallback?.let {
            it.onReceiveValue(result)
            valueCallback = null
        }

        // clipData wins over data. For example, two images picked in multiple mode give a clipData
        // itemCount of 2, and so an array of two Uris; one plain pick gives a one-element array.
        valueCallbackForLollipop?.let {
            val clipData = intent?.takeIf {
                resultCode == Activity.RESULT_OK
            }?.clipData
            it.onReceiveValue(
                if (clipData != null) Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                else if (result == null) arrayOf() else arrayOf(
                    result
                )
            )
            valueCallbackForLollipop = null
        }
    }

    /**
     * Returning true marks the message as handled after it is logged.
     */
    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        Log.w("Console Webview", "${cm.message()} -- From line ${cm.lineNumber()} of ${cm.sourceId()}")
        return true
    }

    /**
     * The popup WebView is never shown. Its client catches the first page start, loads that URL in
     * the opening WebView and stops the popup, so new-window links open in place.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, userGesture: Boolean, message: Message?): Boolean {
        Log.v(TAG, "onCreateWindow")

        val context = view?.context
        // Returns true without sending the message when there is no view or context.
        if (view == null || context == null) {
            Log.w(TAG, "context is null")
            return true
        }

        val currentWebView = view
        val newWebView = WebView(context)
        newWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                currentWebView.loadUrl(url)
                view?.stopLoading()
            }
        }
        // Setting webView on the transport and then sending the message gives the new WebView to
        // the engine; a message without a transport is still sent.
        val transport = message?.obj as? WebView.WebViewTransport
        transport?.apply {
            webView = newWebView
        }
        message?.sendToTarget()

        return true
    }

    /**
     * The view is removed before the callback is told, and then both fields are cleared so
     * isFullScreen returns false.
     */
    override fun onHideCustomView() {
        (customView?.parent as? ViewGroup)?.removeView(customView)
        customViewCallback?.onCustomViewHidden()

        customView = null
        customViewCallback = null
    }

    /**
     * With no Activity, or a finishing one, the result is cancelled so the script is not left
     * waiting. Otherwise both OK and back dismissal confirm the alert.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity = view?.context as? Activity
        if (activity == null) {
            Log.w(TAG, "activity is null")

            result?.cancel()
            return true
        }

        if (activity.isFinishing) {
            Log.w(TAG, "onJsAlert. activity is finishing")

            result?.cancel()
            return true
        }

        DialogUtil.showDialog(activity) {
            it.setMessage(message)
                .setPositiveButton(activity.getString(android.R.string.ok)) { dialog: DialogInterface, which: Int ->
                    result?.confirm()
                }
                .setOnCancelListener {
                    result?.confirm()
                }
        }
        return true
    }

    /**
     * OK confirms, so the script's confirm() returns true; Cancel and back dismissal cancel it, so
     * it returns false.
     */
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity = view?.context as? Activity
        if (activity == null) {
            Log.w(TAG, "activity is null")

            result?.cancel()
            return true
        }

        if (activity.isFinishing) {
            Log.w(TAG, "onJsConfirm. activity is finishing")

            result?.cancel()
            return true
        }

        DialogUtil.showDialog(activity) {
            it.setMessage(message)
                .setPositiveButton(activity.getString(android.R.string.ok)) { dialog, which ->
                    result?.confirm()
                }
                .setNegativeButton(activity.getString(android.R.string.cancel)) { dialog, which ->
                    result?.cancel()
                }
                .setOnCancelListener {
                    result?.cancel()
                }
        }
        return true
    }

    override fun onProgressChanged(view: WebView?, progress: Int) {
        controller.onProgressChanged(view, progress)
    }

    /**
     * Cookies are synced on every title change, after the controller is notified.
     */
    override fun onReceivedTitle(view: WebView?, title: String?) {
        Log.v(TAG, "onReceivedTitle. title: $title")
        controller.onReceivedTitle(view, title)
        CookieUtil.sync()
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        Log.v(TAG, "onShowFileChooser")
        valueCallbackForLollipop = filePathCallback
        startImageSelectActivity(fileChooserParams)
        return true
    }

    companion object {
        /**
         * The tag is WebChromeClient's class name, not this subclass's.
         */
        private val TAG = WebChromeClient::class.java.name
        private const val REQUEST_CODE_FILE_UPLOADER = 40828
    }
}
