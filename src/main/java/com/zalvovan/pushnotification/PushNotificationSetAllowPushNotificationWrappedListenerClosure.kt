/*
 * Wraps a result listener. Each result is logged through both Log.APICallback and
 * PushNotificationLogger, then passed on to the wrapped listener unchanged.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal class PushNotificationSetAllowPushNotificationWrappedListenerClosure(private val methodInfo: String,
                                                                              private val listener: (Result) -> Unit) :
    (Result) -> Unit {

    override fun invoke(p1: Result) {
        Log.APICallback(methodInfo, p1.toString())

        PushNotificationLogger.d("setAllowPushNotification callback result : $p1")

        this.listener(p1)
    }

}
