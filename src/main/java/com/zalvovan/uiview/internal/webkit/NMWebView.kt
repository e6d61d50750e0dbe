/*
 * A WebView subclass that applies one fixed set of cookie, JavaScript, storage and rendering
 * settings from every constructor. It remembers the NM-typed clients handed to the two client
 * setters and forwards fullscreen, title, custom-view and activity-result calls to them; without
 * them, those calls log a warning or do nothing. Scroll changes go to one optional listener.
 * onDestroy detaches, clears and destroys the view, and on pre-P devices also clears a static
 * platform field found by reflection when the class loads.
 */
package com.zalvovan.uiview.internal.webkit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.WebViewBroadcast

import java.lang.reflect.Field

class NMWebView : WebView {

    /**
     * Set only when setWebViewClient receives an NMWebViewClient; passing any other client leaves
     * the previous reference in place.
     */
    private var nmWebViewClient: NMWebViewClient? = null
    private var nmWebChromeClient: NMWebChromeClient? = null

    private var onScrollListener: OnScrollChangeListener? = null

    fun getVerticalScrollOffset(): Int = computeVerticalScrollOffset()

    /**
     * Reports false when no NMWebViewClient has been set.
     */
    fun isError(): Boolean = nmWebViewClient?.isError ?: false

    fun interface OnScrollChangeListener {

        fun onScrollChange(nmWebView: NMWebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context, attrs, defStyleAttr, privateBrowsing) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initialize() {
        // CookieManager is process-wide, so enabling cookies here also affects every other WebView
        // in the app; third-party cookies are enabled only for this instance.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)

            setAcceptThirdPartyCookies(this@NMWebView, true)
        }

        settings.apply {
            javaScriptEnabled = true
            setSupportMultipleWindows(false)

            javaScriptCanOpenWindowsAutomatically = true
            // Appends a fixed token to the platform's default user agent. initialize runs once per
            // instance, so the token is added only once.
            userAgentString = "$userAgentString WebView/4.7.1.2.1"

            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setGeolocationEnabled(true)
            useWideViewPort = true
            loadWithOverviewMode = true

            allowFileAccess = true
            allowContentAccess = true

            setAppCacheEnabled(true)
            @Suppress("DEPRECATION")
            setCacheMode(WebSettings.LOAD_DEFAULT)

            databaseEnabled = true
            domStorageEnabled = true

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                saveFormData = false
            }

            displayZoomControls = false
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY)
        setScrollbarFadingEnabled(true)

        // Remote debugging is a static switch for all WebViews in the process, turned on only
        // while logging is enabled in Configuration.
        if (Configuration.getUseLog()) {
            setWebContentsDebuggingEnabled(true)
        }
    }

    fun isScrollable(): Boolean {
        // Compares the visible height with the full content height; for example, height 800 with
        // range 2400 gives true, and range 800 gives false.
        return height < computeVerticalScrollRange()
    }

    /**
     * Returns false and logs a warning when no NMWebChromeClient has been attached.
     */
    val isFullScreen: Boolean get() {
        val webChromeClient = nmWebChromeClient ?: run {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'isFullScreen()'")
            return false
        }
        return webChromeClient.isFullScreen()
    }

    fun setOnScrollChangeListenerCompat(onScrollListener: OnScrollChangeListener?) {
        this.onScrollListener = onScrollListener
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The listener is called after super, with l and t as the new x and y offsets.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener?.onScrollChange(this, l, t, oldl, oldt)
    }

    /**
     * The view is removed from its parent before destroy(), because WebView expects to be detached
     * from the hierarchy when destroyed; the instance must not be used afterwards.
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy")

        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()

        clearCache(false)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            destroyDrawingCache()
        }
        destroy()

        // Reset the static BrowserFrame.sConfigCallback field on older platforms
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                sConfigCallback?.set(null, null)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)

        if (client is NMWebChromeClient) {
            nmWebChromeClient = client
        }
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)

        if (client is NMWebViewClient) {
            nmWebViewClient = client
        }
    }

    /**
     * Ignored when no NMWebChromeClient has been set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        nmWebChromeClient?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Rebuilds an activity result from broadcast extras. Missing request or result codes read as
     * 0, and a missing extras bundle becomes an empty Bundle.
     */
    fun onActivityResult(extras: Bundle) {
        val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
        val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE)
        val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
        val bundle = extras.getBundle(WebViewBroadcast.EXTRA_EXTRAS)

        val intent = Intent().apply {
            putExtras(bundle ?: Bundle())
            this.data = Uri.parse(data ?: "")
        }

        onActivityResult(requestCode, resultCode, intent)
    }

    fun onHideCustomView() {
        val webChromeClient = nmWebChromeClient ?: run {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'onHideCustomView()'")
            return
        }
        webChromeClient.onHideCustomView()
    }

    /**
     * Sends the title through onReceivedTitle, so it follows the same path as a title reported by
     * the loaded page.
     */
    fun setTitle(title: String?) {
        val webChromeClient = nmWebChromeClient ?: run {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'setTitle()'")
            return
        }
        webChromeClient.onReceivedTitle(this, title)
    }

    companion object {
        private val TAG = NMWebView::class.java.name

        /**
         * Stays null on P and newer, and also when the reflective lookup throws.
         */
        private var sConfigCallback: Field? = null

        /**
         * Runs once when the class is loaded; any lookup failure is swallowed.
         */
        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                try {
                    val sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback")
                    sConfigCallback.isAccessible = true
                    NMWebView.sConfigCallback = sConfigCallback
                } catch (e: Exception) {
                }
            }
        }
    }
}
