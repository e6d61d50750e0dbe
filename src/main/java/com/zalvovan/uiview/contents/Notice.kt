package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * Notice class.<br>
 * Wrapper class for Notice view.
 */
internal open class Notice : LocationContents {
    class Intro : Notice(10001)
    class InGame : Notice(10002)

    /**
     * Because the constructor is private, only the nested Intro and InGame classes can create
     * instances, so location is always one of their two codes.
     */
    private constructor(location: Int) : super(location)

    companion object {
        private val TAG = Notice::class.java.name
    }

    /**
     * Set in onOpened and read in onClosed; it stays 0 if the view closes without having opened.
     */
    private var openedTime: Long = 0

    override val global: Contents.Global
        get() = NoticeGlobal

    /**
     * The defaults are no title bar, dimmed background and a floating back button. Each
     * byGMC2Boolean key replaces its matching setting through the callback when that key supplies
     * a value.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .useDim(true)
        .useFloatingBackButton(true)
        .byGMC2Boolean("useGNB") { config, value ->
            Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            config.useTitleBar(value)
        }
        .byGMC2Boolean("useDim") { config, value ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean("noticeFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a noticeFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }
        .byGMC2StrokeColor()

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // Null is parsed as an empty string so that uri is never null in the query lookups
                // below.
                val uri = Uri.parse(url?:"")

                // RUN WINDOW
                if (url != null && url.contains("run://")) {
                    Log.d(TAG, "RUN WINDOW")
                    val activity = view?.context as? Activity
                    if (activity == null) {
                        Log.w(TAG, "context is not Activity")
                        return false
                    }

                    if (url.contains("?")) {
                        val gameCode = url.split("?")[0].substring(6)
                        val packageName = try {
                            uri.getQueryParameter("packageName")
                        } catch (e: UnsupportedOperationException) {
                            e.printStackTrace()
                            null
                        }

                        Log.v(TAG, "gameCode : $gameCode")
                        Log.v(TAG, "packageName : $packageName")

                        // With no package name, the dialog is driven by the session's
                        // "gameInfoUrl" and the game code. Otherwise, it uses the package name
                        // directly.
                        if (packageName.isNullOrEmpty()) {
                            val gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl")
                            DialogUtil.showRunOrInstallGame(activity, gameInfoUrl, gameCode, 0, null)
                        } else {
                            DialogUtil.showRunOrInstallGame(activity, packageName, 0)
                        }
                        NoticeLog.sendRunGameLog(gameCode)
                        return true
                    } else {
                        Log.d(TAG, "gameCode is null or empty")
                        return true
                    }
                }

                val type = URLType[url, NoticeGlobal.contentsName]
                if (type != null) {
                    when (type) {
                        URLType.SHOW -> {
                            val openUrl = uri.getQueryParameter("url")
                            if (!openUrl.isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                        URLType.RUN -> {
                            val runGameCode = uri.getQueryParameter("gamecode")
                            if (!runGameCode.isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                        URLType.OLD_SHOW, URLType.OLD_REWARD, URLType.OLD_WEB_SHOP, URLType.OLD_PASTE, URLType.OTHER_KIT, URLType.MARKET, URLType.APP_EVENT -> {
                            NoticeLog.sendDeepLinkLog()
                        }

                        URLType.DEFAULT -> {
                            // Only mobileNotice pages other than this notice's own URL count as
                            // deep links, so reloading the list itself is not logged.
                            if (url != null && url.contains("mobileNotice") && url != this@Notice.url) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                        else -> {}
                    }
                }


                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onLoadUrl(context: Context): URLResult {
        checkSignIn()?.let { return it }
        val session = SessionImpl.getInstance()
        val url = session.getUrl("noticeUrl")

        if (!url.isNullOrEmpty()) {
            // Only Intro (10001) applies the gating checks. InGame goes straight to building the
            // URL.
            if (location == 10001) {
                if (!fromDeepLink) {
                    // A load that comes from a deep link skips the skip-count and
                    // do-not-show-today checks but still checks the notice count.
                    checkSkipCount(context)?.let { return it }
                    checkDoNotShowToday(context, url)?.let { return it }
                }
                /* notice count */
                with(NoticeGlobal) {
                    // The count is fetched synchronously only once; later loads reuse the cached
                    // values.
                    if (!isInitNoticeCount) {
                        updateNoticeCountSync()
                    }

                    // A returnCode of 0 or -1 is accepted. Any other code ends the load with
                    // result 14, carrying that code in the error info.
                    if (returnCode != 0 && returnCode != -1) {
                        return toUrlResult(resultFactory.create(14, errorInfo = "returnCode : $returnCode"))
                    }

                    if (totalNoticeCount == 0) {
                        return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY))
                    }
                }
            }
            // Appends the game code and then "list" as path segments. For example, a base path
            // /notice with game code G becomes /notice/G/list.
            val webUrl: String = Uri.parse(url).buildUpon().appendPath(Configuration.getGameCode()).appendPath("list").build().toString()
            Log.v(TAG, "url :$webUrl")
            /* set cookie */
            val cookie = session.getCookieForPromotionView()
            // The cookies are set before the URL is returned, so the page request carries them.
            CookieUtil.setZalvovanCookies(context, cookie)
            return URLResult(webUrl, null)
        }

        // Reached only when "noticeUrl" is null or empty, and it returns result code 2.
        return toUrlResult(resultFactory.create(2))
    }

    override fun onOpened(activity: Activity) {
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        // for log
        NoticeLog.sendClosedLog(openedTime)
        return super.onClosed(activity, result)
    }
}
