/*
 * Handles game-details changes, where only a "language" change matters: it re-registers for remote
 * push when checkRegisterPush allows, then rebuilds the custom notification channels, which
 * happens even when registration is skipped.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.pushnotification.notification.NotificationChannelManager

internal object PushNotificationGameDetailsListenerClosure : (Context, String, String?, String?) -> Unit {
    override fun invoke(context: Context, key: String, oldValue: String?, newValue: String?) {
        if (key == "language") {
            PushNotificationLogger.d("LANGUAGE CHANGED")
            if (PushNotification.checkRegisterPush(context)) {
                PushNotification.registerForRemoteNotificationInternal(context)
            }

            NotificationChannelManager.updateCustomChannels(context)
        }
    }
}
