/*
 * Base class for web-view contents, where each subclass produces the URL (and optional POST data)
 * to show. loadUrl runs onLoadUrl on a new thread and hands the result back on the main looper,
 * where it either stores url and postData or reports the failure. Protected open hooks are reached
 * by module code through internal …Internal wrappers, so subclasses override one side and the
 * framework calls the other. Each contents has a nested Global singleton registered in the
 * companion map GLOBALS. The companion sends session events to every Global and offers each deep
 * link to them in turn, while Global keeps a per-player skip count that checkSkipCount compares
 * with gmc2SkipCount.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionCallback
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import kotlin.reflect.KClass

/**
 * 콘텐츠 템플릿
 * @warning 이 클래스는 콘텐츠 전용 클래스 입니다.
 * 일반 사용자를 위한 클래스가 아닙니다.
 * ~~~
 * // 컨텐츠 객체 (all - object 클래스)
 * class SampleContents : Contents()
 * object SampleContentsGlobal : Global()
 * ~~~
 */
abstract class Contents {
    // A contents overrides either the property or its getter function (global, defaultConfig,
    // hardwareAcceleration; Global: contentsCode, contentsName, preferenceConfig): each form reads the other.
    open val global: Global get() = getGlobal()
    /**
     * getGlobal reads global and global calls getGlobal, so a subclass must override one of them;
     * with neither overridden the two call each other without end.
     */
    internal open fun getGlobal(): Global = global

    open val defaultConfig: WebViewConfig get() = getDefaultConfig()
    internal open fun getDefaultConfig(): WebViewConfig = defaultConfig

    /**
     * Null by default; a subclass returns a config here to have it exposed through
     * getForcedConfig.
     */
    open val forcedConfig: WebViewConfig? = null
    internal fun getForcedConfig(): WebViewConfig? = forcedConfig

    open val isShowInvisibly = false
    internal fun isShowInvisibly(): Boolean = isShowInvisibly

    /**
     * Defaults to true through getHardwareAcceleration, and isHardwareAcceleration reads this
     * property, so overriding either form changes the value the module sees.
     */
    open val hardwareAcceleration: Boolean get() = getHardwareAcceleration()
    internal open fun getHardwareAcceleration(): Boolean = true
    internal val isHardwareAcceleration: Boolean get() = hardwareAcceleration

    open val adjustResize = true
    internal fun getAdjustResize(): Boolean = adjustResize

    /**
     * Derived from adjustResize: true (the default) gives SOFT_INPUT_ADJUST_RESIZE and false gives
     * SOFT_INPUT_ADJUST_NOTHING, unless a subclass overrides this getter directly.
     */
    open val softInputMode: Int
        get() = if (adjustResize) {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        } else {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        }
    internal fun getSoftInputMode(): Int = softInputMode

    /**
     * Fixed for the life of the instance: a random UUID with dashes removed and upper-cased, so it
     * is 32 hex characters, e.g. 550e8400-e29b-41d4-a716-446655440000 becomes
     * 550E8400E29B41D4A716446655440000. closeThisWebView sends it with its close request.
     */
    internal val trackingId = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
    protected fun getTrackingId(): String = trackingId

    /**
     * Set to true by Global.onShowDeepLink; when true, an unhandled load failure in loadUrl also
     * shows an error dialog.
     */
    internal var fromDeepLink = false
    protected fun setFromDeepLink(fromDeepLink: Boolean) {
        this.fromDeepLink = fromDeepLink
    }

    /**
     * Empty until loadUrl succeeds; a successful result with a null url also leaves it as the
     * empty string.
     */
    internal var url = ""
    protected fun getUrl(): String = url

    /**
     * Written only by loadUrl on success, and replaced by that result's postData even when it is
     * null.
     */
    internal var postData: ByteArray? = null
        private set
    protected fun getPostData(): ByteArray? = postData

    /**
     * Filled from the "callback" query parameter when the contents is opened through a show deep
     * link.
     */
    internal var callbackKitName: String? = null
    /**
     * Holds the last key passed to checkDoNotShowToday, whether or not that check failed.
     */
    internal var doNotShowTodayKey: String? = null
        private set

