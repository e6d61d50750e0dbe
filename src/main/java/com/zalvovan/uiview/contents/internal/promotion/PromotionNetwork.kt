/*
 * Builds a JSON POST body from the device language and whichever session, market and character
 * values are present. It posts the body to the configured promotion URL with a v1 path segment
 * added, and passes the async task's result and response text to the listener. Both public
 * requests share this path. One passes no location or exposure data, and the other passes both.
 * When no promotion URL is configured, the listener is called at once with code -1 and an empty
 * response, and no request is made.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Represents a utility to request information from the promotion server
 */
object PromotionNetwork {
    private val TAG: String = PromotionNetwork::class.java.name

    private fun requestPromotion(webViewType: Int?, exposeInfoData: JSONArray?, listener: (Result, String?) -> Unit) {
        val promotionServer = SessionImpl.getInstance().getUrl("promotionUrl")
        if (promotionServer.isNullOrEmpty()) {
            Log.w(TAG, "promotionUrl is empty")
            listener.invoke(Result(-1, "promotionUrl is null or empty"), "")
            return
        }

        // appendPath adds a segment, so a base of host/promo becomes host/promo/v1.
        val requestUrl = Uri.parse(promotionServer)
                .buildUpon().appendPath("v1")
                .build().toString()

        val session = SessionImpl.getInstance()

        val postData = JSONObject()
        try {
            // Locale.toString gives forms such as en_US.
            postData.put("language", Locale.getDefault().toString())

            // webViewType
            webViewType?.let {
                postData.put("location", webViewType)
            }

            // PID
            val playerId = session.playerID
            // Each optional field is left out entirely when null or empty.
            if (!playerId.isNullOrEmpty())
                postData.put("playerId", playerId)

            // CID
            val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID")

            if (!characterId.isNullOrEmpty())
                postData.put("characterId", characterId)

            // MID
            val marketId = Configuration.getMarket()
            if (!marketId.isNullOrEmpty())
                postData.put("market", marketId)

            // world
            val world = session.world
            if (!world.isNullOrEmpty())
                postData.put("world", world)

            //countryCode
            val countryCode = session.countryCode
            if (!countryCode.isNullOrEmpty())
                postData.put("countryCode", countryCode)

            //joinedCountryCode
            val joinedCountryCode = session.joinedCountryCode
            if (!joinedCountryCode.isNullOrEmpty())
                postData.put("joinedCountryCode", joinedCountryCode)

            //region
            val region = session.region
            if (!region.isNullOrEmpty())
                postData.put("region", region)

            //exposureData
            if (exposeInfoData != null)
                postData.put("exposureData", exposeInfoData)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val task = HttpAsyncTask(requestUrl, "POST")
        task.addHeader("GameCode", Configuration.getGameCode())
        task.addHeader("Accept", "application/json")
        task.addHeader("Content-Type", "application/json")
        // The task's listener is adapted to the Kotlin function type without changing its
        // arguments.
        task.execute(postData, HttpAsyncTask.HttpAsyncTaskListener { result, responseData -> listener.invoke(result, responseData) })
    }

    /**
     * Request all promotions
     * @param listener result listener
     */
    fun requestAllPromotion(listener: (Result, String?) -> Unit) {
        Log.d(TAG, "requestAllPromotion")
        // With both nulls the body has neither location nor exposureData, which migrateHistory
        // uses to get every promotion.
        requestPromotion(null, null, listener)
    }

    /**
     * Request promotions with web view type
     * @param webViewType web view type
     * @param exposureData an array containing information about exposed data
     * @param listener result listener
     */
    fun requestLocationPromotion(webViewType: Int, exposureData: JSONArray, listener: (Result, String?) -> Unit) {
        Log.d(TAG, "requestLocationPromotion : $webViewType")
        requestPromotion(webViewType, exposureData, listener)
    }
}
