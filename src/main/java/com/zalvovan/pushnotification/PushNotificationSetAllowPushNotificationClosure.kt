/*
 * Handles the result of a push-token request and sends the user's push-allow choices to the
 * server. The pair's second value is the token; when it is null, the first value becomes the error
 * message. The push data is built from the token and validated, then posted as a JSON body to a
 * gateway path. The allow code is saved locally only after the server reports success. Every
 * outcome reaches wrappedListener through PushNotification.handler.post.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.text.TextUtils
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

internal class PushNotificationSetAllowPushNotificationClosure(private val context: Context,
                                                               private val allowTypes: PushNotification.AllowTypes,
                                                               private val wrappedListener: (Result) -> Unit,
                                                               private val detailCodeBase: Lazy<Int>,
                                                               private val serverJSONException: Lazy<Int>) :
    (Pair<String, String?>) -> Unit {

    override fun invoke(p1: Pair<String, String?>) {

        // A null token ends the flow with detail code -1, and no server call is made.
        if (null == p1.second) {
            PushNotification.handler.post {
                wrappedListener(Result("GOOGLE_DOMAIN", 1048578, -1, p1.first))
            }
            return
        }

        // The `!!` cannot throw here, because the null case returned above.
        val pushData = PushNotification.makePushData(context, p1.second!!)
        val validResult = PushNotification.validate(pushData)
        // Any nonzero validation code is added to the detail base. For example, a base of -8902000
        // plus a code of -3 gives -8902003.
        if (0 != validResult.first) {
            PushNotification.handler.post {
                wrappedListener(Result("NETMARBLES_DOMAIN", 1048578, detailCodeBase.value + validResult.first, validResult.second))
            }
            return
        }

        // When every allow type is none, success is reported without contacting the server, and no
        // allow flag is saved.
        if (PushNotification.isAllNone(allowTypes)) {
            PushNotification.handler.post { wrappedListener(Result(0, 2, "Success")) }
            return
        }

        val json = JSONObject()
        // A failed put is only printed, so the request still goes out with whatever fields were
        // already added.
        try {
            json.put("serviceCode", pushData.gameCode)
            json.put("registrationId", p1.second)
            json.put("userKey", pushData.playerID)

            PushNotification.addParams(json, "allowNoticePush", allowTypes.notice)
            PushNotification.addParams(json, "allowGamePush", allowTypes.game)
            PushNotification.addParams(json, "allowNightNoticePush", allowTypes.nightNotice)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val savedPath = SessionImpl.getInstance().getUrl("pushAllowPath")
        // A non-empty configured path overrides the built-in default path.
        val path = if (TextUtils.isEmpty(savedPath)) "/push/v1/push/allow" else savedPath
        val url = NotificationUtils.getGatewayUrlWithPath(path)
        Log.d("PushNotification", url)

        val listener = HttpAsyncTask.HttpAsyncTaskListener { result, content ->
            if (result.isSuccess) {
                try {
                    val resultJson = JSONObject(content)

                    // A missing "success" field counts as false. In that case, errorCode falls
                    // back to -1 and errorMessage falls back to an empty string.
                    if (resultJson.optBoolean("success")) {
                        // The allow code is stored only after the server confirms, so a failed
                        // request leaves the saved flag unchanged.
                        val allowCode = PushNotification.generateAllowCode(context, pushData.playerID, allowTypes)
                        pushData.pushDM.savePushAllowFlag(allowCode)
                        PushNotification.handler.post { wrappedListener(result) }
                    } else {
                        val errorCode = resultJson.optInt("errorCode", -1)
                        val errorMessage = resultJson.optString("errorMessage", "")
                        PushNotification.handler.post {
                            wrappedListener(Result(1048579, errorCode, "resultCode : " + errorCode + ", resultMessage : " + errorMessage + " (" + path + ")"))
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()

                    // A body that cannot be parsed as JSON gets detail code base plus
                    // serverJSONException. For example, -8902000 plus -201 gives -8902201.
                    PushNotification.handler.post {
                        wrappedListener(Result(1048579, detailCodeBase.value + serverJSONException.value, e.message + " (" + path + ")"))
                    }

                }

            } else {
                PushNotification.handler.post {
                    // A transport failure keeps the task's own detail code and appends the HTTP
                    // status.
                    wrappedListener(Result(1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " (" + path + ")"))
                }
            }
        }


        // The headers must be added before execute, which sends the JSON body and calls the
        // listener.
        val httpAsyncTask = HttpAsyncTask(url, "POST")
        httpAsyncTask.addHeader("Content-Type", "application/json")
        httpAsyncTask.addHeader("gameToken", pushData.gameToken)
        httpAsyncTask.addHeader("gameVersion", Utils.getAppVersion(context))
        httpAsyncTask.execute(json, listener)
    }
}
