/*
 * Returns the fixed detail-code base -8901000 when invoked.
 */
package com.zalvovan.pushnotification

internal object PushNotificationUpdatePushToServerDetailCodeBaseClosure2 : (() -> Int) {

    override operator fun invoke(): Int {
        return -8901000
    }

}
