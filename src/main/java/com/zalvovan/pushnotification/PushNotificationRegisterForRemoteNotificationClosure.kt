/*
 * Wraps a registerForRemoteNotification callback: each result is written to the API callback log
 * under methodInfo and to a debug line, then passed unchanged to the caller's listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

@Suppress("ClassName")
internal class PushNotificationRegisterForRemoteNotificationClosure(private val methodInfo: String,
    private val listener: (Result) -> Unit) : (Result) -> Unit {

    override fun invoke(result: Result) {
        Log.APICallback(methodInfo, result.toString())
        PushNotificationLogger.d("registerForRemoteNotification callback result : $result")

        listener(result)
    }
}
