/*
 * Shows a Contents object in a WebViewDialog. A caller gets an instance from contents(), may chain
 * config() and listener(), then calls show(), which either shows at once or queues the show on the
 * SessionImpl queue while the session status is NONE or INITIALIZING. Two companion maps are
 * shared by all instances: per-class preset configs, written by setConfig() and read once at
 * construction, and per-class flags that block a second show while one is pending. buildConfig()
 * layers the default, view, web, gmc2 and forced configs, and close() requests closing through
 * WebViewBroadcast.
 */
package com.zalvovan.uiview

import android.app.Activity
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import kotlin.reflect.KClass

class WebView(private val contents: Contents) {

    companion object {

        const val VERSION = "4.7.1.2.1"

        internal val TAG: String = WebView::class.java.name

        /**
         * Keyed by getContentsName(), so subclasses whose superclass name lacks "Contents" share
         * their superclass's preset.
         */
        private val contentsPreConfig = HashMap<String, WebViewConfig>()

        /**
         * Keyed by the runtime class name, not getContentsName(); true from queuing a show until
         * the wrapped listener sees OPENED, CLOSED or FAILED.
         */
        private var isWaitingForShow = HashMap<String, Boolean>()

        /**
         * WebView API. Provides an opportunity to specify the contents to be shown.
         *
         * @param contents the contents object
         * @return [WebView] object.
         */
        @JvmStatic
        fun contents(contents: Contents) = WebView(contents)

        @JvmStatic
        fun contents(url: String?) = WebView(CommonWebView(url))

        /**
         * API that sets the default view configuration of the WebView.
         *
         * @param contentsCls class of $(Contents)
         * @param webViewConfig
         */
        @JvmStatic
        fun <T : Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            val msg = "Parameters\n" +
                    "Contents : ${contentsCls.simpleName}, " +
                    "WebViewConfig : $webViewConfig"

            Log.APICalled("void WebView.setConfig()", msg)
            Log.d(TAG, msg)

            // When the class's global entry has disableSetConfig set, the stored preset stays as
            // it is, including when buildConfig() tries to save one.
            val global = Contents.GLOBALS[contentsCls.kotlin]
            if (global != null && global.disableSetConfig) {
                Log.d(TAG, "DisableSetConfig")
                return
            }

            contentsPreConfig[getContentsName(contentsCls)] = webViewConfig
        }

        fun <T : Contents> setConfig(contentsCls: KClass<out T>, webViewConfig: WebViewConfig) =
            setConfig(contentsCls.java, webViewConfig)

        /**
         * Example: a subclass of CommonWebView has a superclass name that doesn't contain the
         * case-sensitive "Contents", so it maps to CommonWebView's name; a class that directly
         * extends Contents maps to its own name.
         */
        private fun <T : Contents> getContentsName(c: Class<out T>): String =
            if (c.superclass == null || c.superclass!!.name.contains("Contents")) c.name else c.superclass!!.name

