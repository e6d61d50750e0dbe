/*
 * Schedules, cancels and configures local notifications backed by WorkManager one-time requests.
 * setLocalNotification checks its arguments, gets a notification ID and enqueues a delayed worker
 * under a unique name built from that ID. The cancel functions depend on that same name and on the
 * shared tag added to every request. The worker class is shared object state: it can be set
 * directly, and it is replaced at scheduling time when manifest meta-data names a custom worker.
 */
package com.zalvovan.pushnotification

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.Log
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.util.Utils
import java.util.concurrent.TimeUnit

internal object LocalPushNotification {

    private const val TAG: String = "LocalPushNotification"

    private const val KEY_LOCAL_NOTIFICATION_WORKER = "com.zalvovan.pushnotification.Worker"

    /**
     * Read each time a request is built, so a change affects only notifications scheduled
     * afterwards.
     */
    private var workerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java

    fun enabledForegroundLocalNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)

        val enable = PushNotificationDataManager(context).enabledForegroundLocalNotification()
        Log.d(TAG, "enabledForegroundNotification - enable: $enable")

        return enable
    }

    fun setEnabledForegroundLocalNotification(context: Context, enable: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, enable)

        Log.d(TAG, "setEnabledForegroundNotification - enable: $enable")

        val dataManager = PushNotificationDataManager(context)
        dataManager.setEnabledForegroundLocalNotification(enable)
    }

    /**
     * Returns the new notification ID, or a negative code for the first check that fails, in this
     * order: -1 for seconds <= 0, -2 for a negative groupID, -4 for an empty message. For example,
     * seconds 0 with groupID -1 returns -1.
     */
    fun setLocalNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload): Int {
        PushNotificationLog.printAPICalledLog("Int", context, "seconds" to seconds, "groupID" to groupID, payload)

        Log.d(TAG, "setNotification - seconds: $seconds, groupID: $groupID, payload: $payload")

        if (seconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0.")
            return -1
        }

        if (groupID < 0) {
            Log.d(TAG, "groupID must be equal to or greater than 0.")
            return -2
        }

        if (payload.message.isEmpty()) {
            Log.d(TAG, "payload.content is empty.")
            return -4
        }

        val notificationID = NotificationUtils.getNotificationId(context)

        setNotification(context, seconds, groupID, payload, notificationID)

        Log.d(TAG, "setNotification - notificationID: $notificationID")

        return notificationID
    }

    fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context, notificationID)

        Log.d(TAG, "cancelNotification - notificationID: $notificationID")

        // IDs of zero or below are rejected. Any other ID returns true whether or not matching
        // work exists.
        if (notificationID <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.")
            return false
        }

        val workManager = WorkManager.getInstance(context)
        // This name has to match the unique work name used when enqueuing in setNotification.
        workManager.cancelUniqueWork("NSP-Local-$notificationID")

        return true
    }

    fun cancelAllLocalNotifications(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("void", context)

        Log.d(TAG, "cancelAllNotification")

        val workManager = WorkManager.getInstance(context)
        // Every scheduled request carries this tag, so all pending local notifications are
        // cancelled, whatever their group.
        workManager.cancelAllWorkByTag("NSP-Local-Notification")

        return true
    }

    fun setLocalNotificationWorker(workerClass: Class<out ListenableWorker>) {
        PushNotificationLog.printAPICalledLog("void", workerClass)

        Log.d(TAG, "setNotificationWorker - workerClass: ${workerClass.name}")

        // Kept for later scheduling, but a worker named in manifest meta-data replaces it at the
        // next setNotification call.
        this.workerClass = workerClass
    }

    private fun setNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload, notificationID: Int) {
        var localNotificationWorkerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java

        val customWorker = Utils.getMetaDataString(context, KEY_LOCAL_NOTIFICATION_WORKER)
        // If the meta-data names a class that cannot be loaded or is not a ListenableWorker, the
        // exception is printed and NMLocalNotificationWorker is stored instead.
        if (!customWorker.isNullOrBlank()) {
            Log.d(TAG, "setNotification - customWorker: $customWorker")

            try {
                localNotificationWorkerClass = Class.forName(customWorker).asSubclass(ListenableWorker::class.java)
            } catch (e: ClassCastException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

            workerClass = localNotificationWorkerClass
        }

        // Local notification groups are offset from remote ones
        val localNotificationGroupID = 300000000 + groupID
        // The offset ID goes into the worker data and the groupKey, while the tag keeps the
        // caller's ID. For example, groupID 5 gives data groupID 300000005, groupKey
        // "NSP-Local-300000005" and tag "NSP-Local-Group-5".
        val workerData = payloadToWorkData(notificationID, localNotificationGroupID, payload)

        val workBuilder = OneTimeWorkRequest.Builder(workerClass)
            .setInputData(workerData)
            .setInitialDelay(seconds.toLong(), TimeUnit.SECONDS)
            .addTag("NSP-Local-Notification")
            .addTag("NSP-Local-Group-$groupID")

        val workRequest = workBuilder.build()

        val workManager = WorkManager.getInstance(context)
        // APPEND chains this request after any unfinished work already enqueued under the same
        // name instead of replacing it.
        workManager.enqueueUniqueWork("NSP-Local-$notificationID", ExistingWorkPolicy.APPEND, workRequest)
    }

    private fun payloadToWorkData(notificationID: Int, groupID: Int, payload: PushNotificationPayload): Data {
        val builder = Data.Builder()
            .putInt("notificationID", notificationID)
            .putInt("groupID", groupID)
            .putString("groupKey", "NSP-Local-$groupID")
            .putString("title", payload.title)
            .putString("alert", payload.message)
            .putInt("type", payload.type)
            .putString("url", payload.executeUrl)
            .putString("fileUrl", payload.fileUrl)
            .putString("large-icon", payload.largeIconUrl)
            .putString("big-title", payload.bigTitle)
            .putString("big-alert", payload.bigMessage)
            .putString("channelId", payload.customChannelID)

        // extras
        if (payload.extras != null) {
            // The prefix keeps extras from overwriting the fixed keys; without it, an extra named
            // "title" would replace the title. An extras key "a" becomes "extras_a", and the
            // prefixed names are also stored as the extraKeys array.
            val extras = payload.extras!!.mapKeys { "extras_" + it.key }
            val extraKeys = extras.keys.toTypedArray<String?>()

            builder.putStringArray("extraKeys", extraKeys)
            builder.putAll(extras)
        }

        return builder.build()
    }
}
