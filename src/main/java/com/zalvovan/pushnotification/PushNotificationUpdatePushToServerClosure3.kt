/*
 * Evaluates the server's reply to a push-info update. A transport failure is reported with code
 * 1048580, except results with code 65538. An errorCode of 0 saves the push info, logs the update
 * and forwards the original result. Any other errorCode becomes a failure. The listener is always
 * invoked through PushNotification.handler.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

internal class PushNotificationUpdatePushToServerClosure3(private val pushData: PushNotification.PushData,
                                                          private val listener: (Result) -> Unit,
                                                          private val path: String) :
    (Result, JSONObject) -> Unit {

    override fun invoke(result: Result, content: JSONObject) {
        // Results with code 65538 still go on to be evaluated from the response body
        if (!result.isSuccess && 65538 != result.code) {
            PushNotification.handler.post {
                listener(Result(1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " (" + this.path + ")"))
            }
            return
        }

        Log.d("PushNotification", result.toString() + ", " + content)

        // A missing errorCode defaults to -1. A -1 is later reported as a transport-style failure
        // using the request result's own detail code.
        val errorCode = content.optInt("errorCode", -1)
        val errorMessage = content.optString("errorMessage")

        if (0 == errorCode) {
            // The push info is persisted only on errorCode 0.
            this.pushData.pushDM.savePushInfo(PushNotification.makePushInfoWithPushData(this.pushData))

            PushNotificationLog.updatePush(this.pushData.gameCode)
            PushNotification.handler.post { this.listener(result) }

            return
        }

        PushNotification.handler.post {
            // A -1 code reuses the request's detail code. Any other code becomes the detail code
            // of a 1048579 result.
            listener(if (-1 == errorCode) {
                Result(1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " (" + path + ")")

            } else {
                Result(1048579, errorCode, "errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (" + path + ")")
            })
        }
    }

}