        @JvmStatic
        fun close() {
            Log.APICalled("void WebView.close()", null)

            WebViewBroadcast.requestClose()
        }
    }

    private val resultFactory by lazy {
        WebViewResult.Factory(contents.global.contentsCode)
    }

    /**
     * Read once here, so a setConfig() call made after this instance exists does not reach it.
     */
    private var preConfig = contentsPreConfig[getContentsName(contents::class.java)]

    private var config: WebViewConfig? = null
    private var listener: OnWebViewEventListener? = null

    /**
     * The view config comes from this instance's config when it has one set, otherwise from the
     * class preset, while the web config always comes from this instance's config; gmc2 values
     * follow, and forcedConfig is applied last so it overrides everything before it.
     */
    internal fun buildConfig(): WebViewConfig.Value {
        val builder = this.contents.defaultConfig
        builder.apply {
            val config =
                if (this@WebView.config?.isSetViewConfig() == true) this@WebView.config.also {
                    Log.d(TAG, "buildConfig : viewConfig $it")
                }
                else this@WebView.preConfig.also {
                    Log.d(TAG, "buildConfig: preViewConfig $it")
                }

            updateViewConfig(config)
            updateWebConfig(this@WebView.config)

            setByGMC2()
            contents.forcedConfig?.let { forcedConfig ->
                Log.d(TAG, "buildConfig: forcedConfig $forcedConfig")
                update(forcedConfig)
            }
        }

        // Stores the built builder as the class preset so later instances start from it; deep-link
        // shows leave the preset alone.
        if (!contents.fromDeepLink) {
            setConfig(contents::class.java, builder)
        }

        return builder.build()
    }

    private fun showImmediately() {
        // Every terminal state clears the pending flag, so the next show() for this class is not
        // rejected as a duplicate.
        val listener = OnWebViewEventListener.addCallback(
            this.listener,
            mapOf(
                WebViewState.CLOSED to {
                    isWaitingForShow[contents::class.java.name] = false
                },
                WebViewState.FAILED to {
                    isWaitingForShow[contents::class.java.name] = false
                },
                WebViewState.OPENED to {
                    isWaitingForShow[contents::class.java.name] = false

                    if (!contents.fromDeepLink) {
                        WebViewPlugin.onDeepLinkListener = this.listener
                    }
                }
            )
        )

        val activityManager = ActivityManager.getInstance()
        // Without a current activity the show fails at once and no dialog is created.
        val activity = activityManager.activity ?: run {
            resultFactory.create(3).apply {
                Log.w(TAG, message)
            }.also {
                listener.onEvent(WebViewState.FAILED, it)
            }

            return
        }

        // The callback runs after loading and re-checks the activity and any open dialog, since
        // both can change while loading.
        contents.loadUrl(activity, listener) {
            if (activity.isFinishing) {
                resultFactory.create(10).apply {
                    Log.w(TAG, message)
                }.also {
                    listener.onEvent(WebViewState.FAILED, it)
                }

                return@loadUrl
            }

            if (!contents.fromDeepLink && WebViewDialog.isShowing(contents)) {
                resultFactory.create(8).apply {
                    Log.w(TAG, message)
                }.also {
                    listener.onEvent(WebViewState.FAILED, it)
                }

                return@loadUrl
            }

            // The dialog is always shown; for invisible contents it is hidden right afterwards.
            activity.runOnUiThread {
                val dialog = WebViewDialog(activity, contents, listener, buildConfig())
                dialog.show()

                if (contents.isShowInvisibly) {
                    dialog.hide()
                }
            }
        }
    }

    private fun showWhenLoadedGMC2() {
        // A show for this class is already queued or opening, so this one fails.
        if (isWaitingForShow[contents::class.java.name] == true) {
            val result = resultFactory.create(9)
            Log.e(TAG, result.message)
            listener?.onEvent(WebViewState.FAILED, result)
            return
        }

        val sessionImpl = SessionImpl.getInstance()

        if (sessionImpl.status == SessionStatus.NONE ||
            sessionImpl.status == SessionStatus.INITIALIZING
        ) {
            // When the class's global setting doesn't allow waiting, the show fails; with no
            // listener set the failure is only logged.
            if (contents.global.waitForGMC2Loaded) {
                Log.d(TAG, "session not initialized. waiting...")

                Log.d(TAG, "SessionImpl.getInstance().queue.add(show)")
                isWaitingForShow[contents::class.java.name] = true

                SessionImpl.getInstance().queue.add {
                    Log.d(TAG, "reserved show start")
                    showImmediately()
                }
            } else {
                val result = resultFactory.create(3)
                Log.e(TAG, result.message)
                listener?.onEvent(WebViewState.FAILED, result)
            }
        } else {
            showImmediately()
        }
    }

    fun config(config: WebViewConfig) = this.apply {
        this@WebView.config = config
    }

    fun listener(onWebViewEventListener: OnWebViewEventListener) = this.apply {
        // Wraps the caller's listener to log each state before forwarding it.
        this@WebView.listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Log.d(TAG, "WebView.show_callback ${state.name}")
                Log.APICallback("void WebView.show()", state.name)
                onWebViewEventListener.onEvent(state, result)
            }
        }
    }

    fun show() {
        val msg = "Parameters\n" +
                "Contents : ${contents.global.contentsName}"

        Log.APICalled("void WebView.show()", msg)
        Log.d(TAG, msg)

        showWhenLoadedGMC2()
    }
}
