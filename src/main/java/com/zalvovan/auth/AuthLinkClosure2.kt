/*
 * Turns the raw result and JSON body of a request into a single Result for the listener, adding
 * the request path to every failure message. A transport success, or code 65538, leads to reading
 * errorCode from the body. Any other code becomes a 1048580 failure that keeps the original detail
 * code and HTTP status.
 */
package com.zalvovan.auth

import com.zalvovan.Result

import org.json.JSONException
import org.json.JSONObject

internal class AuthLinkClosure2(
    internal val path: String,
    internal val listener: (Result) -> Unit
) : (Result, JSONObject) -> Unit {

    override fun invoke(result: Result, response: JSONObject) {
        if (result.isSuccess() || result.getCode() == 65538) {
            try {
                // optInt returns 0 when errorCode is missing or not numeric, so such a body is
                // reported as Success.
                val optInt = response.optInt("errorCode")
                if (optInt != 0) {
                    // errorCode -1 ignores the body's error fields and reuses the transport detail
                    // code, message and HTTP status, for example "msg : 404 (path)".
                    if (optInt == -1) {
                        val result1 = Result(1048579, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (" + this.path + ")")
                        this.listener.invoke(result1)
                        return
                    }
                    // Any other nonzero errorCode becomes the detail code, with errorMessage
                    // folded into the text.
                    val result1 = Result(1048579, optInt, "errorCode : " + optInt + ", errorMessage : " + response.optString("errorMessage") + " (" + this.path + ")")
                    this.listener.invoke(result1)
                    return
                }
                val result1 = Result(0, "Success")
                this.listener.invoke(result1)
            } catch (e: JSONException) {
                e.printStackTrace()
                // Detail code -201 marks an unreadable body. AuthLinkWithCredentialClosure8x3
                // rewrites this same code to -2002201.
                val result1 = Result(1048579, -201, e.message + " (" + this.path + ")")
                this.listener.invoke(result1)
            }
            return
        }
        val result1 = Result(1048580, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (" + this.path + ")")
        this.listener.invoke(result1)
    }
}