    /**
     * Created lazily, so the contents code is read from global only when a check helper or
     * subclass first builds a result.
     */
    protected val resultFactory by lazy { WebViewResult.Factory(global.getContentsCode()) }

    /**
     * 오늘하루 보지 않기 옵션
     *
     * @param context   Context
     * @param key       key
     * @param prefix    prefix
     * @return Not Null - URLResult, Null - Not Error !!!!
     */
    protected fun checkDoNotShowToday(context: Context, key: String, prefix: String = ""): URLResult? {
        // The key is stored before the preference lookup, so it is recorded even when the contents
        // is allowed to show.
        doNotShowTodayKey = key
        if (WebViewPreference.with(context, global.getPreferenceConfig()).isNotShowToday(key)) {
            return resultFactory.create(5, errorDetail = prefix).toUrlResult()
        }

        return null
    }

    /**
     * 로그인 체크
     *
     * @return Not Null - URLResult, Null - Not Error !!!!
     */
    protected fun checkSignIn(prefix: String = ""): URLResult? {
        val session = SessionImpl.getInstance()
        // A missing session, a null game token or an empty token all count as signed out and
        // produce the failure result.
        val isSignIn = session?.gameToken != null && session.gameToken!!.isNotEmpty()
        if (!isSignIn) {
            return resultFactory.create(1, errorDetail = prefix).toUrlResult()
        }
        return null
    }

    /**
     * SkipCount 체크
     *
     * @param context Context
     * @return Not Null - URLResult, Null - Not Error !!!!
     */
    protected fun checkSkipCount(context: Context, prefix: String = ""): URLResult? {
        val preference = WebViewPreference.with(context, global.getPreferenceConfig())
        val skipCount = preference.getSkipCount(SessionImpl.getInstance().playerID)
        // Fails when the stored count is at or below the threshold: with the default threshold 3,
        // a count of 2 returns a failure whose value is "2", while a count of 4 returns null.
        if (skipCount <= Global.gmc2SkipCount) {
            return resultFactory.create(6, value = skipCount.toString(), errorDetail = prefix).toUrlResult()
        }
        return null
    }

    protected fun closeThisWebView(result: WebViewResult = WebViewResult.RESULT_OK) {
        WebViewBroadcast.requestClose(result, trackingId)
    }

    /**
     * Called on a background thread by LoadUrlTask, so it must not touch views. It returns either
     * a URL with optional POST data or a failed result, such as one returned by the check helpers.
     */
    protected abstract fun onLoadUrl(context: Context): URLResult

    /**
     * Returning true tells loadUrl the subclass dealt with the failure, so no error dialog is
     * shown and the listener gets no FAILED event.
     */
    protected open fun onLoadUrlFailed(context: Context, result: URLResult, listener: OnWebViewEventListener?): Boolean {
        return false
    }

