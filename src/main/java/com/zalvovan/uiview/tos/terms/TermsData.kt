/*
 * Holds one terms-of-service entry: its code, title, URL, Y/N flags and notice templates. It can
 * be parsed from a JSON object and written back with the same keys. Display strings are derived at
 * read time: the title gets a localized required or optional suffix, and the agree and disagree
 * notices have their game name and current date placeholders filled in.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

data class TermsData(val termsCode : String = "",
                              val title : String = "",
                              val url : String = "",
                              val isRequired: Boolean = false,
                              val isExistContent: Boolean = false,
                              val useAgree : Boolean = false,
                              val useAlert : Boolean = false,
                              val originAgreedMessage : String = "",
                              val originDisagreeMessage : String = "") {
    companion object {
        private val TAG : String = TermsData::class.java.name

        /**
         * JSON null comes back from optString as the text "null", so it is mapped to an empty
         * string, as is a missing key.
         */
        private fun optStringNonNull(jsonObject: JSONObject, key: String): String {
            val optString = jsonObject.optString(key) ?: ""
            return if (optString != "null") optString else ""
        }
    }

    /**
     * Each flag is true only for "Y" in any case; "N", a missing key or any other value gives
     * false.
     */
    constructor (jsonObject: JSONObject) : this(
            optStringNonNull(jsonObject, "termsCode"),
            optStringNonNull(jsonObject, "title"),
            optStringNonNull(jsonObject, "url"),
            (jsonObject.optString("required") ?: "").equals("Y", ignoreCase = true),
            (jsonObject.optString("contentExists") ?: "").equals("Y", ignoreCase = true),
            (jsonObject.optString("useAgree") ?: "").equals("Y", ignoreCase = true),
            (jsonObject.optString("useNotice") ?: "").equals("Y", ignoreCase = true),
            optStringNonNull(jsonObject, "agreeNotice"),
            optStringNonNull(jsonObject, "disagreeNotice")
    )

    /**
     * Declared outside the primary constructor, so it is left out of equals, hashCode, copy and
     * toJsonObject.
     */
    var checked = false

    /**
     * Formatted on every read, so the date placeholder reflects the time of access, not the time
     * of parsing.
     */
    val agreedMessage : String
        get() {
            return formatForTerms(originAgreedMessage)
        }

    val disagreedMessage : String
        get() {
            return formatForTerms(originDisagreeMessage)
        }

    /**
     * @func {getTitleAndRequired}
     *
     * @desc 제목, 필수/선택 을 반환
     *
     * @return {String}
     */
    val titleAndRequired: String
        get() {
            // Without a current activity the suffix cannot be localized, and the bare title is
            // returned.
            val resId = if (isRequired) R.string.nm_terms_of_service_required else R.string.nm_terms_of_service_optional
            return ActivityManager.getInstance().activity?.let {
                "${title} (${WebViewUtil.getLocaleContext(it).getString(resId)})"
            } ?: run {
                Log.w(TAG, "[titleAndRequired] activity is null")
                title
            }
        }

    /**
     * @func {isValid}
     *
     * @desc {termsCode}, {title} 이 있으면 valid 로 판단
     *
     * @return {Boolean}
     */
    val isValid: Boolean get() = termsCode.isNotEmpty() && title.isNotEmpty()

    /**
     * Replaces every occurrence of both placeholders; text without them is returned unchanged.
     */
    private fun formatForTerms(message: String) : String {
        val gameName = Utils.getApplicationName(ActivityManager.getInstance().applicationContext)
        var finalString = message.replace("{gameName}", gameName)

        finalString = finalString.replace("{agreeDate}", getCurrentTime(ActivityManager.getInstance().activity))

        return finalString
    }

    private fun getCurrentTime(activity: Activity?): String {
        val language = Configuration.getLanguage()
        // Falls back to English when the configured language has no locale.
        val locale = language.locale ?: Locale.ENGLISH

        val calendar = Calendar.getInstance(locale)
        // For Thai the year is shifted by 543, turning the Gregorian year into the Buddhist era
        // year used there.
        if (locale.language == Configuration.Language.THAI.locale.language) {
            calendar.add(Calendar.YEAR, 543)
        }

        // The pattern comes from localized resources; without an activity it falls back to
        // MM/dd/yyyy.
        val format = activity?.let {
            WebViewUtil.getLocaleContext(it).getString(R.string.nm_terms_of_service_date_format)
        } ?: "MM/dd/yyyy"

        val dateFormat = SimpleDateFormat(format, locale)
        return dateFormat.format(calendar.time)
    }

    /**
     * Mirrors the JSON constructor with the same keys and Y/N encoding, so a round trip keeps
     * every constructor field.
     */
    fun toJsonObject() : JSONObject {
        val json = JSONObject()
        json.put("termsCode", termsCode)
        json.put("title", title)
        json.put("url", url)
        json.put("required", if (isRequired) "Y" else "N")
        json.put("contentExists", if (isExistContent) "Y" else "N")
        json.put("useAgree", if (useAgree) "Y" else "N")
        json.put("useNotice", if (useAlert) "Y" else "N")
        json.put("agreeNotice", originAgreedMessage)
        json.put("disagreeNotice", originDisagreeMessage)
        return json
    }

}
