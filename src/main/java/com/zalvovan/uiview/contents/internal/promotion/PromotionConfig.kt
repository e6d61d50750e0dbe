/*
 * Turns a server response into a PromotionConfig. The text goes through
 * PromotionData.parseWebViewJSONObject, and the result is null when that call returns null.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONException

data class PromotionConfig private constructor(
    val exposedDate: Long,
    val strokeColor: String?,
    val useDim: Boolean?
) {

    companion object {
        @JvmStatic
        fun parse(serverResponse: String): PromotionConfig? {
            val jsonObject = PromotionData.parseWebViewJSONObject(serverResponse)
            return jsonObject?.let {
                // optLong yields 0 when exposedDate is absent or not numeric, so this field is
                // never null.
                val exposedDate = jsonObject.optLong("exposedDate")
                // A missing or unreadable key throws JSONException here, which becomes null so the
                // config is still built.
                val strokeColor = try {
                    jsonObject.getString("strokeColor")
                } catch (e: JSONException) {
                    null
                }
                val useDim = try {
                    jsonObject.getBoolean("useDim")
                } catch (e: JSONException) {
                    null
                }

                PromotionConfig(exposedDate, strokeColor, useDim)
            }
        }
    }

}
