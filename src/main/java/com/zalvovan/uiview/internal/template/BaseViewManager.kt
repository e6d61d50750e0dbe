/*
 * Builds and drives the on-screen parts of a web view screen, leaving layout inflation and
 * per-widget setup to subclasses. Reading contentView inflates a view if none is set; whenever it
 * sees a different view instance it clears the lookup cache, re-runs every init hook in a fixed
 * order and re-applies the cutout manager to mainFrame. Subclasses usually resolve their abstract
 * widget properties through findViewById, which reads contentView. The remaining public methods
 * update widget state from config flags and the web view's navigation history.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface

import java.util.HashMap

abstract class BaseViewManager(
    protected val controller: WebViewController,
    protected val config: WebViewConfig.Value,
) {
    companion object {
        private val TAG: String = BaseViewManager::class.java.name
    }

    // Subclasses reach these through the getter functions too (webView, useNotShowToday: either form is overridden)
    internal fun getController(): WebViewController = controller
    internal fun getConfig(): WebViewConfig.Value = config

    val activity: Activity = controller.activity

    protected open val useNotShowToday: Boolean get() = getUseNotShowToday()
    internal open fun getUseNotShowToday(): Boolean = config.useNotShowToday

    /**
     * Hash of the view that was last initialized; a mismatch with the current view triggers the
     * init pass.
     */
    private var contentViewHashCode: Int = 0
    private var _contentView: View? = null

    /**
     * Widget ids mapped to views already found in the current content view; emptied whenever a new
     * view is initialized.
     */
    private val foundViews: HashMap<Int, View> = HashMap()

    /** 로컬라이징 다국어 지원 */
    protected val localeContext: Context by lazy {
        WebViewUtil.getLocaleContext(controller.activity)
    }

    /**
     * View조작
     */
    val contentView: View
        get() {
            if (null == _contentView) {
                Log.d(TAG, "contentView first inflate")
                _contentView = inflate()
            }

            // A View's default hashCode is based on identity, so any newly set view instance, even
            // one from the same layout, fails this check and gets initialized.
            if (contentViewHashCode != _contentView.hashCode()) {
                Log.d(TAG, "contentViewHashCode not matched")

                // The hash is stored before initViews because the init hooks read widget
                // properties that reach contentView again; the nested read then matches and does
                // not re-enter initialization.
                contentViewHashCode = _contentView.hashCode()
                foundViews.clear()
                initViews()
                cutoutManager?.init(mainFrame)  // 뷰 재생성 시 노치 컷아웃 대응
            }

            return _contentView!!
        }

    abstract val mainFrame: ViewGroup?

    abstract val safeArea: ViewGroup?

    abstract val dimmedLayout: ViewGroup?

    open val webView: WebView? get() = getWebView()
    internal open fun getWebView(): WebView? = webView

    abstract val titleBar: ViewGroup?

    abstract val titleText: TextView?

    abstract val titleUnderline: View?

    abstract val closeButton: Button?

    abstract val progressBar: ProgressBar?

    abstract val errorLayout: ViewGroup?

    abstract val errorImage: ImageView?

    abstract val errorText: TextView?

    abstract val floatingBackButton: Button?

    abstract val notShowToday: ViewGroup?

    abstract val notShowTodayCheckBox: CheckBox?

    abstract val notShowTodayText: TextView?

    abstract val controllerBar: ViewGroup?

    abstract val controllerBarBack: View?

    abstract val controllerBarForward: View?

    abstract val controllerBarRefresh: View?

    abstract val controllerBarStop: View?

    abstract val controllerBarBrowser: View?

    abstract val controllerBarShare: View?

    abstract val cutoutManager: BaseCutoutManager?

    abstract val customViews: Map<String, View>?

    protected abstract fun inflate(): View

    /**
     * Only successful lookups are cached, so a missing id is searched again on every call. The
     * cast is unchecked, so asking for the wrong type fails only where the result is used.
     */
    protected fun <T : View?> findViewById(id: Int): T? {
        var view: View? = foundViews[id]
        if (null == view) {
            view = contentView.findViewById<View?>(id) ?: return null
            foundViews[id] = view
        }
        return view as T?
    }

    protected fun inflate(layoutId: Int): View {
        // Inflated without a parent, so the caller decides where the returned view is attached.
        return LayoutInflater.from(activity).inflate(
            layoutId,
            null
        )
    }

    /**
     * View생성 (내부적 view생성 시작점)
     */
    fun setContentView(layoutId: Int) {
        setContentView(inflate(layoutId))
    }

    protected fun reinflate(layoutId: Int) {
        setContentView(layoutId)
    }

    /**
     * View조작 (내부적, 게터를 사용)
     */
    fun setContentView(view: View = inflate()) {
        // Storing the view alone does nothing; initialization happens when contentView is read at
        // the end, after the controller has been told.
        _contentView = view

        controller.setContentView()
        contentView
    }

    private fun initViews() {
        // Runs before the subclass hooks, so initWebView already finds the script interface and
        // the extended user agent in place.
        initDefault()

        initMain(mainFrame, safeArea, dimmedLayout)
        initClose(closeButton)
        initTitleBar(titleBar, titleText, titleUnderline)
        initProgressBar(progressBar)
        initWebView(webView)
        initErrorView(errorLayout, errorImage, errorText)
        initFloatingBack(floatingBackButton)
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)
        initControllerBar(
            controllerBar,
            controllerBarBack,
            controllerBarForward,
            controllerBarRefresh,
            controllerBarStop,
            controllerBarBrowser,
            controllerBarShare,
        )
        initCustomViews(customViews)
    }

    private fun initDefault() {
        webView?.let {
            // Pages can call the interface's methods from script through the global object
            // "native".
            it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native")
        }

        /* userAgent 확장 */
        val userAgent = config.extraUserAgent
        if (null != userAgent) {
            webView?.settings?.let {
                // The extra value is appended after a single space, e.g. default "A" with extra
                // "B" becomes "A B".
                it.userAgentString = "${it.userAgentString} $userAgent"
            }
        }
        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    abstract fun initMain(
        frameLayout: ViewGroup?,
        safeLayout: ViewGroup?,
        dimmedLayout: ViewGroup?,
    )

    abstract fun initWebView(webView: WebView?)

    abstract fun initTitleBar(titleBar: ViewGroup?, title: TextView?, titleUnderline: View?)

    abstract fun initClose(closeButton: Button?)

    abstract fun initProgressBar(progressBar: ProgressBar?)

    abstract fun initErrorView(
        errorLayout: ViewGroup?,
        errorImage: ImageView?,
        errorText: TextView?,
    )

    abstract fun initFloatingBack(floatingBackButton: Button?)

    abstract fun initNotShowToday(
        notShowToday: ViewGroup?,
        notShowTodayCheckBox: CheckBox?,
        notShowTodayText: TextView?,
    )

    abstract fun initControllerBar(
        controllerBar: ViewGroup?,
        controllerBarBack: View?,
        controllerBarForward: View?,
        controllerBarRefresh: View?,
        controllerBarStop: View?,
        controllerBarBrowser: View?,
        controllerBarShare: View?,
    )

    abstract fun initCustomViews(customViews: Map<String, View>?)

    open fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration is reported as ORIENTATION_UNDEFINED rather than skipped.
        onOrientationChanged(
            newConfig?.orientation ?: Configuration.ORIENTATION_UNDEFINED
        )
    }

    abstract fun onOrientationChanged(orientation: Int)

    abstract fun onKeyboardVisibilityChanged(visible: Boolean)

    /**
     * 컨트롤바
     */
    fun syncControllerBarBackForward() {
        // Each button is enabled only when its config flag is on and the web view has history that
        // way; with no web view it is disabled.
        controllerBarBack?.let {
            it.isEnabled = if (config.controllerBarConfig.useBack) webView?.canGoBack() ?: false else false
        }
        controllerBarForward?.let {
            it.isEnabled = if (config.controllerBarConfig.useForward) webView?.canGoForward() ?: false else false
        }
    }

    fun syncFloatingBack() {
        // Shown only when the controller bar is off, the floating button is enabled in config and
        // the page can go back; otherwise it is removed from layout.
        floatingBackButton?.let {
            it.visibility = if (!config.useControllerBar
                && config.useFloatingBackButton
                && (webView?.canGoBack() ?: false)
            ) View.VISIBLE else View.GONE
        }
    }

    fun toggleRefreshStop(isCurrentLoading: Boolean) {
        // With refresh turned off, stop stays visible but disabled and refresh is hidden, whatever
        // isCurrentLoading says.
        if (!config.controllerBarConfig.useRefresh) {
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarStop?.isEnabled = false
            controllerBarRefresh?.visibility = View.GONE
            controllerBarRefresh?.isEnabled = false
            return
        }

        controllerBarStop?.isEnabled = true
        controllerBarRefresh?.isEnabled = true
        if (isCurrentLoading) { // show refresh
            controllerBarRefresh?.visibility = View.VISIBLE
            controllerBarStop?.visibility = View.GONE
        } else { // show stop
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarRefresh?.visibility = View.GONE
        }
    }

    fun setErrorViewVisible(isVisible: Boolean) {
        if (isVisible) {
            webView?.visibility = View.GONE
            // INVISIBLE, unlike GONE, keeps the title's space so the title bar layout does not
            // shift.
            titleText?.visibility = View.INVISIBLE
            errorLayout?.visibility = View.VISIBLE
            // Loading stops once the error view is up; hiding it again does not restart loading.
            webView?.stopLoading()
        } else {
            webView?.visibility = View.VISIBLE
            titleText?.visibility = View.VISIBLE
            errorLayout?.visibility = View.GONE
        }
    }

    fun setProgressBarVisible(isVisible: Boolean) {
        // Shown only when the caller asks for it and config enables the progress bar.
        val visibility = if (isVisible && config.useProgressBar) View.VISIBLE else View.GONE
        progressBar?.visibility = visibility
    }
}
