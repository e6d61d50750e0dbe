/*
 * Shows a local notification whose tap opens the app's launch activity, carrying the payload's URL
 * and extras. localNotification asks getIntent for that launch intent, and getIntent copies the
 * extras through getExtrasBundle. The intent is then wrapped in an activity PendingIntent and
 * handed to NotificationController. If the package has no launch intent, the notification is still
 * shown, with a null PendingIntent.
 */
package com.zalvovan.pushnotification.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.work.WorkerParameters
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.io.Serializable

open class NMLocalNotificationWorker(context: Context, workerParams: WorkerParameters)
    : AbstractLocalNotificationWorker(context, workerParams) {

    companion object {
        const val TAG = "NMLocalNotificationWorker"
    }

    override fun localNotification(payload: PushNotificationPayload) {
        Log.d(TAG, "localNotification - payload: $payload")
        val intent = getIntent(payload)
        val pendingIntent: PendingIntent? = intent?.let {
            // The request code is payload.notificationID, so payloads that share an ID map to the
            // same PendingIntent slot.
            PendingIntent.getActivity(
                applicationContext,
                payload.notificationID,
                it,
                NotificationUtils.updateCurrentFlag
            )
        }
        NotificationController().showNotification(applicationContext, payload, pendingIntent)
    }

    private fun getExtrasBundle(map: Map<String, Any>): Bundle {
        val bundle = Bundle()
        // The String and number branches come before the Serializable branch, so a boxed value
        // such as 5 is stored with putInt rather than putSerializable. Values that fit no branch
        // are stored as their toString text.
        map.toList().forEach { (key, value) ->
            when (value) {
                is String -> {
                    bundle.putString(key, value)
                }
                is Int -> {
                    bundle.putInt(key, value)
                }
                is Long -> {
                    bundle.putLong(key, value)
                }
                is Float -> {
                    bundle.putFloat(key, value)
                }
                is Double -> {
                    bundle.putDouble(key, value)
                }
                is Boolean -> {
                    bundle.putBoolean(key, value)
                }
                is Parcelable -> {
                    bundle.putParcelable(key, value)
                }
                is Serializable -> {
                    bundle.putSerializable(key, value)
                }
                else -> {
                    bundle.putString(key, value.toString())
                }
            }
        }
        return bundle
    }

    override fun getIntent(payload: PushNotificationPayload): Intent? {
        val intent = applicationContext.packageManager
            .getLaunchIntentForPackage(applicationContext.packageName) ?: return null
        // An empty URL adds no "pushExecuteUrl" extra, so the opened activity must handle its
        // absence.
        if (payload.executeUrl.isNotEmpty()) {
            intent.putExtra("pushExecuteUrl", payload.executeUrl)
        }
        payload.extras?.let {
            // These extras are put after the URL, so an extras key named "pushExecuteUrl"
            // overwrites it.
            intent.putExtras(getExtrasBundle(it))
        }
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a second
        // copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = applicationContext.packageName + ".push.action.CLICK"
        return intent
    }
}
