/*
 * Builds and wires the web view screen from one of two layouts, chosen by config.useDim, and looks
 * up every widget by id each time it is read rather than caching it. The init* overrides attach
 * click listeners that act on the current WebView or the controller, and set each widget's
 * visibility from config. Close and error-view clicks first go through overridable hooks, so a
 * subclass can take them over. In dim mode, orientation and keyboard callbacks rewrite the margins
 * of the close button, safe area and dimmed layout, using MarginHelper's saved margins so the
 * keyboard-hidden layout can be put back.
 */
package com.zalvovan.uiview.internal.manager

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.view.RoundRelativeLayout
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

@Suppress("LeakingThis")
open class ViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value
) : BaseViewManager(controller, config) {

    companion object {
        private val TAG = ViewManager::class.java.name
    }

    /**
     * Returned as-is by customViews; it starts null and initCustomViews below does not assign it.
     */
    private var customViewMap: Map<String, View>? = null

    /**
     * Built on first access, so the CutoutManager sees activity and config as they are at that
     * moment.
     */
    override val cutoutManager: BaseCutoutManager? by lazy {
        CutoutManager(activity, this, config)
    }

    /**
     * Each getter calls findViewById on every read, so it reflects the inflated layout and is null
     * when that layout lacks the id.
     */
    override val mainFrame: ViewGroup?
        get() = findViewById<ViewGroup>(R.id.nm_webview_frame)

    override val safeArea: ViewGroup?
        get() = findViewById<ViewGroup>(R.id.nm_webview_safe_area)

    override val dimmedLayout: ViewGroup?
        get() = findViewById<ViewGroup>(R.id.nm_webview_dimmed_area)

    override val titleBar: ViewGroup?
        get() = findViewById(R.id.nm_webview_titlebar)

    override val closeButton: Button?
        get() = findViewById(R.id.nm_webview_close)

    override val titleText: TextView?
        get() = findViewById(R.id.nm_webview_title)

    override val titleUnderline: View?
        get() = findViewById(R.id.nm_webview_title_stroke_view)

    override val controllerBar: ViewGroup?
        get() = findViewById(R.id.nm_webview_controller)

    override val controllerBarBack: View?
        get() = findViewById(R.id.nm_webview_backpressed)

    override val controllerBarForward: View?
        get() = findViewById(R.id.nm_webview_forward)

    override val controllerBarRefresh: View?
        get() = findViewById(R.id.nm_webview_refresh)

    override val controllerBarStop: View?
        get() = findViewById(R.id.nm_webview_stop)

    override val controllerBarBrowser: View?
        get() = findViewById(R.id.nm_webview_browser)

    override val controllerBarShare: View?
        get() = findViewById(R.id.nm_webview_share)

    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_webview_error_layout)

    /**
     * Depends on child order: the image must be child 0 and the text child 1, and a reordered
     * layout gives null through the safe cast instead of throwing.
     */
    override val errorImage: ImageView?
        get() = errorLayout?.getChildAt(0) as? ImageView

    override val errorText: TextView?
        get() = errorLayout?.getChildAt(1) as? TextView

    override val notShowToday: ViewGroup?
        get() = findViewById(R.id.nm_webview_not_show_today)

    override val notShowTodayCheckBox: CheckBox?
        get() = findViewById(R.id.nm_webview_not_show_today_checkbox)

    override val notShowTodayText: TextView?
        get() = findViewById(R.id.nm_webview_not_show_today_text)

    override val floatingBackButton: Button?
        get() = findViewById<Button>(R.id.nm_webview_floating_back)

    override val customViews: Map<String, View>?
        get() = customViewMap

    override val progressBar: ProgressBar?
        get() = findViewById(R.id.nm_webview_progressbar)

    override fun getWebView(): WebView? = findViewById(R.id.nm_webview_webview)

    override fun inflate(): View {
        // Both layouts must define the ids the getters look up, or the matching widgets come back
        // null.
        return inflate(if (config.useDim) R.layout.nm_webview_dimmed else R.layout.nm_webview)
    }

    override fun initClose(button: Button?) {
        button?.setOnClickListener {
            Log.d(TAG, "User Click : closeButton")

            // A subclass returns true from onClickClose to consume the click; the default false
            // lets controller.close run.
            if (!onClickClose()) {
                controller.close()
            }
        }
    }

    protected open fun onClickClose(): Boolean = false

    override fun initControllerBar(
        controllerBar: ViewGroup?,
        backButton: View?,
        forwardButton: View?,
        refreshButton: View?,
        stopButton: View?,
        browserButton: View?,
        shareButton: View?
    ) {

        // webView is read when the click happens, not when the listener is attached, and the
        // canGoBack check turns a click with no history into a no-op.
        backButton?.setOnClickListener {
            Log.d(TAG, "User Click : backButton")

            if (webView?.canGoBack() == true) {
                webView?.goBack()
            }
        }

        forwardButton?.setOnClickListener {
            Log.d(TAG, "User Click : forwardButton")

            if (webView?.canGoForward() == true) {
                webView?.goForward()
            }
        }

        refreshButton?.setOnClickListener {
            Log.v(TAG, "User Click : refreshButton")

            // Refresh and stop swap visibility so only one is on screen: refresh hides itself and
            // shows stop, and stop does the reverse.
            webView?.reload()
            refreshButton.visibility = View.GONE
            stopButton?.visibility = View.VISIBLE
        }

        stopButton?.setOnClickListener {
            Log.v(TAG, "User Click : stopButton")

            webView?.stopLoading()
            stopButton.visibility = View.GONE
            refreshButton?.visibility = View.VISIBLE
        }

        browserButton?.setOnClickListener {
            Log.v(TAG, "User Click : browserButton")

            // The current URL is passed as read, which may be null if nothing has loaded.
            WebViewDeepLinkUtil.startDeepLink(activity, webView?.url)
        }

        shareButton?.setOnClickListener {
            Log.d(TAG, "User Click : shareButton")

            val currentUrl = webView?.url
            // Sharing stops here on a null or empty URL instead of sending an empty link.
            if (currentUrl.isNullOrEmpty()) {
                Log.w(TAG, "share: currentUrl is null")
                return@setOnClickListener
            }

            WebViewUtil.share(activity, currentUrl)
        }

        // Listeners are attached whether or not the bar is used; only visibility, the browser and
        // share enabled states and the initial refresh/stop state depend on config.
        if (config.useControllerBar) {
            controllerBar?.visibility = View.VISIBLE
            syncControllerBarBackForward()
            browserButton?.isEnabled = config.controllerBarConfig.useBrowser
            shareButton?.isEnabled = config.controllerBarConfig.useShare
            toggleRefreshStop(false)
        } else {
            controllerBar?.visibility = View.GONE
        }
    }

    /**
     * Left empty, so custom views get no setup here.
     */
    override fun initCustomViews(map: Map<String, View>?) {}

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        val text = localeContext.getString(R.string.nm_uiview_network_error)
        // The layout's own text stays unless the localized string is non-empty.
        if (!text.isNullOrEmpty()) {
            errorText?.text = text
        }

        errorLayout?.setOnClickListener {
            Log.v(TAG, "errorView click")

            // Same consume rule as close: true from the hook skips the default reload.
            if (!onClickErrorView(errorLayout, errorImage, errorText)) {
                webView?.reload()
            }
        }
    }

    protected open fun onClickErrorView(
        errorLayout: ViewGroup?,
        errorImage: ImageView?,
        errorText: TextView?
    ): Boolean = false

    /**
     * The listener and margin are set only when the button exists, but syncFloatingBack runs in
     * every case.
     */
    override fun initFloatingBack(button: Button?) {
        if (button != null) {
            button.setOnClickListener {
                Log.v(TAG, "User Click : floatingBackButton")

                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                }
            }

            adjustFloatingBackMargin()
        }
        syncFloatingBack()
    }

    protected fun adjustFloatingBackMargin() {
        val app = activity.applicationContext

        val mlp = floatingBackButton?.layoutParams as? MarginLayoutParams
        // Priority is not-show-today first, then dim, then the default dimen; with both
        // useNotShowToday and useDim true the margin is 6dp.
        if (useNotShowToday) {
            mlp?.bottomMargin = Utils.dpToPixel(6f, app)
        } else if (config.useDim) {
            mlp?.bottomMargin =
                WebViewUtil.getDimensionPx(app, R.dimen.nm_webview_dimmed_floating_back_margin)
        } else {
            mlp?.bottomMargin = WebViewUtil.getDimensionPx(app, R.dimen.nm_webview_floating_back_margin)
        }

        // The params are assigned back so the view picks up the changed bottom margin.
        if (floatingBackButton != null && mlp != null) {
            floatingBackButton?.layoutParams = mlp
        }
    }

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        // The dimmed background is tinted with strokeColor from the start.
        syncBorderColor()
    }

    override fun initNotShowToday(
        notShowToday: ViewGroup?,
        notShowTodayCheckBox: CheckBox?,
        notShowTodayText: TextView?
    ) {
        notShowToday?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE

        // Each click on the checkbox calls controller.doNotShowToday.
        notShowTodayCheckBox?.setOnClickListener {
            controller.doNotShowToday()
        }

        notShowTodayText?.apply {
            setOnClickListener {
                // A tap on the label is forwarded to the checkbox, so both paths run the same
                // listener.
                notShowTodayCheckBox?.performClick()
            }

            val text = localeContext.getString(R.string.nm_webview_not_show_today)
            if (!text.isNullOrEmpty()) {
                setText(text)
            }
        }
    }

    override fun initProgressBar(bar: ProgressBar?) {
        // The bar starts hidden whatever the config says.
        bar?.visibility = View.GONE
    }

    override fun initTitleBar(
        titleBar: ViewGroup?,
        titleText: TextView?,
        titleUnderline: View?
    ) {
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        titleUnderline?.apply {
            // Color.parseColor throws IllegalArgumentException if strokeColor is not a color
            // string it can parse.
            setBackgroundColor(Color.parseColor(config.strokeColor))
        }
    }

    override fun initWebView(webView: WebView?) {
        webView?.apply {
            // The controller's clients receive the WebView's page and browser-UI callbacks.
            webViewClient = controller.webViewClient
            webChromeClient = controller.webChromeClient
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // Without dim mode the layout margins are left untouched.
        if (!config.useDim) {
            return
        }

        val resource = activity.resources
        if (resource == null) {
            Log.w(TAG, "resources is null")
            return
        }

        closeButton?.apply {
            val mlp = layoutParams as? MarginLayoutParams
            mlp?.let {
                // Margins come from dimens, which can differ by orientation, and saveOriginMargin
                // runs after they are set so the new values become the saved baseline.
                it.topMargin =
                    resource.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_top)
                it.rightMargin =
                    resource.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_right)
                layoutParams = it
            }

            MarginHelper.with(this).saveOriginMargin()
        }

        dimmedLayout?.apply {
            val mlp = layoutParams as? MarginLayoutParams
            mlp?.let {
                it.topMargin =
                    resource.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                it.bottomMargin =
                    resource.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                it.leftMargin =
                    resource.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                it.rightMargin =
                    resource.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                layoutParams = it
            }

            MarginHelper.with(this).saveOriginMargin()
        }
    }

    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        if (!config.useDim) {
            Log.v(TAG, "not use dim")
            return
        }

        // Null views are skipped; the safe area and dimmed layout get the same treatment.
        val arrayOfView = arrayOf(safeArea, dimmedLayout)
        arrayOfView.forEach { view ->
            if (view == null) return@forEach
            if (keyboardVisible) {
                MarginHelper.with(view).apply {
                    // restoreCurrentMargin runs before saveCurrentMargin, so the margins saved
                    // here are the restored ones and not the zero top and bottom set just below.
                    restoreCurrentMargin()
                    saveCurrentMargin()
                }
                (view.layoutParams as? MarginLayoutParams)?.let {
                    it.topMargin = 0
                    it.bottomMargin = 0
                    view.layoutParams = it
                }
            } else {
                // When the keyboard hides, the margins saved while it was shown are put back.
                MarginHelper.with(view).restoreCurrentMargin()
            }
        }

        // While the keyboard is up, title bar, close button and controller bar are hidden; when it
        // goes away, each returns only if config enables it, and the close button always returns.
        titleBar?.visibility =
            if (!keyboardVisible && config.useTitleBar) View.VISIBLE else View.GONE
        closeButton?.visibility = if (keyboardVisible) View.GONE else View.VISIBLE
        controllerBar?.visibility =
            if (!keyboardVisible && config.useControllerBar) View.VISIBLE else View.GONE

        (dimmedLayout as? RoundRelativeLayout)?.apply {
            // Keyboard hidden gives rounded corners and a full border; keyboard shown gives left
            // and right edges only, and syncBorderColor tints the new drawable with strokeColor.
            setRound(!keyboardVisible)
            setBackgroundResource(
                if (!keyboardVisible) R.drawable.nm_webview_border_full else R.drawable.nm_webview_border_leftright
            )
            syncBorderColor()
        }

    }

    /**
     * SRC_ATOP tints the drawable's own pixels with strokeColor, and nothing happens when the
     * dimmed layout or its background is null.
     */
    private fun syncBorderColor() {
        dimmedLayout?.background?.setColorFilter(
            Color.parseColor(config.strokeColor), PorterDuff.Mode.SRC_ATOP
        )
    }
}
