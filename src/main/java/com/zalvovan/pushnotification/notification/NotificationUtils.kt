package com.zalvovan.pushnotification.notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Process
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.base.PlatformDetails
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.util.Utils

object NotificationUtils {
    private const val NOTIFICATION_ID_LIMIT = 200000000

    const val updateCurrentFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun getUpdateCurrentFlag(): Int = updateCurrentFlag

    /**
     * The next notification id (1 ~ NOTIFICATION_ID_LIMIT), shared with the game's own push service
     */
    fun getNotificationId(context: Context): Int {
        val dataManager = PushNotificationDataManager(context)
        val notificationId = dataManager.getNotificationID().let { if (it < NOTIFICATION_ID_LIMIT) it + 1 else 1 }
        dataManager.setNextNotificationID(notificationId)
        return notificationId
    }

    /**
     * The gateway address (GMC2 gatewayUrl) with the path appended
     */
    fun getGatewayUrlWithPath(path: String): String = PlatformDetails.getGatewayUrl() + path

    fun isAppForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses?.any {
            it.pid == Process.myPid() && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } ?: false
    }

    fun getApplicationName(context: Context): String = Utils.getApplicationName(context)

    /**
     * Whether the app's notifications and the channel (the default channel when empty) are on
     */
    fun isNotificationEnabled(context: Context, channelId: String): Boolean {
        val manager = NotificationManagerCompat.from(context)
        val channel = manager.getNotificationChannel(channelId.ifEmpty { "default" })
        return manager.areNotificationsEnabled() && channel?.importance != NotificationManager.IMPORTANCE_NONE
    }
}
