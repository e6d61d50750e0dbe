/*
 * Returns the fixed detail-code base -8902000 when invoked.
 */
package com.zalvovan.pushnotification

internal object PushNotificationSetAllowPushNotificationDetailCodeBaseClosure2 : (() -> Int) {

    override operator fun invoke(): Int {
        return -8902000
    }

}