    protected open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ViewManager(controller, config)
    }

    /**
     * This and the other …Internal functions only forward to the protected hook, giving module
     * code access while subclasses keep overriding the protected version.
     */
    internal fun getViewManagerInternal(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return getViewManager(controller, config)
    }

    protected open fun getWebChromeClient(controller: BaseWebViewController): NMWebChromeClient {
        return NMWebChromeClient(controller)
    }

    internal fun getWebChromeClientInternal(controller: BaseWebViewController): NMWebChromeClient {
        return getWebChromeClient(controller)
    }

    protected open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return NMWebViewClient(controller)
    }

    internal fun getWebViewClientInternal(controller: BaseWebViewController): NMWebViewClient {
        return getWebViewClient(controller)
    }

    /**
     * The returned value replaces the close result, so an override can change or clear it; the
     * default passes it through unchanged.
     */
    protected open fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        return result
    }

    /**
     * The controller-aware overload falls back to the simpler one, so a subclass may override
     * either and is still called.
     */
    protected open fun onClosed(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? {
        return onClosed(activity, result)
    }

    internal fun onClosedInternal(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? {
        return onClosed(activity, controller, result)
    }

    protected open fun onOpened(activity: Activity) {

    }

    /**
     * Same two-level scheme as onClosed: overriding either overload is enough.
     */
    protected open fun onOpened(activity: Activity, controller: BaseWebViewController) {
        onOpened(activity)
    }

    internal fun onOpenedInternal(activity: Activity, controller: BaseWebViewController) {
        onOpened(activity, controller)
    }

    /**
     * broadcast를 받는 함수
     *
     * @param activity Activity 객체
     * @param action Broadcast Action 문자열
     * @param extras Broadcast Bundle 객체
     * @param controller WebViewController 객체
     */
    protected open fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean {
        // The default returns false for every action.
        return false
    }

    internal fun onReceivedBroadcastInternal(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean {
        return onReceivedBroadcast(activity, action, extras, controller)
    }

    /**
     * Wraps the result as a failed URLResult with a null url and null postData.
     */
    protected fun WebViewResult.toUrlResult(): URLResult {
        return URLResult(this)
    }

    /**
     * The extension above compiles to a JVM method toUrlResult(WebViewResult), the same signature
     * as this function, so this one is given a different JVM name to avoid the clash.
     */
    @JvmName("toUrlResultOf")
    protected fun toUrlResult(result: WebViewResult): URLResult = result.toUrlResult()

    /**
     * onLoadUrl runs off the main thread. The callback then runs on the main thread, so url,
     * postData and onLoadedUrl are only touched there.
     */
    internal fun loadUrl(context: Context, listener: OnWebViewEventListener?, onLoadedUrl: () -> Unit) {
        LoadUrlTask(
            { onLoadUrl(context) },
            { result ->
                val failedResult = result.failedResult
                // Failure path: log it, then give the subclass the first chance to handle it.
                if (failedResult != null) {
                    Log.w(TAG, failedResult.message)
                    if (onLoadUrlFailed(context, result, listener)) {
                        return@LoadUrlTask
                    } else if (fromDeepLink) {
                        DialogUtil.showErrorDialog(context as? Activity, failedResult.resultCode)
                    }
                    // Both unhandled cases end here, so the listener sees FAILED whether or not a
                    // dialog was shown.
                    listener?.onEvent(WebViewState.FAILED, failedResult)
                    return@LoadUrlTask
                }

                url = result.url ?: ""
                postData = result.postData
                // Invoked only on success, after url and postData are stored, so the caller can
                // read them.
                onLoadedUrl.invoke()
            }).execute()
    }

    /**
     * The secondary constructors enforce one of two shapes: a failure with no URL data, or URL
     * data with no failure.
     */
    data class URLResult(val failedResult: WebViewResult?, val url: String?, val postData: ByteArray?) {
        constructor(failedResult: WebViewResult) : this(failedResult, null, null)
        constructor(url: String?, postData: ByteArray?) : this(null, url, postData)
    }

    abstract class Global : SessionCallback {
        companion object {
            private val TAG = Global::class.java.name

            /**
             * Read again on every access from the session's "skipCount" value. It falls back to 3
             * when the session or value is missing, the value is empty or not an integer, or it is
             * negative; e.g. "5" gives 5, "-1" gives 3, and "abc" gives 3 with a warning.
             */
            val gmc2SkipCount: Int
                get() {
                    val skipCountString = SessionImpl.getInstance()?.getUrl("skipCount")
                    var skipCount: Int
                    if (skipCountString.isNullOrEmpty()) {
                        skipCount = 3
                    } else {
                        try {
                            val parsedValue = Integer.parseInt(skipCountString)
                            skipCount = if (parsedValue >= 0) parsedValue else 3
                        } catch (e: NumberFormatException) {
                            skipCount = 3
                            Log.w(TAG, "Invalid skipCount : $skipCountString")
                        }
                    }

                    return skipCount
                }
        }

        open val disableSetConfig = false
        internal fun getDisableSetConfig(): Boolean = disableSetConfig

        open val contentsCode: Int get() = getContentsCode()
        internal open fun getContentsCode(): Int = contentsCode

        open val preferenceConfig: WebViewPreference.Config get() = getPreferenceConfig()
        internal open fun getPreferenceConfig(): WebViewPreference.Config = preferenceConfig

        open val waitForGMC2Loaded = false
        internal fun getWaitForGMC2Loaded(): Boolean = waitForGMC2Loaded

        /**
         * Built lazily from contentsCode, like the Contents-level factory, for the deep-link error
         * results.
         */
        protected val resultFactory by lazy { WebViewResult.Factory(contentsCode) }

        /**
         * Returning null (the default) makes onShowDeepLink do nothing for the link.
         */
        protected open fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
            return null
        }

        open val contentsName: String get() = getContentsName()
        internal open fun getContentsName(): String = contentsName

        /**
         * Reads the "location" query parameter: "?location=2" gives 2, while a missing or
         * non-integer value gives -9999.
         */
        protected fun getLocation(uri: Uri): Int {
            var location = -9999
            try {
                location = Integer.parseInt(uri.getQueryParameter("location") ?: "-9999")
            } catch (e: NumberFormatException) {
            }

            return location
        }

        protected open fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController {
            return WebViewController(activity, dialog, contents, listener, config)
        }

        internal fun getWebViewControllerInternal(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController {
            return getWebViewController(activity, dialog, contents, listener, config)
        }

        override fun onCreatedSession() {
        }

        /**
         * Returning true claims the link and stops the companion from offering it to later
         * Globals. A null activity or uri is also claimed, so no other Global sees it.
         */
        protected open fun onDeepLink(activity: Activity?, uri: Uri?): Boolean {
            if (activity == null) {
                Log.w(TAG, "activity is null")
                return true
            }

            if (uri == null) {
                Log.w(TAG, "onDeepLink: uri is null")
                return true
            }

            val host = uri.host
            // Links for another contents name return false so the next Global can try them.
            if (host != getContentsName()) {
                return false
            }

            // A matching host with no path is claimed and reported with an error dialog.
            if (uri.path == null || uri.path!!.isEmpty()) {
                val result = resultFactory.create(11, fromDeepLink = true)
                Log.w(TAG, result.message)
                DialogUtil.showErrorDialog(activity, result.resultCode)
                return true
            }

            when (uri.path) {
                "/show" -> {
                    onShowDeepLink(activity, uri)
                    return true
                }
                "/callback" -> {
                    // The plugin's deep-link listener gets CLOSED with RESULT_OK once and is then
                    // cleared, so a repeated callback link finds nothing to notify.
                    val listener = WebViewPlugin.onDeepLinkListener
                    listener?.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                    WebViewPlugin.onDeepLinkListener = null
                    return true
                }
                "/close" -> {
                    // The closeId query parameter fills the slot that closeThisWebView fills with
                    // a trackingId, and the close result is null.
                    WebViewBroadcast.requestClose(null, uri.getQueryParameter("closeId"))
                    return true
                }
            }

            // Any other path goes to onOtherDeepLink. If that returns false an error dialog is
            // shown, but the link is still claimed.
            if (!onOtherDeepLink(activity, uri)) {
                val result = resultFactory.create(12, fromDeepLink = true)
                Log.w(TAG, result.message)
                DialogUtil.showErrorDialog(activity, result.resultCode)
            }

            return true
        }

        internal fun onDeepLinkInternal(activity: Activity?, uri: Uri?): Boolean {
            return onDeepLink(activity, uri)
        }

        override fun onInitializedSession() {
        }

        protected fun onInvalidLocation(activity: Activity, location: Int) {
            // The invalid location is passed as the result value, so it appears in the logged
            // message.
            val result = resultFactory.create(7, fromDeepLink = true, value = location.toString())
            Log.w(TAG, "[${getContentsName()}] ${result.message}")
            DialogUtil.showErrorDialog(activity, result.resultCode)
        }

        protected open fun onOtherDeepLink(activity: Activity, uri: Uri): Boolean {
            return false
        }

        protected open fun onShowDeepLink(activity: Activity, showPathUri: Uri) {
            // All three query parameters are read before the contents is created, and the listener
            // lambda captures them.
            val callbackKitName = showPathUri.getQueryParameter("callback")
            val closeKitName = showPathUri.getQueryParameter("close")
            val closeId = showPathUri.getQueryParameter("closeId")
            val contents = getContentsForShowDeepLink(activity, showPathUri)
            if (contents == null) {
                return
            }
            // Set before show so a load failure shows a dialog and the callback kit name travels
            // with the contents.
            contents.fromDeepLink = true
            contents.callbackKitName = callbackKitName

            WebView.contents(contents)
                .listener { state, _ ->
                    when (state) {
                        WebViewState.FAILED -> {
                            Log.d(TAG, "onDeepLink ${getContentsName()} Failed")
                        }
                        // Once the web view opens, a non-empty close kit name starts that kit's
                        // close deep link, with closeId, through the application context.
                        WebViewState.OPENED -> {
                            Log.d(TAG, "onDeepLink ${getContentsName()} Opened")
                            if (closeKitName.isNullOrEmpty()) {
                                return@listener
                            }

                            Log.d(TAG, "start close $closeKitName deeplink.")
                            WebViewDeepLinkUtil.startDeepLink(
                                activity.applicationContext,
                                WebViewDeepLinkUtil.getCloseUri(closeKitName, closeId)
                            )
                        }
                        // Every rewarded event starts the rewarded deep link.
                        WebViewState.REWARDED -> {
                            Log.d(TAG, "onDeepLink ${getContentsName()} Rewarded")
                            WebViewDeepLinkUtil.startDeepLink(
                                activity,
                                WebViewDeepLinkUtil.getRewardedUri()
                            )
                        }
                        // On close, a non-empty callback kit name starts that kit's callback deep
                        // link; otherwise nothing more happens.
                        WebViewState.CLOSED -> {
                            Log.d(TAG, "onDeepLink ${getContentsName()} Closed")
                            if (callbackKitName.isNullOrEmpty()) {
                                return@listener
                            }

                            Log.d(TAG, "start callback deeplink.")
                            WebViewDeepLinkUtil.startDeepLink(
                                activity,
                                WebViewDeepLinkUtil.getCallbackUri(callbackKitName)
                            )
                        }
                    }
                }
                .show()
        }

        /**
         * Does nothing without a skipCountKey; otherwise each sign-in raises the current player's
         * stored count by one.
         */
        override fun onSignedSession() {
            if (preferenceConfig.skipCountKey == null) {
                return
            }
            val application = ActivityManager.getInstance().applicationContext
            var skipCount = WebViewPreference.with(application, preferenceConfig).getSkipCount(SessionImpl.getInstance()?.playerID)
            skipCount++

            WebViewPreference.with(application, preferenceConfig).setSkipCount(SessionImpl.getInstance()?.playerID, skipCount)
        }

        override fun onUpdatedSession(type: Int) {
            if (preferenceConfig.skipCountKey == null) {
                return
            }
            // For update types 4 and 3 the count is pushed above the threshold. With threshold 3,
            // a count of 1 becomes 4 and a count of 7 becomes 8, so a later checkSkipCount passes.
            if (type == 4 || type == 3) {
                val application = ActivityManager.getInstance().applicationContext
                val preference = WebViewPreference.with(application, preferenceConfig)
                var skipCount = preference.getSkipCount(SessionImpl.getInstance().playerID)

                if (skipCount <= gmc2SkipCount) {
                    skipCount = (gmc2SkipCount + 1).toLong()
                } else {
                    skipCount++
                }

                preference.setSkipCount(SessionImpl.getInstance().playerID, skipCount)
            }
        }
    }

    /**
     * Runs the first lambda on a fresh thread and passes its result to the second lambda on the
     * main thread.
     */
    protected class LoadUrlTask(
        private val doInBackgroundTask: () -> URLResult,
        private val onPostExecuteTask: (URLResult) -> Unit)
        : Runnable {

        /**
         * Written by the worker thread before the message is sent, and read only by the
         * main-thread handler.
         */
        private var mResult: URLResult? = null
        fun execute() {
            // Each call starts a new thread, so executing the same task twice runs the background
            // work twice.
            Thread(this).start()
        }

        override fun run() {
            mResult = doInBackgroundTask.invoke()
            // The message only signals completion; the handler ignores its what value and reads
            // mResult.
            mResultHandler.sendEmptyMessage(0)
        }

        /**
         * Bound to the main looper, so onPostExecuteTask always runs on the UI thread.
         */
        private val mResultHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                onPostExecuteTask.invoke(mResult!!)
            }
        }
    }

    companion object {
        private val TAG = Contents::class.java.name

        /**
         * Created on first access and keyed by contents class; every session event and deep link
         * is sent through its entries.
         */
        internal val GLOBALS: HashMap<KClass<*>, Global> by lazy {
            GlobalContentsMap()
        }

        /**
         * Looks up the Global by naming convention: for com.example.SampleContents it loads
         * com.example.SampleContentsGlobal and reads its static INSTANCE field, which a Kotlin
         * object declaration provides.
         */
        internal fun getGlobalContentsPair(contentsCls: KClass<*>): Pair<KClass<*>, Global> {
            val globalName = "${contentsCls.java.name}Global"
            val globalObject = try {
                Class.forName(globalName).getField("INSTANCE").get(null)
            } catch (e: ClassNotFoundException) {
                throw ClassNotFoundException("$globalName\uB97C \uAD6C\uD604\uD574\uC8FC\uC138\uC694. ex. object NewContentsObject: Contents.Global()")
            } catch (e: NoSuchFieldException) {
                throw NoSuchFieldException("$globalName\uB294  object \uD074\uB798\uC2A4\uC5EC\uC57C \uD569\uB2C8\uB2E4. ex. object NewContentsObject: Contents.Global()")
            }

            // A class that exists but is not a Global ends in a NullPointerException with an
            // explanatory message.
            val global = globalObject as? Global
            if (global == null) {
                throw NullPointerException("$globalName\uB294 Contents.Global\uC744 \uC0C1\uC18D\uBC1B\uC544\uC57C\uD569\uB2C8\uB2E4. ex. object NewContentsObject: Contents.Global()")
            }

            return contentsCls to global
        }

        /**
         * 신규 컨텐츠를 등록하는 함수
         *
         * @param contentsCls            Contents클래스
         * @param contentsGlobal        Contents.Global을 상속받은 object클래스
         * @warning contentsGlobal객체는 반드시 object클래스여야한다.
         * ~~~
         * // 컨텐츠 객체 (all - object 클래스)
         * class SampleContents : Contents()
         * object SampleContentsGlobal : Global()
         * ~~~
         */
        fun registerContents(contentsCls: KClass<*>, contentsGlobal: Global) {
            // Registering the same class again replaces its earlier Global.
            GLOBALS[contentsCls] = contentsGlobal
        }

        internal fun onCreatedSession() {
            // Every registered Global receives the event; the order follows the map's iteration.
            GLOBALS.forEach {
                it.value.onCreatedSession()
            }
        }

        internal fun onDeepLink(activity: Activity?, uri: Uri?) {
            GLOBALS.forEach {
                // Stops at the first Global that claims the link, so at most one handles it; if
                // none claims it, nothing happens.
                if (it.value.onDeepLinkInternal(activity, uri)) {
                    return@onDeepLink
                }
            }
        }

        internal fun onInitializedSession() {
            GLOBALS.forEach {
                it.value.onInitializedSession()
            }
        }

        internal fun onSignedSession() {
            GLOBALS.forEach {
                it.value.onSignedSession()
            }
        }

        internal fun onUpdatedSession(type: Int) {
            GLOBALS.forEach {
                it.value.onUpdatedSession(type)
            }
        }
    }
}
