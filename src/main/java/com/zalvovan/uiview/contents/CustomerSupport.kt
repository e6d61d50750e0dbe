/*
 * Builds the customer support web page address for one of five fixed locations and sends a
 * platform log when the page opens. Each nested subclass fixes its location code, and the private
 * constructor means these five are the only ways to create an instance. onLoadUrl reads
 * "consultUrl" from the session and can stop early with a result from the missing-URL path, from
 * checkSignIn, or, outside deep links, from checkDoNotShowToday. Otherwise it returns the URL from
 * getCustomerSupportUrl, which carries the location name from
 * CustomerSupportGlobal.LOCATION_NAMES, player, device and configuration values, a JSON of channel
 * IDs and every NetworkExtensionCache entry as query parameters.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.util.Utils
import org.json.JSONObject
import java.util.Locale

open class CustomerSupport private constructor(locationCode : Int) : LocationContents(locationCode) {

    class Home : CustomerSupport(CustomerSupportGlobal.LOCATION_HOME)
    class Faq : CustomerSupport(CustomerSupportGlobal.LOCATION_FAQ)
    class Inquiry : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY)
    class Guide : CustomerSupport(CustomerSupportGlobal.LOCATION_GUIDE)
    class InquiryHistory : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY_HISTORY)

    companion object {
        private val TAG = CustomerSupport::class.java.name
        private const val LOG_ID = 102
    }

    /**
     * The lambda given to byGMC2Boolean receives the config and a boolean read under
     * "customerSupportFloatingBackButton" and passes that boolean to useFloatingBackButton.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useFloatingBackButton(true).byGMC2Boolean("customerSupportFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    override fun getDefaultConfig(): WebViewConfig = defaultConfig

    override fun getGlobal(): Contents.Global = CustomerSupportGlobal

    override fun onLoadUrl(context: Context): URLResult {
        val url = SessionImpl.getInstance()?.getUrl("consultUrl")
        Log.d(TAG, "consultUrl: $url")

        // A null or empty consultUrl returns the result from resultFactory.create(2) before any
        // sign-in or URL work.
        if (url.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        // The sign-in check runs before the URL is built, and any non-null result it gives is
        // returned unchanged.
        checkSignIn()?.let {
            return it
        }

        val loadUrl = getCustomerSupportUrl(context, url)
        Log.d(TAG, "url: $loadUrl")

        // Pages opened from a deep link skip the do-not-show-today check.
        if (!fromDeepLink) {
            checkDoNotShowToday(context, loadUrl)?.let {
                return it
            }
        }
        return URLResult(loadUrl, null)
    }

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

    private fun sendOpenedLog() {
        // The platform log uses LOG_ID 102 with code 24, and its payload holds only the game code.
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 24, HashMap<String, Any>().apply {
            put("GameCode", Configuration.getGameCode())
        })
    }

    private fun getCustomerSupportUrl(context: Context, url: String) : String {
        val currentCountry =  SessionImpl.getInstance().getCountryCode()
        // An empty or null configured language falls back to the device default locale string, for
        // example "en_US".
        val currentLocale = ConfigurationImpl.getInstance().getLanguage().let {
            if (it.isNullOrEmpty()) {
                Locale.getDefault().toString()
            } else {
                it
            }
        }
        val osVersion = Build.VERSION.RELEASE
        val gameVersion = Utils.getAppVersion(context)
        val model = Build.MODEL
        val playerId = SessionImpl.getInstance().getPlayerID()
        val gameCode = Configuration.getGameCode()
        // The player ID is sent under four parameter names, and Uri.Builder encodes each value.
        val build = Uri.parse(url).buildUpon()
            .appendQueryParameter("urlparam", CustomerSupportGlobal.LOCATION_NAMES[location])
            .appendQueryParameter("gameCode", gameCode)
            .appendQueryParameter("consultType", "SDTY0003")
            .appendQueryParameter("consultUserPinId", playerId)
            .appendQueryParameter("pinId", playerId)
            .appendQueryParameter("nickName", playerId)
            .appendQueryParameter("userId", playerId)
            .appendQueryParameter("partnerCode", "zalvovan")
            .appendQueryParameter("osType", "DVTY0001")
            .appendQueryParameter("osVersion", osVersion)
            .appendQueryParameter("gameVersion", gameVersion)
            .appendQueryParameter("lcCountry", currentCountry)
            .appendQueryParameter("lcLocale", currentLocale)
            .appendQueryParameter("device", model)
            .appendQueryParameter("channelUserId",getChannelUserIDs())
            .appendQueryParameter("nickNameOpenFlag", "1")
            .appendQueryParameter("store", Configuration.getMarket())
            .appendQueryParameter("sdkVer", Configuration.getSDKVersion())
            .appendQueryParameter("nmlocalizedlevel", Configuration.getLocalizedLevel())

        // Cache entries are appended after the fixed parameters, so a key that repeats a fixed
        // name adds a second parameter instead of replacing the first.
        NetworkExtensionCache.getInstance().keySet()?.forEach {
            build.appendQueryParameter(it, NetworkExtensionCache.getInstance().get(it))
        }

        return build.build().toString()
    }

    /**
     * Channels whose ID is null or empty are left out, so with no usable channels the result is
     * "{}".
     */
    private fun getChannelUserIDs(): String {
        val json = JSONObject()
        ChannelManager.getInstance().channelKeys?.forEach {
            ChannelManager.getInstance().getChannelID(it)?.run {
                if(isNotEmpty()) json.put(it, this)
            }
        }
        return json.toString()
    }
}
