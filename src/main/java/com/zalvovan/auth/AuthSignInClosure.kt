/*
 * Turns a raw sign-in reply into a listener call carrying a result, access token, player object
 * and optional cipher key list. The reply body is read when the fetch succeeded or its code is
 * 65538. An errorCode of 0 yields success with data from resultData, while a missing errorCode,
 * 403, 410 and any other value each become a failure with its own detail code. Failures pass an
 * empty token and an empty JSON object, and a missing field inside resultData ends in a -201
 * failure through the catch block.
 */
package com.zalvovan.auth

import com.zalvovan.Result
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class AuthSignInClosure(
    private val path: String,
    private val listener: (Result, String, JSONObject, JSONArray?) -> Unit
) :
    (Result, JSONObject) -> Unit {
    public override operator fun invoke(fetchResult: Result, response: JSONObject) {
        var result: Result
        val networkError = Pair(
            "",
            JSONObject()
        )
        // A reply with code 65538 also has its body read, not only successful ones.
        if (fetchResult.isSuccess || fetchResult.code == 65538) {
            try {
                // -1 marks a reply without an errorCode, and the listener then gets the fetch's
                // own detail code, message, HTTP status and path.
                val errorCode = response.optInt("errorCode", -1)
                if (errorCode == -1) {
                    listener.invoke(
                        Result(
                            1048579,
                            fetchResult.detailCode,
                            fetchResult.message + " : " + fetchResult.httpStatusCode + " (" + path + ")"
                        ),
                        networkError.first,
                        networkError.second,
                        null
                    )
                } else if (errorCode == 0) {
                    // getJSONObject and getString throw JSONException when a field is missing,
                    // which the catch turns into a -201 result; cipherKeyList may be absent and is
                    // then null.
                    val resultData = response.getJSONObject("resultData")
                    val player = resultData.getJSONObject("player")
                    val accessToken = resultData.getString("accessToken")
                    val cipherKeyList = resultData.optJSONArray("cipherKeyList")
                    val result2 = Result(0, "Success")
                    listener.invoke(result2, accessToken, player, cipherKeyList)
                } else if (errorCode != 410) {
                    if (errorCode != 403) {
                        val errorMessage = response.optString("errorMessage")
                        listener.invoke(
                            Result(
                                1048579,
                                errorCode,
                                "resultCode : $errorCode, errorMessage : $errorMessage ($path)"
                            ),
                            networkError.first,
                            networkError.second,
                            null
                        )
                    } else {
                        result = Result(
                            1048577,
                            -206,
                            response.optString("errorCause")
                        )
                        listener.invoke(result, networkError.first, networkError.second, null)
                    }
                } else {
                    val errorMessage2 = response.optString("errorMessage")
                    val result3 = Result(
                        1048577,
                        -205,
                        "errorCode : " + errorCode + ", errorMessage : " + errorMessage2 + " (" + path + ")"
                    )
                    listener.invoke(result3, networkError.first, networkError.second, null)
                }
                // Skips the final listener call below, which serves only the catch and
                // failed-fetch paths.
                return
            } catch (e: JSONException) {
                e.printStackTrace()
                result = Result(
                    1048579,
                    -201,
                    e.message + " (" + path + ")"
                )
            }
        } else {
            // A failed fetch keeps its detail code, with code 1048580 and the HTTP status and path
            // added to the message.
            result = Result(
                1048580,
                fetchResult.detailCode,
                fetchResult.message + " : " + fetchResult.httpStatusCode + " (" + path + ")"
            )
        }
        listener.invoke(result, networkError.first, networkError.second, null)
    }
}
