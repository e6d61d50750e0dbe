/*
 * Writes session cookies into the WebView cookie store for several domains. The public map
 * overload of setCookie writes each non-null entry, adds the default locale under NS_Lang, and
 * then flushes the store. setZalvovanCookies repeats this for fixed domains, each with and without
 * a leading dot. It also covers any domains listed in a string-array resource named by manifest
 * metadata.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.res.Resources
import android.webkit.CookieManager
import com.zalvovan.Log
import com.zalvovan.util.Utils
import java.net.URLEncoder
import java.util.Locale

internal object CookieUtil {

    private val TAG = CookieUtil::class.java.name

    private fun setCookie(domain: String, key: String, value: String?) {
        if (value == null) {
            Log.w(TAG, "$key | value is null")
            return
        }

        var cookie: String? = null
        val host = domain.substringAfter("://")

        try {
            cookie = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;",
                key,
                URLEncoder.encode(value, "UTF-8"),
                host)

        } catch (e: Exception) {
            Log.w(TAG, "${e.message}\nkey : $key, value : $value, domain: $host")
        }

        // The cookie is still null only if formatting or encoding threw, and then nothing is
        // stored.
        if (cookie != null) {
            CookieManager.getInstance().setCookie(host, cookie)
        }
    }

    fun setCookie(domain: String, values: Map<String, Any?>) {
        for (entry in values.entries) {
            setCookie(domain, entry.key, entry.value?.toString())
        }

        // This is written after the map's entries on every call.
        setCookie(domain, "NS_Lang", Locale.getDefault().toString())
        sync()
    }

    fun setCookie(domain: String, vararg values: Pair<String, String>) {
        // For a repeated key, toMap keeps the last pair.
        setCookie(domain, values.toMap())
    }

    fun setZalvovanCookies(context: Context, values: Map<String, Any?>) {
        setCookie("publisher.example", values)
        setCookie(".publisher.example", values)
        setCookie("publisher-global.example", values)
        setCookie(".publisher-global.example", values)
        setCookie("publisher-cn.example", values)
        setCookie(".publisher-cn.example", values)

        val resourceId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain")
        // If the resource is missing, there are no extra domains and no exception.
        val array = try {
            context.resources.getStringArray(resourceId)
        } catch (e: Resources.NotFoundException) {
            null
        }

        (array ?: arrayOf()).forEach {
            setCookie(it, values)
        }
    }

    fun sync() {
        // A flush failure is printed rather than rethrown, so the caller carries on.
        try {
            CookieManager.getInstance().flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
