/*
 * Wraps a getAllowPushNotification callback so that each result is first written to the API
 * callback log under methodInfo, then to a debug line together with the allow types. After that it
 * is passed unchanged to the caller's listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

@Suppress("ClassName")
internal class PushNotificationGetAllowPushNotificationWrappedListenerClosure(private val methodInfo: String,
    private val listener: (Result, PushNotification.AllowTypes) -> Unit) : (Result, PushNotification.AllowTypes) -> Unit {

    override fun invoke(result: Result, allowTypes: PushNotification.AllowTypes) {
        Log.APICallback(methodInfo, result.toString())
        PushNotificationLogger.d("getAllowPushNotification callback result : $result, allowTypes : $allowTypes")

        listener(result, allowTypes)
    }
}
