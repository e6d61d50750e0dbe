/*
 * Finishes getAllowPushNotification once a registration id has been fetched: it checks the id and
 * the push data built from it, then queries the allow endpoint and parses the three allow flags.
 * Every outcome reaches wrappedListener through PushNotification.handler, and every failure pairs
 * its Result with defaultAllowTypes. The two lazies are read only when a failure is reported.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.text.TextUtils
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.notification.NotificationUtils
import org.json.JSONException
import org.json.JSONObject

@Suppress("SameParameterValue", "ClassName")
internal class PushNotificationGetAllowPushNotificationClosure(private val context: Context,
    private val wrappedListener: (Result, PushNotification.AllowTypes) -> Unit,
    private val defaultAllowTypes: kotlin.Lazy<PushNotification.AllowTypes>,
    private val detailCodeBase: kotlin.Lazy<Int>) : (Pair<Any?, String?>) -> Unit {

    /**
     * The pair holds an error value first and the registration id second; a null id means fetching
     * the id failed.
     */
    override operator fun invoke(it: Pair<Any?, String?>) {
        val registrationID = it.second
        if (registrationID == null) {
            PushNotification.handler.post {
                wrappedListener(Result("GOOGLE_DOMAIN", 1048578, -1,
                    it.first as String?), defaultAllowTypes.value)
            }
            return
        }

        val pushData = PushNotification.makePushData(context, registrationID)
        val validation = PushNotification.validate(pushData)
        // Validation codes 0 and -3 both let the request go ahead; any other code is added to the
        // base, so base -8903000 and code -2 give detail code -8903002.
        if (validation.first != 0 && validation.first != -3) {
            PushNotification.handler.post {
                wrappedListener(Result("NETMARBLES_DOMAIN", 1048578,
                    detailCodeBase.value + validation.first, validation.second), defaultAllowTypes.value)
            }
            return
        }

        // A server-supplied path overrides the built-in one only when it is non-empty.
        var subUrl = SessionImpl.getInstance().getUrl("pushAllowPath")
        if (TextUtils.isEmpty(subUrl)) {
            subUrl = "/push/v1/push/allow"
        }

        val url = NotificationUtils.getGatewayUrlWithPath(subUrl)
        Log.d("PushNotification", url)

        // error messages carry the request path, not the full gateway url
        val listener = HttpAsyncTask.HttpAsyncTaskListener { result, data ->
            if (result.isSuccess) {
                try {
                    val json = JSONObject(data)
                    // A body without a true success flag is a server-side refusal, and its
                    // errorCode defaults to -1 when absent.
                    if (json.optBoolean("success", false)) {
                        val resultData = json.getJSONObject("resultData")

                        val noticePush = PushNotification.parseAllowPushNotification(resultData,
                            "allowNoticePush")
                        val gamePush = PushNotification.parseAllowPushNotification(resultData,
                            "allowGamePush")
                        val nightNoticePush = PushNotification.parseAllowPushNotification(
                            resultData, "allowNightNoticePush")

                        val allowTypes = PushNotification.AllowTypes(
                            noticePush, gamePush, nightNoticePush)
                        // Each handled branch returns, so the transport-failure post at the bottom
                        // is not also sent.
                        PushNotification.handler.post { wrappedListener(result, allowTypes) }
                        return@HttpAsyncTaskListener
                    } else {
                        val errorCode = json.optInt("errorCode", -1)
                        val errorMessage = json.optString("errorMessage", "")
                        val msg = "resultCode : $errorCode, " +
                                "resultMessage : $errorMessage ($subUrl)"

                        PushNotification.handler.post {
                            wrappedListener(Result(1048579, errorCode, msg),
                                defaultAllowTypes.value)
                        }
                        return@HttpAsyncTaskListener
                    }
                } catch (e: JSONException) {
                    // Malformed JSON or a missing resultData object lands here with the fixed
                    // detail code -8903201.
                    e.printStackTrace()
                    PushNotification.handler.post {
                        wrappedListener(Result(1048579,
                            -8903201, e.message + " ($subUrl)"),
                            defaultAllowTypes.value)
                    }
                    return@HttpAsyncTaskListener
                }
            }

            // This is reached only when the HTTP result is not a success, and it reports the
            // result's detail code, message and HTTP status.
            PushNotification.handler.post {
                wrappedListener(Result(1048580, result.detailCode,
                    result.message + " : " +
                            result.httpStatusCode + " ($subUrl)"), defaultAllowTypes.value)
            }
        }

        // The request identifies the game by its game code, the device by the registration id and
        // the user by playerID.
        val params = mapOf(
                "serviceCode" to pushData.gameCode,
                "registrationId" to registrationID,
                "userKey" to pushData.playerID)

        val httpAsyncTask = HttpAsyncTask(url, "GET")
        httpAsyncTask.addHeader("Accept", "application/json")
        httpAsyncTask.execute(params, listener)
    }
}
