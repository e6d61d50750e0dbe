/*
 * Contents that opens the coupon events page. onLoadUrl reads the coupon base URL from the
 * session, returns early if that URL is missing, sign-in fails or the do-not-show-today check
 * applies, then sets cookies and returns the base URL with the path segments "coupon" and "events"
 * appended. onOpened sends a platform log each time the page is shown.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.util.Utils
import java.util.Locale

class Coupon : Contents() {
    companion object {
        internal val TAG = Coupon::class.java.name

        private const val LOG_ID = 102
    }

    override val global: Global
        get() = CouponGlobal

    override val defaultConfig = WebViewConfig().byGMC2StrokeColor().useFloatingBackButton(true).byGMC2Boolean("couponFloatingBackButton") { config, useFloatingBackButton
        ->
        Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
        config.useFloatingBackButton(useFloatingBackButton)
    }

    /**
     * Sends a platform log that carries only the game code, using LOG_ID and a fixed type value.
     */
    private fun sendOpenedLog() {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 0x06,
            hashMapOf<String, Any?>("GameCode" to Configuration.getGameCode())
        )
    }

    /**
     * The cookies carry market, game, token, player, region, SDK version, time zone and locale,
     * with a constant channeling code of "100"; "reference" holds the coupon base URL, not the
     * final events URL.
     */
    private fun setCouponCookie(context: Context, url: String?) {
        val session = SessionImpl.getInstance()
        val map = hashMapOf<String, Any?>(
            "marketType" to Configuration.getMarket(),
            "gameCode" to Configuration.getGameCode(),
            "gameToken" to session.getGameToken(),
            "channelingCode" to "100",
            "userId" to session.getPlayerID(),
            "reference" to url,
            "couponVersion" to Configuration.getSDKVersion(),
            "timeZone" to Utils.getTimeZone(),
            "NS_Lang" to Locale.getDefault().toString(),
            "NS_Region" to session.getRegion()
        )

        CookieUtil.setZalvovanCookies(context, map)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // If the session instance is null, the URL is null too, and this yields result code 2.
        val couponUrl = SessionImpl.getInstance()?.getUrl("couponUrl")
        if (couponUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        // The sign-in check runs before the do-not-show-today check, so a user who is not signed
        // in gets the sign-in result.
        checkSignIn()?.also {
            return it
        }

        if (fromDeepLink.not()) {
            checkDoNotShowToday(context, couponUrl)?.also {
                return it
            }
        }

        // Cookies are set before the URL is returned, so they are in place when the page loads.
        setCouponCookie(context, couponUrl)

        // Each appendPath adds a segment, so a base path "/base" becomes "/base/coupon/events".
        val targetUrl = Uri.parse(couponUrl)
            .buildUpon()
            .appendPath("coupon")
            .appendPath("events")
            .build()
            .toString()

        return URLResult(targetUrl, null)
    }

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

}
