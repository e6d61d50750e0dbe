/*
 * Builds the start URL for one of three forum kinds and forwards the forum page's log requests as
 * platform logs. onLoadUrl checks sign-in and then picks a redirect URL by type. Official asks the
 * network for a cafe id. Guild joins the game code and guild id. Intro first passes enable, skip
 * and notice checks. The redirect URL is then wrapped as redirect_url in the session's ovenUrl,
 * along with callType and the common cookies. onOpened stores the open time, which the close log
 * built in onClosed reads.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumConfig
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.contents.internal.forum.ForumViewManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

open class Forum
    /**
     * The constructor is private, so only the nested Official, Guild and Intro classes create
     * forums; guildId stays null for every kind except Guild.
     */
    private constructor(private val type: Int, private val guildId: String? = null) : Contents() {

    /** 포럼 타입 */
    class Official : Forum(ForumGlobal.TYPE_OFFICIAL)
    // The guild id is passed straight through and later joined into the redirect path by
    // onLoadUrl.
    class Guild(guildId: String) : Forum(ForumGlobal.TYPE_GUILD, guildId)
    class Intro : Forum(ForumGlobal.TYPE_INTRO)


    companion object {
        private val TAG = Forum::class.java.name
        private const val LOG_ID = 600
    }

    /** 포럼 열린 시간 */
    private var openedTime: Long = 0
    /** 오픈 로그는 1회만 전송해야 함 */
    private var isSendOpenedLog = false

    override val defaultConfig = WebViewConfig()

    // These settings are applied on top of any caller config: no title or controller bar, a dim
    // background, a floating back button and a progress bar.
    override val forcedConfig: WebViewConfig? = WebViewConfig().useTitleBar(false).useControllerBar(false).useDim(true).strokeColor("#006DCD").useFloatingBackButton(
            true).useProgressBar(true).useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /** 포럼 닫힘 로그 전송 로직 */
    private fun sendCloseLog() {
        val nmConf = ConfigurationImpl.getInstance()
        val gameCode = nmConf.gameCode
        // Official and Intro both have no guildId, so both report type 10; Guild reports 20.
        val forumType = if (guildId == null) 10 else 20
        val pid = SessionImpl.getInstance().playerID
        val remainTime = openedTime - System.currentTimeMillis()
        val map = hashMapOf<String, Any>("gameCode" to gameCode,
                "forumType" to forumType,
                "pid" to pid,
                "callType" to 0,
                "remainTime" to remainTime,
                "trackingId" to trackingId)
        // Detail id 7 under LOG_ID 600 marks the close event, and trackingId is always attached.
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 7, map)
    }

    /**
     * cafe id 로 접근할 수 있는 url 을 만들어서 return
     */
    private fun makeCafeIdUrl(cafeId: String): String {
        // The cafe id becomes one extra path segment on the forum base URL; a base ending in
        // /forum with cafe id abc yields .../forum/abc.
        return Uri.parse(ForumConfig.forumWebViewUrl).buildUpon().appendPath(cafeId).build().toString()
    }

    private fun sendLog(logId: Int, logDetailId: Int, param: Map<String, Any>) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, param)
    }

    // Reads logId, logDetailId and the JSON logDes from the deep-link query. When these are
    // missing they default to "0", "0" and "{}", so a request without logId parses as 0 and is
    // dropped by the LOG_ID check.
    private fun sendLog(uri: Uri) {
        val strLogId = uri.getQueryParameter("logId") ?: "0"
        val strLogDetailId = uri.getQueryParameter("logDetailId") ?: "0"
        val strLogDes = uri.getQueryParameter("logDes") ?: "{}"
        var logId: Int
        val logDetailId: Int
        try {
            logId = Integer.parseInt(strLogId)
            logDetailId = Integer.parseInt(strLogDetailId)
            val param = Utils.toMap(JSONObject(strLogDes))
            // Only forum logs with id 600 are forwarded; any other id is parsed and then silently
            // ignored.
            if (logId == LOG_ID) {
                // 포럼 (근거) 로그 (600)
                if (logDetailId == 6) {
                    // 포럼 (근거) Opened (6) 로그는 한번만 보내야 한다.
                    if (!isSendOpenedLog) {
                        // trackingId is added only to the opened log; the other forwarded logs
                        // keep just the page's own logDes fields.
                        param["trackingId"] = trackingId
                        sendLog(logId, logDetailId, param)
                        // The flag is set after sending, so a reload that asks for the opened log
                        // again sends nothing.
                        isSendOpenedLog = true
                    }
                } else {
                    sendLog(logId, logDetailId, param)
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
       return object : NMWebViewClient(controller) {
           /**
            * A URL whose scheme, host nmwebview and path sendlog all match is logged. Loading
            * still goes through super in every case, so super alone decides the return value.
            */
           override fun onPageLoading(view: WebView?, url: String?): Boolean {
               val uri = Uri.parse(url ?: "")
               if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                       && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                       && WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                   sendLog(uri)
               }
               return super.onPageLoading(view, url)
           }
       }
    }

    override val global: Contents.Global get() = ForumGlobal

    override fun getViewManager(controller: WebViewController,
                                config: WebViewConfig.Value): BaseViewManager {
        return ForumViewManager(controller, config)
    }

    override fun onClosed(activity: Activity,
                          controller: BaseWebViewController,
                          result: WebViewResult?): WebViewResult? {
        sendCloseLog()
        return super.onClosed(activity, controller, result)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // The labeled do-while(false) lets break@url jump to the generic failure result (code 2)
        // at the end. Every successful path returns from inside the block.
        url@do {
            // Check sign
            checkSignIn()?.let {
                // When checkSignIn gives a result, it is returned as is and no URL is built.
                return@onLoadUrl it
            }

            // Make redirect url
            val redirectUrl: String

            // Without a forum base URL no forum type can build a redirect, so this check comes
            // before the type switch.
            if (ForumConfig.forumWebViewUrl.isEmpty()) {
                Log.d(TAG, "forumWebViewUrl is empty")
                break@url
            }

            when (type) {
                ForumGlobal.TYPE_OFFICIAL -> {
                    // Get cafe id
                    val response = ForumNetwork.getCafeIdSync()

                    // Check return code
                    if (response.resultCode != 0) {
                        // A failure whose code equals the factory's code for 14 is reported as
                        // cafe-not-exist. The original code and message are kept in the text; code
                        // 14 with message m gives "(14) m".
                        if (response.resultCode == resultFactory.create(14).resultCode) {
                            // 에러코드를 카페 없음 에러코드로 변환하여 리턴
                            return@onLoadUrl toUrlResult(
                                    resultFactory.create(
                                            WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST, null,
                                            false, null, "(" + response.resultCode + ") " +
                                            response.message))
                        }
                        // Any other non-zero code returns the network response itself.
                        return@onLoadUrl toUrlResult(response)
                    }

                    // Get data
                    val data = response.data
                    // Response data that is not a String becomes an empty cafe id rather than
                    // failing.
                    val cafeId = data as? String ?: ""

                    redirectUrl = makeCafeIdUrl(cafeId)
                }
                ForumGlobal.TYPE_GUILD -> {
                    // The path segment is the game code, an underscore and the guild id; game code
                    // G1 and guild 42 give G1_42.
                    redirectUrl = Uri.parse(ForumConfig.forumWebViewUrl).buildUpon().appendPath(
                            Configuration.getGameCode() + "_" + guildId).build().toString()
                }
                ForumGlobal.TYPE_INTRO -> {
                    // Get platform value config
                    if (!(SessionImpl.getInstance().getUrl("forumIntroEnable").equals(other = "true", ignoreCase = true))) {
                        return@onLoadUrl toUrlResult(
                                resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INTRO_DISABLE))
                    }

                    // Openings from a deep link skip both the skip-count and the don't-show-today
                    // checks.
                    if (!fromDeepLink) {
                        // Check skip count
                        checkSkipCount(context)?.let {
                            return@onLoadUrl it
                        }
                        // Check don't show today
                        checkDoNotShowToday(context, ForumConfig.forumWebViewUrl)?.let {
                            return@onLoadUrl it
                        }
                    }

                    // Check forum api url
                    if (ForumConfig.forumApiUrl.isEmpty()) {
                        Log.d(TAG, "forumApiUrl is empty")
                        break@url
                    }

                    // Check init notice exist
                    if (!ForumNetwork.isInitNoticeExist) {
                        // The notice state is fetched synchronously only while it is marked
                        // uninitialized; ForumGlobal clears that mark on session init, on some
                        // session updates and on language change.
                        ForumNetwork.updateNoticeExistSync()
                    }

                    // Check return code
                    if (ForumNetwork.noticeExistReturnCode != 0) {
                        val res = resultFactory.create(
                                14, null,
                                false, null, "returnCode : " + ForumNetwork.noticeExistReturnCode)

                        return@onLoadUrl toUrlResult(res)
                    }

                    // Check notice exist
                    if (!ForumNetwork.noticeExist) {
                        return@onLoadUrl toUrlResult(
                                resultFactory.create(
                                        WebViewResult.RESULT_CODE_FORUM_NOTICE_EMPTY))
                    }

                    // Get cafe id
                    val cafeIdFromOven = ForumNetwork.noticeExistCafeId
                    // A notice that exists but has a null or empty cafe id is reported as
                    // cafe-not-exist.
                    if (cafeIdFromOven.isNullOrEmpty()) {
                        return@onLoadUrl toUrlResult(
                                resultFactory.create(
                                        WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST))
                    }

                    redirectUrl = makeCafeIdUrl(cafeIdFromOven)
                }
                else -> return@onLoadUrl toUrlResult(
                        resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE, null,
                                false, null, type.toString()))
            }

            // Append query parameter
            var url = SessionImpl.getInstance().getUrl("ovenUrl")
            // A missing ovenUrl falls through to the generic code-2 failure.
            if (url.isNullOrEmpty()) {
                Log.w(TAG, "ovenUrl is null")
                break@url
            }
            // appendQueryParameter encodes the redirect URL, so its own query characters stay
            // inside the redirect_url value.
            val builder = Uri.parse(url).buildUpon().appendQueryParameter(
                    "redirect_url", redirectUrl)
            builder.appendQueryParameter("callType", "0")
            // Append common cookie
            val commonCookes = SessionImpl.getInstance().commonCookies
            // Each common cookie is added as its own query parameter, by key and value.
            for (entry in commonCookes.entries) {
                builder.appendQueryParameter(entry.key, entry.value)
            }
            url = builder.build().toString()
            return URLResult(url, null)
        } while (false)

        return toUrlResult(resultFactory.create(2))
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        super.onOpened(activity, controller)
        // The open time is stored after super.onOpened and is read later by sendCloseLog.
        openedTime = System.currentTimeMillis()
    }

}
