/*
 * Builds a new AllowTypes on each call, with notice, game and night notice pushes all set to OFF.
 */
package com.zalvovan.pushnotification

internal object PushNotificationGetAllowPushNotificationDefaultAllowTypesClosure2 : () -> PushNotification.AllowTypes {
    override operator fun invoke(): PushNotification.AllowTypes {
        return PushNotification.AllowTypes(PushNotification.AllowType.OFF, PushNotification.AllowType.OFF, PushNotification.AllowType.OFF)
    }
}
