/*
 * ChannelConnect decides whether the channel-linkage web page may open for one of three fixed
 * locations, and it handles the page's connect deep link. onLoadUrl runs its checks in a set
 * order: known location, sign-in, the do-not-show-today check (skipped for deep-link launches), a
 * configured URL, and then rules for each location. For the default location it also reads the
 * stored impression count and date, and when any channel is linked it waits on a status request
 * through getChannelConnectStatusSync. onClosed writes the exposure date and count that the next
 * onLoadUrl reads. The Default, Guest and Link subclasses each fix one location.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Channel account linkage info
 *
 * Include Base WebView info.
 */
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {

    /**
     * Log tag shared by this class and its nested subclasses, taken from the class name.
     */
    companion object {
        internal val TAG = ChannelConnect::class.java.name
    }

    /**
     * The prefix of result message
     */
    private val resultMessagePrefix: String

    /**
     * Maps the location code to the prefix put in front of result messages; for example Guest
     * (22002) gives "GuestLocation | ", and any other code gives the unknown prefix.
     */
    init {
        resultMessagePrefix = when (location) {
            22001 -> "DefaultLocation | "
            22002 -> "GuestLocation | "
            22003 -> "LinkLocation | "
            else -> "UnknownLocation | "
        }
    }

    /**
     * Default config
     */
    override val defaultConfig: WebViewConfig =
        WebViewConfig().useTitleBar(false).byGMC2Boolean("channel_connect_use_gnb") { config, useTitleBar ->
            Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            // A value found in GMC2 replaces the literal set just before it; the dim and floating
            // back button settings below follow the same pattern.
            config.useTitleBar(useTitleBar)
        }.useDim(true).byGMC2Boolean("channel_connect_use_dim") { config, useDim ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(useDim)
        }.strokeColor("#5d5dc8").byGMC2StrokeColor("channel_connect_stroke_color").useFloatingBackButton(false).byGMC2Boolean("channel_connect_floating_back_button") { config, floatingBackButton ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(floatingBackButton)
        }

    /**
     * Gets channel connection status
     *
     * @param onFinished The result for web view result
     */
    private fun getChannelConnectStatus(onFinished: (result: WebViewResult) -> Unit) {
        Log.d(TAG, "Request /channelreward/status")
        val resultFactory = WebViewResult.Factory(ChannelConnectGlobal.contentsCode, resultMessagePrefix)
        val config = ChannelConnectConfig
        // Without a configured domain the call fails at once with code 2, and no request is made.
        if (config.channelConnectDomain.isEmpty()) {
            onFinished(resultFactory.create(2))
            return
        }
        // Builds the URL by appending the path segments channelreward and status to the configured
        // domain.
        val channelConnectStatusUrl =
            Uri.parse(config.channelConnectDomain).buildUpon().appendPath("channelreward")
                .appendPath("status").build().toString()
        val session = SessionImpl.getInstance()
        val parameter = HashMap<String, String>()
        parameter["gameCode"] = Configuration.getGameCode()
        parameter["playerId"] = session.playerID
        parameter["os"] = "AOS"
        parameter["localeCode"] = Locale.getDefault().toString()
        // characterId is sent only when it is non-null and non-empty.
        config.characterId?.let {
            if (it.isNotEmpty()) {
                parameter["characterId"] = it
            }
        }
        // The channels parameter is left out when the connected-channel string is empty.
        val connectedChannels = ChannelConnectChannelManager.getConnectedChannels()
        if (connectedChannels.length > 0) {
            parameter["channels"] = connectedChannels
        }
        val httpTask = HttpAsyncTask(channelConnectStatusUrl, "GET")
        httpTask.addHeader("Accept", "application/json")
        // The listener reports three kinds of failure: a failed request (code 14 with the HTTP
        // code and message), a body that is not JSON (code 4 with the raw body), and an errorCode
        // other than 0 (code 14).
        httpTask.execute(parameter, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                if (!result.isSuccess) {
                    val channelMessage = "(" + result.code + ") " + result.message

                    onFinished(resultFactory.create(14, null, false, result.code, channelMessage))
                    return
                }
                // A null response is parsed as an empty string, which makes JSONObject throw and
                // so leads to the code-4 branch.
                val responseObject = try {
                    JSONObject(response ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()

                    onFinished(resultFactory.create(4, channelResultData = response ?: ""))
                    return
                }
                // A missing errorCode defaults to -1, so a response without that field counts as
                // an error.
                val checkErrorCode = responseObject.optInt("errorCode", -1)
                if (checkErrorCode != 0) {
                    val errorMessage = "(" + result.code + ") " + result.message

                    val webViewResult = resultFactory.create(14, null, false, result.code, errorMessage)
                    onFinished(webViewResult)
                    return
                }
                // On success the parsed object becomes the result data, and onLoadUrl reads
                // resultData.channelRewards from it.
                val webViewResult = WebViewResult(0, "", responseObject)
                onFinished(webViewResult)
            }
        })
    }

    /**
     * Gets channel connection status synchronously
     */
    private fun getChannelConnectStatusSync(): WebViewResult {
        // Turns the callback into a returned value through WebViewUtil.toSync; a null outcome
        // falls back to a result created with code 0.
        return WebViewUtil.toSync { continuation: Continuation<WebViewResult> ->
            getChannelConnectStatus {
                continuation.submit(it)
            }
        } ?: resultFactory.create(0)
    }

    /**
     * @param activity
     * @param resName
     * @param args
     * @return Gets the text.
     */
    fun getString(activity: Activity, resName: String, vararg args: Any): String {
        // Looks up the string resource by name in the locale context and formats it with args; a
        // missing resource gives an empty string.
        var text = ""
        val context = WebViewUtil.getLocaleContext(activity)
        try {
            text = context.getString(
                    Utils.getResourceId(
                            context,
                            "string",
                            resName
                    ), *args
            )
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return text
    }

    /**
     * Each failed precondition (null view, a context that is not an Activity or is finishing, no
     * channelcode, no session) logs and returns without connecting.
     */
    private fun startConnectDeepLink(view: WebView?, uri: Uri) {
        if (view == null) {
            Log.d(TAG, "/connect webView is null")
            return
        }
        val activity = view.context as? Activity
        if (activity == null || activity.isFinishing) {
            Log.d(TAG, "/connect activity is null or finishing")
            return
        }
        val channelCode = uri.getQueryParameter("channelcode")
        Log.d(TAG, "/connect channelCode:$channelCode")
        if (channelCode.isNullOrEmpty()) {
            Log.d(TAG, "/connect channelCode is null or empty")
            return
        }
        val session = Session.getInstance()
        if (session == null) {
            Log.d(TAG, "session is not initialized")
            return
        }

        // Scans every channel key for a channel whose code equals channelCode; if none matches,
        // channelName and authMethod stay null and are still passed to connectToChannel.
        var channelName: String? = null
        var authMethod: String? = null
        val channelManager = ChannelManager.getInstance()
        for (channelLabel in channelManager.channelKeys) {
            val channel = ChannelManager.getInstance().getChannel(channelLabel)
            if (channel != null && channel.code == channelCode) {
                channelName = channel.name
                authMethod = channel.idKey
                break
            }
        }
        Log.d(TAG, "channelName : $channelName")

        // The callback gets the activity, session and web view so that it can act on the page
        // after the connection attempt.
        session.connectToChannel(
                channelName,
                ChannelConnectDeepLinkCallback(
                    channelConnectLocation = this,
                    activity = activity,
                    channelCode = channelCode,
                    channelName = channelName,
                    session = session,
                    authMethod = authMethod,
                    webView = view
                )
        )
    }

    override val global: Contents.Global
        get() = ChannelConnectGlobal

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
            object : NMWebViewClient(controller) {
                override fun onPageLoading(view: WebView?, url: String?): Boolean {
                    val uri = Uri.parse(url ?: "")
                    // Only a URL whose scheme, host "nmwebview" and path "connect" all match is
                    // taken over (returning true); every other URL goes to the superclass.
                    if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME) &&
                            WebViewDeepLinkUtil.matches(uri.host, "nmwebview") &&
                            WebViewDeepLinkUtil.matches(uri.path, "connect")) {
                        startConnectDeepLink(view, uri)
                        return true
                    }
                    return super.onPageLoading(view, url)
                }
            }

    /**
     * For the default location with a non-empty player ID, saves the exposure date and adds to the
     * exposure count; onLoadUrl's 22001 branch checks both values.
     */
    override fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        ChannelConnectLog.sendClosedLog(location)
        if (location == 22001) {
            val session = SessionImpl.getInstance()
            val playerId = session?.playerID
            val applicationContext = activity.applicationContext
            if (!playerId.isNullOrEmpty() && applicationContext != null) {
                ChannelConnectPreference.saveExposeDate(activity, playerId)
                ChannelConnectPreference.addExposedCount(activity, playerId)
            }
        }
        return super.onClosed(activity, result)
    }

    /**
     * Each check returns a URLResult as soon as it fails, so later checks run only when all
     * earlier ones pass.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val resultFactory = WebViewResult.Factory(global.contentsCode, resultMessagePrefix)
        // An unknown location returns code 7 with the location number as data.
        if (location != 22001 && location != 22002 && location != 22003) {
            val webViewResult = resultFactory.create(
                    7,
                    channelResultData = location.toString()
            )
            return webViewResult.toUrlResult()
        }
        // A non-null sign-in result ends the load early.
        val signInResult = checkSignIn(resultMessagePrefix)
        if (signInResult != null) {
            return signInResult
        }
        val config = ChannelConnectConfig
        // Launches from a deep link skip the do-not-show-today check.
        if (!fromDeepLink) {
            val errorResult = checkDoNotShowToday(context, config.channelConnectDomain, resultMessagePrefix)
            if (errorResult != null) {
                return errorResult
            }
        }
        if (config.channelConnectUrl.isEmpty()) {
            return resultFactory.create(2).toUrlResult()
        }
        when (location) {
            22001 -> {
                if (!config.isDefaultLocationEnabled()) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED).toUrlResult()
                }
                val session = SessionImpl.getInstance()
                val playerId = session?.playerID
                if (playerId.isNullOrEmpty()) {
                    return resultFactory.create(15).toUrlResult()
                }
                // Example: with maxDefaultLocationCount 3 and a stored count of 3, the load fails
                // with the impression-exceeded code and data "3 / 3".
                val impression = ChannelConnectPreference.getExposedCount(context, playerId)
                if (impression >= config.maxDefaultLocationCount) {
                    val ret = resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED,
                            channelResultData = impression.toString() + " / " + config.maxDefaultLocationCount
                    )
                    return ret.toUrlResult()
                }
                val dateString = ChannelConnectPreference.getExposedDate(context, playerId)
                // The stored date is compared with today's date formatted as yyyyMMdd in the US
                // locale; a match means the page was already shown today.
                val df = SimpleDateFormat("yyyyMMdd", Locale.US)
                if (dateString == df.format(Date())) {
                    val ret2 = resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY)
                    return ret2.toUrlResult()
                }
                // With no linked channel the page opens directly, and no status request is made.
                if (!ChannelConnectChannelManager.isConnectedAnyChannel()) {
                    return URLResult(config.channelConnectUrl, null)
                }
                val channelConnectStatus = getChannelConnectStatusSync()
                // checkComplete is true only when every reward status is R or E, ignoring case; an
                // empty or missing array also counts as complete. If the status data is not a
                // JSONObject, the failed result is returned from onLoadUrl itself.
                val checkComplete = run {
                    val result = channelConnectStatus.data as? JSONObject
                    if (result != null) {
                        val resultData = result.optJSONObject("resultData")
                        val channelRewards = resultData?.optJSONArray("channelRewards") ?: JSONArray()
                        for (i in 0 until channelRewards.length()) {
                            val chantrewData = channelRewards.optJSONObject(i)
                            val status = chantrewData.optString("status")
                            if (status.isNullOrEmpty()) {
                                return@run false
                            }
                            if (!status.equals("R", ignoreCase = true) && !status.equals("E", ignoreCase = true)) {
                                return@run false
                            }
                        }
                        return@run true
                    } else {
                        return URLResult(channelConnectStatus)
                    }
                }
                if (checkComplete) {
                    // Storing the maximum as the count makes later default-location loads stop at
                    // the impression check.
                    ChannelConnectPreference.saveExposedCount(context, playerId, ChannelConnectConfig.maxDefaultLocationCount)
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD).toUrlResult()
                }
                return URLResult(ChannelConnectConfig.channelConnectUrl, null)
            }
            22002 -> {
                // The guest location is refused when any channel is linked, and this is checked
                // before the enabled flag.
                if (ChannelConnectChannelManager.isConnectedAnyChannel()) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST).toUrlResult()
                } else if (!config.isGuestLocationEnabled()) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED).toUrlResult()
                }
                return URLResult(config.channelConnectUrl, null)
            }
            // The link location needs no checks beyond the shared ones above.
            22003 -> {
                return URLResult(config.channelConnectUrl, null)
            }
            else -> {
                return resultFactory.create(0).toUrlResult()
            }
        }
    }

    /**
     * Channel account linkage info configuration for first location
     */
    class Default : ChannelConnect(22001)

    /**
     * Channel account linkage info configuration for guest location
     */
    class Guest : ChannelConnect(22002)

    /**
     * Channel account linkage info configuration for link location
     */
    class Link : ChannelConnect(22003)
}
