/*
 * Returns the fixed detail-code offset -201 when invoked.
 */
package com.zalvovan.pushnotification

internal object PushNotificationSetAllowPushNotificationServerJSONExceptionClosure2 : (() -> Int) {

    override operator fun invoke(): Int {
        return -201
    }

}
