/*
 * Persists per-player promotion state in a WebViewPreference store whose configuration comes from
 * PromotionGlobal. Each entry's key is a prefix, an underscore and the player id. JSON objects are
 * written as strings and parsed back on read, and any value that fails to parse comes back as an
 * empty JSONObject, so callers can read fields without catching exceptions. The two older history
 * keys are only read or removed, while the third history key and the end-date key are both read
 * and written.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context

import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.internal.util.WebViewPreference

import org.json.JSONException
import org.json.JSONObject

/**
 * Instances come only from with(), and each call builds a new one with its own WebViewPreference.
 */
class PromotionPreference private constructor(
    private val context: Context
) {
    companion object {
        const val KEY_OPEN_HISTORY2: String = "Promotion_open_history2"
        private val TAG = PromotionPreference::class.java.name
        private const val KEY_OPEN_HISTORY1 = "Promotion_open_history"
        private const val KEY_OPEN_HISTORY3 = "Promotion_open_history3"
        private const val KEY_END_DATE = "Promotion_end_date"

        @JvmStatic
        fun with(context: Context): PromotionPreference {
            return PromotionPreference(context)
        }
    }

    val preference: WebViewPreference =
        WebViewPreference.with(context, PromotionGlobal.getPreferenceConfig())

    fun isNotShowToday(key: String): Boolean = preference.isNotShowToday(key)

    /**
     * Clears both earlier history key versions for one player, leaving the current history and
     * end-date entries in place.
     */
    fun removeOldHistory(pid: String) {
        // old
        preference.remove("${KEY_OPEN_HISTORY1}_$pid")
        // old2
        preference.remove("${KEY_OPEN_HISTORY2}_$pid")
    }

    fun getOldHistory1(pid: String): JSONObject {
        return try {
            JSONObject(preference["${KEY_OPEN_HISTORY1}_$pid", ""])
        } catch (throwable: JSONException) {
            JSONObject()
        }
    }

    fun getOldHistory2(pid: String): JSONObject {
        return try {
            JSONObject(preference["${KEY_OPEN_HISTORY2}_$pid", ""])
        } catch (throwable: JSONException) {
            JSONObject()
        }
    }

    fun getHistory(pid: String): JSONObject {
        return try {
            JSONObject(preference["${KEY_OPEN_HISTORY3}_$pid", ""])
        } catch (throwable: JSONException) {
            JSONObject()
        }
    }

    /**
     * Replaces the player's whole stored history with the given object; getHistory reads back from
     * the same key.
     */
    fun setHistory(pid: String, webViewHistory: JSONObject) {
        preference.put("${KEY_OPEN_HISTORY3}_$pid", webViewHistory.toString())
    }

    fun getEndDate(pid: String): JSONObject {
        return try {
            JSONObject(preference["${KEY_END_DATE}_$pid", ""])
        } catch (throwable: JSONException) {
            JSONObject()
        }
    }

    fun setEndDate(pid: String, webViewHistory: JSONObject) {
        preference.put("${KEY_END_DATE}_$pid", webViewHistory.toString())
    }

    /**
     * Reads directly from a separate SharedPreferences file on the application context instead of
     * through WebViewPreference, and returns null when no list is stored.
     */
    fun getSkuList(): String? {
        return context.applicationContext.getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE)
            .getString("NM_IAP_SKU_LIST", null)
    }
}
