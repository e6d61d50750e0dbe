/*
 * Asks the server for the promotions at one location, sending the player's stored exposure
 * history, then keeps those that match the location and are not hidden for today and hands them to
 * a listener. requestPromotion reads the history through the lazily created PromotionPreference
 * and turns it into the request payload with getExposureData. In the network callback it maps each
 * failure to its own WebViewResult code before filtering with getAvailablePromotionList. Each path
 * through the callback calls onResponse exactly once, and on success the same history object goes
 * to PromotionHistoryManager together with the server's exposure date.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.PromotionGlobal

import org.json.JSONArray
import org.json.JSONObject

internal object PromotionRequester {
    private val TAG = PromotionRequester::class.java.name

    /**
     * Created on first use from the ActivityManager's application context, then shared by every
     * later call.
     */
    private val promotionPreference by lazy {
        PromotionPreference.with(ActivityManager.getInstance().applicationContext)
    }

    interface OnResponsePromotionListener {
        fun onResponse(result: WebViewResult, promotionList: List<PromotionData>?, promotionConfig: PromotionConfig?)
    }

    private fun getPlayerId() = SessionImpl.getInstance().playerID.orEmpty()

    private fun isNotShowToday(promotion: PromotionData) = promotionPreference.isNotShowToday(promotion.url)

    /**
     * Reads history nested as location, then id, then seq, down to an array of dates, and emits
     * one entry for the player id and one for the character id. For example, location 3 with
     * history {"3":{"p1":{"7":[d]}}} and player p1 gives
     * [{"playerId":"p1","exposures":[{"seq":7,"dates":[d]}]},{"characterId":cid,"exposures":[]}].
     */
    private fun getExposureData(location: Int, history: JSONObject): JSONArray {
        val cid = NetworkExtensionCache.getInstance()["NMCharacterID"].orEmpty()
        val array1 = JSONArray()
        mapOf("playerId" to getPlayerId(), "characterId" to cid).map { entry ->
            val obj = history.optJSONObject(location.toString())?.optJSONObject(entry.value)

            val array2 = JSONArray()
            if (obj != null) {
                // Keys that are not numbers are sent as seq 0, and values that are not arrays are
                // skipped.
                obj.keys()?.forEach { key ->
                    obj.optJSONArray(key)?.let { array ->
                        val entryObj = JSONObject()
                        entryObj.put("seq", key.toIntOrNull() ?: 0)
                        entryObj.put("dates", array)
                        array2.put(entryObj)
                    }
                }
            }

            JSONObject().also {
                it.put(entry.key, entry.value)
                it.put("exposures", array2)
            }
        }.also {
            // mapOf keeps insertion order, so the player entry always comes before the character
            // entry.
            it.forEach { obj -> array1.put(obj) }
        }

        return array1
    }

    /**
     * 위치가 같고 오늘 보지 않기가 아닌 프로모션만 추린다
     */
    fun getAvailablePromotionList(
        location: Int,
        allPromotionList: List<PromotionData>,
        isDeepLink: Boolean
    ): MutableList<PromotionData> {
        val availablePromotionList = mutableListOf<PromotionData>()
        allPromotionList.forEach { promotion ->
            if (location != promotion.location) {
                Log.w(TAG, "${promotion.seq} not available : !isSameLocation")
                return@forEach
            }

            // Deep links skip the not-show-today check, so a promotion hidden for today can still
            // open from a link.
            if (!isDeepLink && isNotShowToday(promotion)) {
                Log.w(TAG, "${promotion.seq} not available : !isDeepLink && isNotShowToday(promotion)")
                return@forEach
            }

            Log.i(TAG, "${promotion.seq} available : image")
            availablePromotionList += promotion
        }
        return availablePromotionList
    }

    fun requestPromotion(
        location: Int,
        isDeepLink: Boolean,
        listener: OnResponsePromotionListener
    ) {
        Log.d(TAG, "requestPromotion")

        val history = promotionPreference.getHistory(getPlayerId())
        val exposureData = getExposureData(location, history)

        // #1 전체 프로모션 리스트 요청
        PromotionNetwork.requestLocationPromotion(location, exposureData) { innerResult, jsonResult ->
            if (innerResult.code == -1) {
                // A code of -1 from the network layer is reported as result 2, and any other
                // failure as result 13 below; both stop processing.
                listener.onResponse(
                    WebViewResult.create(2, PromotionGlobal.getContentsCode()),
                    null,
                    null
                )
                return@requestLocationPromotion
            } else if (!innerResult.isSuccess) {
                listener.onResponse(
                    WebViewResult.create(13, PromotionGlobal.getContentsCode()),
                    null,
                    null
                )
                return@requestLocationPromotion
            }

            val allPromotionList = PromotionData.parseList(jsonResult.orEmpty())
            Log.d(
                TAG,
                "allPromotionList\n[${allPromotionList?.joinToString(separator = ", ")}]"
            )
            if (allPromotionList == null) {
                // Result 14 means the response could not be parsed into a list. An empty parsed
                // list goes on and is caught by the empty check after filtering.
                listener.onResponse(
                    WebViewResult.create(14, PromotionGlobal.getContentsCode()),
                    null,
                    null
                )
                return@requestLocationPromotion
            }

            // 전체 리스트에서 오픈조건 불만족을 제거해서 사용가능한 리스트로 만듬
            val availablePromotionList = getAvailablePromotionList(location, allPromotionList, isDeepLink)

            if (availablePromotionList.isEmpty()) {
                listener.onResponse(
                    WebViewResult.create(
                        WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION,
                        PromotionGlobal.getContentsCode()
                    ),
                    null,
                    null
                )
                return@requestLocationPromotion
            }

            // The config is parsed from the same response body and may be null, in which case the
            // listener still gets RESULT_OK with a null config.
            val config = PromotionConfig.parse(jsonResult.orEmpty())
            Log.d(TAG, "promotionConfig\n${config}")

            // History is updated only when a config exists with a positive exposure date; a
            // missing, zero or negative date leaves it untouched.
            config?.exposedDate?.let { exposedDate ->
                if (exposedDate > 0L) {
                    PromotionHistoryManager.updateHistory(history, availablePromotionList, exposedDate)
                }
            }

            listener.onResponse(
                WebViewResult.RESULT_OK,
                availablePromotionList,
                config
            )
        }
    }
}
