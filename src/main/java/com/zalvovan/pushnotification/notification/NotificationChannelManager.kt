/*
 * Creates, refreshes and deletes Android notification channels from the channel settings held by
 * NotificationCustomSettings, with a fixed "default" channel as the fallback. createChannel
 * handles a single incoming notification: it looks up the settings for the payload's send type and
 * custom channel id, registers that channel, and otherwise registers the default channel. The id
 * it returns is the one the notification is built with. updateCustomChannels runs once settings
 * have loaded; it creates or refreshes channels, deletes the ids listed as removed, and can delete
 * the default channel. Every channel call is guarded by an API 26 check, but an id is still
 * returned on older devices.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.zalvovan.pushnotification.PushNotificationPayload

/**
 * Holds no state; every function is in the companion object, so callers use it as
 * NotificationChannelManager.createChannel(context, payload).
 */
internal class NotificationChannelManager {
    companion object {
        /**
         * Android 오레오(8)버전 부터 적용 되는 함수<br/>
         * 커스터마이징된 채널 설정으로 커스텀 채널을 생성한다.
         */
        private fun createCustomChannel(
            context: Context,
            settings: NotificationCustomSettings.NotificationSettings
        ): String {
            // Channels exist only from API 26, but the id is still returned because
            // NotificationCompat.Builder accepts a channel id and ignores it on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    settings.channelId,
                    settings.channelNameByDeviceLanguage,
                    settings.importanceLevel
                )
                channel.description = settings.channelDescriptionByDeviceLanguage
                channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                channel.lightColor = Color.GREEN
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.setShowBadge(settings.showBadge)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // If the id is already registered, Android keeps most behavior the user or an
                // earlier call set, so the lights, vibration and badge values here mainly apply
                // when the channel is first created.
                notificationManager.createNotificationChannel(channel)
            }
            return settings.channelId
        }

        /**
         * 채널을 삭제한다.
         *
         * @param context context
         * @param removedChannelIds 삭제한 채널들의 아이디
         */
        private fun deleteNotificationChannel(
            context: Context,
            removedChannelIds: ArrayList<String>
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                for (channelId in removedChannelIds) {
                    notificationManager.deleteNotificationChannel(channelId)
                }
            }
        }

        private fun isTargetingMoreThanTiramisu(context: Context): Boolean {
            // Checks the app's target SDK, not the device's version; for example, targetSdkVersion
            // 33 gives true even on an API 28 device.
            return context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
        }

        /**
         * payload에 따라서 채널을 생성한다.
         * 1. default 채널인경우 기본 default 채널을 생성
         * 2. custom 채널인경우 해당 채널 생성
         * 3. custom parsing 오류 또는 채널 특정 오류인경우 default 채널로 생성
         *
         * @param context context
         * @param payload notification payload
         */
        fun createChannel(context: Context, payload: PushNotificationPayload): String {
            // An empty result means no custom channel was chosen; the check after the API block
            // then falls back to the default channel.
            var result: String = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Settings are requested before the lookup below; the empty callback means nothing
                // extra runs when loading completes.
                NotificationCustomSettings.loadCustomSettings(context) {}

                val settings =
                    NotificationCustomSettings.getNotificationSettingsFromChannelId(
                        payload.pushSendType,
                        payload.customChannelID
                    )
                // A missing setting or one with an empty channelId leaves result empty, so the
                // payload is shown on the default channel instead.
                if (settings != null && settings.channelId.isNotEmpty()) {
                    result = createCustomChannel(context, settings)
                }
            }

            if (result.isEmpty()) {
                result = createDefaultChannel(context)
            }
            return result
        }

        /**
         * 기본 채널을 생성한다.
         * @param context context
         */
        fun createDefaultChannel(context: Context): String {
            // The same literal id is what updateCustomChannels deletes when only custom channels
            // are in use.
            val channelId = "default"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is listed under the app's name in the system notification settings.
                val channelName = NotificationUtils.getApplicationName(context)
                val channelDescription = ""
                // High importance lets notifications on this channel appear as heads-up
                // notifications.
                val importance = NotificationManager.IMPORTANCE_HIGH
                val defaultNotificationChannel = NotificationChannel(
                    channelId, channelName, importance
                )
                defaultNotificationChannel.description = channelDescription
                defaultNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                defaultNotificationChannel.lightColor = Color.GREEN
                defaultNotificationChannel.enableLights(true)
                defaultNotificationChannel.enableVibration(true)
                notificationManager.createNotificationChannel(
                    defaultNotificationChannel
                )
            }
            return channelId
        }

        /**
         * 커스텀 채널을 업데이트한다.
         * 1. 채널이 없는경우 생성
         * 2. 채널이 있지만 업데이트 된경우 업데이트
         * 3. 채널 Id가 있지만 삭제된경우 채널 삭제
         * @param context context
         */
        fun updateCustomChannels(context: Context) {
            // All work happens inside the callback, so it uses the settings as they stand after
            // loading.
            NotificationCustomSettings.loadCustomSettings(context) {
                val settings = NotificationCustomSettings.allNotificationSettings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && settings.size > 0) {
                    // With a target SDK of 33 or higher, every configured channel is registered up
                    // front. Otherwise only channels that are already registered are refreshed,
                    // and new ones are left for createChannel to create when a push arrives.
                    if (isTargetingMoreThanTiramisu(context)) {
                        /**
                         * 앱이 Android 13 버전 이상 타게팅된 경우
                         *
                         */
                        for (setting in settings) {
                            createCustomChannel(context, setting)
                        }
                    } else {
                        /**
                         * 앱이 Android 13 버전 미만 타게팅된 경우
                         */
                        val notificationManager =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        val notificationChannels: MutableList<NotificationChannel> =
                            notificationManager.notificationChannels
                        // Example: settings A and B with registered channels "default" and A; only
                        // A is passed to createCustomChannel.
                        for (notificationChannel in notificationChannels) {
                            for (setting in settings) {
                                if (notificationChannel.id == setting.channelId) {
                                    createCustomChannel(context, setting)
                                }
                            }
                        }
                    }

                    // Deletion runs after creation, so an id that is both configured and listed as
                    // removed ends up deleted.
                    val removedChannelIds = NotificationCustomSettings.removedChannelIdList
                    if (removedChannelIds.isNotEmpty()) {
                        deleteNotificationChannel(context, removedChannelIds)
                    }

                    // The default channel is removed only inside this branch, which requires API
                    // 26 or higher and at least one custom setting.
                    if (NotificationCustomSettings.useOnlyCustomChannels()) {
                        val defaultChannelId = arrayListOf("default")
                        deleteNotificationChannel(context, defaultChannelId)
                    }
                }
            }
        }
    }
}
