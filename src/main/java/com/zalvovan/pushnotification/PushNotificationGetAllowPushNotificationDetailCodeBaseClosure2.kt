/*
 * Returns the fixed detail-code base -8903000 on every call.
 */
package com.zalvovan.pushnotification

internal object PushNotificationGetAllowPushNotificationDetailCodeBaseClosure2 : () -> Int {
    override operator fun invoke(): Int { return -8903000 }
}
