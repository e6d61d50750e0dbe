/*
 * Sends requests to the forum servers set in ForumConfig. One request fetches the official cafe id
 * and passes it to a WebViewResult callback. The other checks whether a game notice exists and
 * stores the outcome in this object's mutable fields. Both build the URL by adding path segments
 * to a configured base and send a Cookie header built from session and configuration values. The
 * notice request adds optional extension entries to that base cookie. The Sync variants wrap the
 * callback forms with WebViewUtil.toSync, and the notice fields should be read after
 * updateNoticeExist's callback has run.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils

import java.security.InvalidParameterException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

internal object ForumNetwork {
    private val TAG = ForumNetwork::class.java.name

    /**
     * Every failure result built here carries the forum contents code taken from ForumGlobal.
     */
    private val resultFactory = WebViewResult.Factory(ForumGlobal.contentsCode)

    /**
     * The response's resultCode is compared to this ignoring case, so "success" also counts.
     */
    private const val SUCCESS = "SUCCESS"

    /**
     * 카페 아이디 조회.
     *
     * @param callback 결과 콜백
     * returnCode : 성공하였을 경우 0 그 외 에러 코드
     * returnMessage : returnCode에 대한 에러 메시지
     * data : 성공하였을 경우 cafeId
     */
    fun getCafeId(callback: (WebViewResult) -> Unit) {
        val config = ForumConfig
        // A missing or invalid server URL yields code 2 at once, and no request is sent.
        if (config.forumServerUrl.isEmpty()) {
            callback.invoke(resultFactory.create(2))
            return
        }

        // Adds two path segments, so the request goes to <base>/cafe/officialCafeId.
        val url = Uri
            .parse(config.forumServerUrl)
            .buildUpon()
            .appendPath("cafe")
            .appendPath("officialCafeId")
            .build()
            .toString()

        val task = HttpAsyncTask(url, "GET")
        // getCookie runs before execute and throws when a required session value is empty. The
        // exception then reaches the caller of getCafeId, and the callback is never invoked.
        task.addHeader("Cookie", getCookie())
        task.execute(object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result?, data: String?) {
                // A failed transport result maps to code 13, with the Result text in the message.
                if (!result!!.isSuccess) {
                    val failResult = resultFactory.create(
                        13,
                        message = "result not success | $result"
                    )
                    callback.invoke(failResult)
                    return
                }

                // A null body is parsed as an empty string, which fails as JSON and is reported as
                // code 4 with the raw body as its message.
                val json = try {
                    JSONObject(data ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    callback.invoke(
                        resultFactory.create(
                            4,
                            message = data ?: ""
                        )
                    )
                    return
                }

                val resultCode = json.optString("resultCode")
                val resultMessage = json.optString("resultMessage")

                // Only a SUCCESS resultCode gives returnCode 0 with cafeId as data, and optString
                // returns an empty string if cafeId is absent. Any other code, including a missing
                // one, becomes code 14 carrying the server's code and message.
                if (resultCode.equals(SUCCESS, true)) {
                    val cafeId = json.optString("cafeId")
                    val result = WebViewResult(0, "", cafeId)
                    callback.invoke(result)

                } else {
                    val result = resultFactory.create(
                        14,
                        message = "resultCode != SUCCESS | [$resultCode] $resultMessage"
                    )
                    callback.invoke(result)
                }
            }
        })
    }

    /**
     * Builds the base cookie in a fixed order: callType, game code, language, player id, then game
     * token, each ended by "; ". For game code G, locale en_US, player P and token T the result is
     * "callType=0; NMGameCode=G; NMLanguage=en_US; NMPlayerID=P; NMGameToken=T; ". Any empty
     * required value throws instead of returning a partial cookie.
     */
    private fun getCookie(): String {
        val gameCode = Configuration.getGameCode()
        val language = Locale.getDefault().toString()
        val playerId = SessionImpl.getInstance().playerID
        val gameToken = SessionImpl.getInstance().gameToken

        val buf = StringBuilder()
        buf.append("callType=0; ")

        if (gameCode.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMGameCode is null")
            throw InvalidParameterException("NMGameCode is null")
        }
        buf.append("NMGameCode=").append(gameCode).append("; ")

        if (language.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMLanguage is null")
            throw InvalidParameterException("NMLanguage is null")
        }
        buf.append("NMLanguage=").append(Locale.getDefault().toString()).append("; ")

        if (playerId.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMPlayerID is null")
            throw InvalidParameterException("NMPlayerID is null")
        }
        buf.append("NMPlayerID=" + playerId + "; ")

        // Unlike the earlier checks, a missing token throws IllegalStateException rather than
        // InvalidParameterException, so a caller catching only one of these types sees different
        // behaviour.
        if (gameToken.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMGameToken is null")
            throw IllegalStateException("Not Authenticated: NMGameToken is null")
        }
        buf.append("NMGameToken=" + gameToken + "; ")

        val cookie = buf.toString()
        // The cookie carries the game token, so its content is not logged
        Log.d(TAG, "generate cookie")
        return cookie
    }

    /**
     * Wraps getCafeId with WebViewUtil.toSync; when toSync yields null, resultFactory.create(0) is
     * returned in its place.
     */
    fun getCafeIdSync(): WebViewResult {
        return WebViewUtil.toSync { cont: Continuation<WebViewResult> ->
            getCafeId { cont.submit(it) }
        } ?: resultFactory.create(0)
    }

    /**
     * Set to true only after a response with code 0, so it tells whether noticeExist and
     * noticeExistCafeId have ever been filled from the server.
     */
    internal var isInitNoticeExist: Boolean = false
    /**
     * True : 게시물이 존재
     * False : 게시물이 존재하지 않음
     * updateNoticeExist() 함수를 호출하기 전까지는 False
     */
    internal var noticeExist: Boolean = false
    /**
     * Holds the code field of the last parsed response. It stays -1 until a response is parsed and
     * keeps its old value on a transport or JSON failure.
     */
    internal var noticeExistReturnCode: Int = -1
    internal var noticeExistCafeId: String = ""

    /**
     * @param callback updateNoticeExist 호출 결과 반환하는 콜백
     */
    fun updateNoticeExist(callback: (() -> Unit)? = null) {
        Log.d(TAG, "Request updateNoticeExist")
        val config = ForumConfig
        // With no API URL the callback still runs, and all notice fields stay unchanged.
        if (config.forumApiUrl.isEmpty()) {
            Log.d(TAG, "forumApiUrl is empty")
            callback?.invoke()
            return
        }

        // The path becomes <base>/api/game/<gameCode>/information/exist.
        val url = Uri.parse(config.forumApiUrl)
            .buildUpon()
            .appendPath("api")
            .appendPath("game")
            .appendPath(Configuration.getGameCode())
            .appendPath("information")
            .appendPath("exist")
            .build()
            .toString()

        val task = HttpAsyncTask(url, "GET")
        task.addHeader("Cookie", getExtensionCookie())
        task.execute(object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result?, data: String?) {
                // Each path through this listener ends by invoking the optional callback once,
                // whether the request failed, the JSON broke or parsing succeeded.
                if (!result!!.isSuccess) {
                    callback?.invoke()
                    return
                }
                try {
                    val json = JSONObject(data ?: "")
                    noticeExistReturnCode = json.optInt("code")
                    // The three notice fields change only on code 0; any other code updates
                    // noticeExistReturnCode alone.
                    if (noticeExistReturnCode == 0) {
                        isInitNoticeExist = true
                        noticeExist = json.optBoolean("exist")
                        noticeExistCafeId = json.optString("cafeId")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                callback?.invoke()
            }
        })
    }

    /**
     * Starts from getCookie, so it throws on the same missing values. It then appends each
     * optional entry only when that entry is non-empty and logs a warning otherwise; an absent
     * world, for example, just drops the NMWorld entry.
     */
    private fun getExtensionCookie(): String {
        val session = SessionImpl.getInstance()
        val marketType = Configuration.getMarket()
        val region = session.getRegion()
        val world = session.world
        val joinedCountryCode = session.joinedCountryCode
        val countryCode = session.countryCode
        val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID")
        val timezone = Utils.getTimeZoneOnLog()

        val buf = StringBuilder(getCookie())

        if (!marketType.isNullOrEmpty()) {
            buf.append("NMMarketType=" + marketType + "; ")
        } else {
            Log.w(TAG, "NMMarketType is null")
        }

        if (region.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMRegion is null")
        } else {
            buf.append("NMRegion=" + region + "; ")
        }

        if (world.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMWorld is null")
        } else {
            buf.append("NMWorld=" + world + "; ")
        }

        if (joinedCountryCode.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMJoinedCountryCode is null")
        } else {
            buf.append("NMJoinedCountryCode=" + joinedCountryCode + "; ")
        }

        if (countryCode.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMCountryCode is null")
        } else {
            buf.append("NMCountryCode=" + countryCode + "; ")
        }

        if (characterId.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMCharacterID is null")
        } else {
            buf.append("NMCharacterID=" + characterId + "; ")
        }

        if (timezone.isNullOrEmpty()) {
            Log.w(TAG, "Not Authenticated: NMTimeZone is null")
        } else {
            buf.append("NMTimeZone=" + timezone + "; ")
        }

        val cookie = buf.toString()
        // The cookie carries the game token, so its content is not logged
        Log.d(TAG, "generate extensionCookie")
        return cookie
    }

    /**
     * Wraps updateNoticeExist in WebViewUtil.toSync and submits Unit once the callback runs. The
     * result is read from the notice fields, not from a return value.
     */
    fun updateNoticeExistSync() {
        WebViewUtil.toSync { cont: Continuation<Unit> ->
            updateNoticeExist { cont.submit(Unit) }
        }
    }

}
