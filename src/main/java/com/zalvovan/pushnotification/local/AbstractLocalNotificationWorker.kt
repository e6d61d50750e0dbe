/*
 * Base WorkManager worker that rebuilds a PushNotificationPayload from its input data and hands it
 * to a subclass to show as a local notification. doWork checks foreground state against a stored
 * setting, copies fixed keys and any listed extras into the payload, and marks it as a local push.
 * It then passes the payload to ImageLoader, which calls the subclass's localNotification once
 * images are loaded, possibly on a pool thread after doWork has returned.
 */
package com.zalvovan.pushnotification.local

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationUtils

@Suppress("unused")
abstract class AbstractLocalNotificationWorker(context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    companion object {
        private const val TAG = "LocalNotificationWorker"
    }

    abstract fun localNotification(payload: PushNotificationPayload)
    abstract fun getIntent(payload: PushNotificationPayload): Intent?

    override fun doWork(): Result {
        val isAppForeground = NotificationUtils.isAppForeground(applicationContext)
        val enabledForegroundLocalNotification =
            PushNotificationDataManager(applicationContext).enabledForegroundLocalNotification()

        // The notification is skipped only when the app is in the foreground and the stored
        // setting disables foreground local notifications; in the background it is always built.
        if (isAppForeground && enabledForegroundLocalNotification.not()) {
            Log.d(TAG, "Foreground Local Notification Disabled")
        } else {
            val payload = PushNotificationPayload()
            payload.notificationID = inputData.getInt("notificationID", 0)
            payload.groupID = inputData.getInt("groupID", 0x11E1A300)
            payload.groupKey = inputData.getString("groupKey") ?: "Local"

            val title = inputData.getString("title")
            // A null or blank title falls back to the app's label from the package manager.
            payload.title = if (title.isNullOrBlank()) {
                applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
            } else {
                title
            }
            payload.message = inputData.getString("alert") ?: ""
            payload.type = inputData.getInt("type", 0)
            payload.executeUrl = inputData.getString("url") ?: ""
            payload.fileUrl = inputData.getString("fileUrl") ?: ""
            payload.bigTitle =
                inputData.getString("big-title") ?: ""
            payload.bigMessage =
                inputData.getString("big-alert") ?: ""
            payload.largeIconUrl =
                inputData.getString("large-icon") ?: ""
            payload.customChannelID =
                inputData.getString("channelId") ?: ""
            payload.pushSendType = PushNotificationPayload.SendType.TYPE_LOCAL_PUSH

            // Only keys listed in extraKeys are copied, with every occurrence of extras_ removed,
            // so extras_id becomes id; listed keys with no value are skipped, and extras is left
            // untouched when extraKeys is absent.
            inputData.getStringArray("extraKeys")?.let { extrasKeys ->
                val inputData = inputData.keyValueMap
                payload.extras = HashMap<String, Any>().apply {
                    extrasKeys.forEach { extrasKey ->
                        inputData[extrasKey]?.let { this[extrasKey.replace("extras_", "")] = it }
                    }
                }
            }

            ImageLoader().setImageBitmapFromPayload(payload) {
                Log.d(TAG, "doWork - PayLoad: $payload")
                localNotification(payload)
            }
        }

        // Success is returned even when the notification is skipped, and before any queued image
        // download finishes.
        return Result.success()
    }

}
