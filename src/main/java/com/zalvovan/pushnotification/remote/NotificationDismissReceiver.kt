/*
 * Logs the dismissal of a push notification: a matching dismiss broadcast has its game code, push
 * id and optional A/B test value read from the extras and passed to
 * PushNotificationLog.dismissNotification.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalvovan.pushnotification.impl.PushNotificationLog

class NotificationDismissReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_DISMISS = "zalvovan.push.action.DISMISS"
        private const val TAG = "NotificationDismiss"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if ((intent?.action ?: "") == ACTION_DISMISS) {
            Log.d(TAG, "Received event : push notification dismiss")
            intent?.extras?.let {
                val gameCode = it.getString("gameCode", "")
                val pushId = it.getString("pushId", "")
                // The containsKey check keeps an absent key as null rather than the 0 that getInt
                // would return.
                val abTest = if (it.containsKey("abTest")) it.getInt("abTest") else null
                // An empty pushId is still passed on.
                if (gameCode.isNotEmpty() && context != null) {
                    PushNotificationLog.dismissNotification(gameCode, pushId, abTest)
                }
            }
        }
    }
}
