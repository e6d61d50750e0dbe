/*
 * Holds the notice count that the server reports for the current game and market, and maps notice
 * deep links to notice contents. A session reset clears the count. Signing in fetches it again,
 * and so do session updates of types 1 and 2. updateNoticeCount sends a POST request with
 * marketType. On a successful response it parses totalCount and rtnCode into the shared fields and
 * sets isInitNoticeCount. updateNoticeCountSync wraps that asynchronous fetch in
 * WebViewUtil.toSync and submits once the callback has run.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil
import org.json.JSONException
import org.json.JSONObject

object NoticeGlobal : Contents.Global() {
    private val TAG = NoticeGlobal::class.java.name
    const val LOCATION_INTRO = 10001
    const val LOCATION_INGAME = 10002

    /**
     * Set to true only after a successful HTTP response is handled, even when its body fails to
     * parse.
     */
    internal var isInitNoticeCount = false

    internal var totalNoticeCount = 0

    /**
     * -99 is the reset value, and it is also stored when the response body cannot be parsed.
     */
    internal var returnCode = -99

    /**
     * The callback runs on both the failure and success paths, so a caller waiting in
     * updateNoticeCountSync is always released.
     */
    private fun updateNoticeCount(callback: (() -> Unit)? = null) {
        Log.d(TAG, "Request noticeCount")
        val webviewUrl = SessionImpl.getInstance().getUrl("webviewUrl")
        val gameCode = Configuration.getGameCode()
        val marketType = Configuration.getMarket()
        // With webviewUrl W and game code G this yields W/mobileNotice/G/getNoticeCount.
        val url = StringBuffer().append(webviewUrl).append("/mobileNotice/").append(gameCode).append("/getNoticeCount").toString()

        val params = HashMap<String, String>().apply {
            put("marketType", marketType)
        }

        val request = HttpAsyncTask(url, "POST")
        request.execute(params, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                // On failure the count fields keep their previous values and isInitNoticeCount is
                // not set.
                if (!result.isSuccess) {
                    callback?.invoke()
                    return
                }

                // A null response becomes an empty string, and JSONObject rejects it with a
                // JSONException, so info ends up null.
                val info = try {
                    JSONObject(response ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
                totalNoticeCount = info?.optInt("totalCount") ?: 0
                // optInt returns 0 for a missing rtnCode key, so -99 appears only when the body
                // did not parse as JSON.
                returnCode = info?.optInt("rtnCode") ?: -99
                isInitNoticeCount = true

                callback?.invoke()
            }
        })
    }

    /**
     * Location codes other than intro and in-game are reported through onInvalidLocation and give
     * no contents.
     */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        return when (location) {
            LOCATION_INTRO ->
                Notice.Intro()
            LOCATION_INGAME ->
                Notice.InGame()
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }

    override val waitForGMC2Loaded: Boolean = true

    override val contentsCode: Int = 1

    override val contentsName: String = "notice"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config(
        "ZalvovanS.Notice",
        "ZalvovanS.NoticeSkipCount"
    )

    /**
     * These are the same defaults as the field initializers, so a new session never sees counts
     * from the previous one.
     */
    override fun onInitializedSession() {
        isInitNoticeCount = false
        totalNoticeCount = 0
        returnCode = -99
    }

    override fun onSignedSession() {
        super.onSignedSession()
        updateNoticeCount()
    }

    override fun onUpdatedSession(loginType: Int) {
        super.onUpdatedSession(loginType)

        when (loginType) {
            // update types 1 and 2 invalidate the fetched noticeCount
            1,
            2 -> {
                // The count is marked uninitialized before the refetch, and it stays so if that
                // request fails.
                isInitNoticeCount = false
                updateNoticeCount()
            }
        }
    }

    internal fun updateNoticeCountSync() {
        WebViewUtil.toSync<Unit> { cont ->
            updateNoticeCount {
                cont.submit(Unit)
            }
        }
    }
}
