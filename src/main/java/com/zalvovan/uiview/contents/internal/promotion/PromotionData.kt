/*
 * Turns a server response string into a list of promotion entries sorted by priority. parseList
 * first calls parseWebViewJSONObject, which accepts only a zero "errorCode" and returns the
 * "promotion" object. It then runs parse on each element of that object's "webviews" array. parse
 * maps JSON keys to constructor fields and converts the "type" string to one of the CONTENTS_TYPE
 * constants. Each instance also gets its own random trackingId.
 */
package com.zalvovan.uiview.contents.internal.promotion

import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

data class PromotionData private constructor(
    val seq: Int, // 순번
    val location: Int, // 위치
    val url: String, // 프로모션 URL
    val priority: Int, // 우선순위
    val exposureType: String, // 노출타입
    val useNotShowToday: Boolean, //오늘만 보지 않는 버튼을 설정유무
    val contentsType: Int,
    val endDate: Long
) {

    /**
     * Declared outside the primary constructor, so equals, hashCode and toString ignore it, and
     * copy() produces a new value.
     */
    val trackingId: String

    private class PromotionPriorityCompare : Comparator<PromotionData> {

        override fun compare(promotion1: PromotionData, promotion2: PromotionData): Int {
            // Sorts in ascending order, so a priority of 1 comes before a priority of 5.
            return if (promotion1.priority > promotion2.priority) 1 else if (promotion1.priority < promotion2.priority) -1 else 0
        }
    }

    init {
        // Removing the four dashes from a 36-character UUID leaves 32 uppercase hex characters.
        trackingId = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
    }

    companion object {
        const val CONTENTS_TYPE_IMAGE = 0
        const val CONTENTS_TYPE_HTML = 1
        const val CONTENTS_TYPE_LINK = 2
        const val CONTENTS_TYPE_PURCHASE = 3

        @JvmStatic
        private fun parse(jsonObject: JSONObject?): PromotionData {
            // A null object, as happens when an array element is not an object, gives the defaults
            // for every field. A missing key gives 0 from optInt.
            val seq = jsonObject?.optInt("seq") ?: 0
            val location = jsonObject?.optInt("location") ?: 0
            val url = jsonObject?.optString("url") ?: ""
            val priority = jsonObject?.optInt("priority") ?: 0
            // "PID" applies only when the whole object is null, because optString returns "" for a
            // missing key.
            val exposureType = jsonObject?.optString("exposureType") ?: "PID"
            val contentsTypeStr: String = jsonObject?.optString("type") ?: ""
            val contentsType: Int
            // Matching is case-sensitive, so "image" or any unknown type gives -1.
            contentsType = when {
                "IMAGE".equals(contentsTypeStr) -> {
                    CONTENTS_TYPE_IMAGE
                }
                "HTML".equals(contentsTypeStr) -> {
                    CONTENTS_TYPE_HTML
                }
                "LINK".equals(contentsTypeStr) -> {
                    CONTENTS_TYPE_LINK
                }
                "PURCHASE".equals(contentsTypeStr) -> {
                    CONTENTS_TYPE_PURCHASE
                }
                else -> -1
            }

            val endDate = jsonObject?.optLong("endDateTime") ?: 0L
            val useNotShowToday = jsonObject?.optBoolean("todayEnable") ?: false

            return PromotionData(
                seq,
                location,
                url,
                priority,
                exposureType,
                useNotShowToday,
                contentsType,
                endDate
            )
        }

        fun parseWebViewJSONObject(serverResponse: String): JSONObject? {
            var jsonWebView: JSONObject? = null
            try {
                val rootObject = JSONObject(serverResponse)
                // A missing or non-numeric errorCode throws, is caught below, and makes the method
                // return null.
                val errorCode = rootObject.getInt("errorCode")
                if (errorCode == 0) {
                    jsonWebView = rootObject.getJSONObject("promotion")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonWebView
        }

        @JvmStatic
        fun parseList(serverResponse: String): List<PromotionData>? {
            val jsonObject = parseWebViewJSONObject(serverResponse)

            return jsonObject?.let {
                val jsonArray = jsonObject.optJSONArray("webviews")
                val promotionDataArr = ArrayList<PromotionData>()
                // A missing "webviews" array gives an empty list rather than null.
                val length = jsonArray?.length() ?: 0
                for (i in 0 until length) {
                    promotionDataArr.add(parse(jsonArray?.optJSONObject(i)))
                }
                // The sort is stable, so entries with equal priority keep their response order.
                Collections.sort(promotionDataArr, PromotionPriorityCompare())
                promotionDataArr
            }
        }
    }
}
