/*
 * Retries Volley requests whose error has an HTTP status only when that status is in the given
 * set, 502 by default; errors without a response fall back to the default backoff and retry limit.
 */
package com.zalvovan.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.zalvovan.Log
import java.net.HttpURLConnection

class ZalvovanRetryPolicy
constructor(
    initialTimeoutMs: Int,
    maxNumRetries: Int,
    backoffMultiplier: Float,
    retryHttpStatusCode: Set<Int> = setOf(HttpURLConnection.HTTP_BAD_GATEWAY)
) : DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {

    private val retryHttpStatusCode = retryHttpStatusCode

    @Throws(VolleyError::class)
    override fun retry(error: VolleyError) {
        Log.w(ZalvovanRetryPolicy::class.java.name, "retry : ${error.networkResponse?.statusCode}")
        if (error.networkResponse?.statusCode != null) {
            // With the default set, a 404 is thrown at once, while a 502 is retried.
            if (retryHttpStatusCode.contains(error.networkResponse.statusCode))
                super.retry(error)
            else
                throw error
        } else {
            super.retry(error)
        }
    }
}
