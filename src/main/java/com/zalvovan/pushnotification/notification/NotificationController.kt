/*
 * Builds and posts one push notification, followed by a group summary, from a
 * PushNotificationPayload. showNotification runs the whole flow. It drops payloads with an empty
 * message and loads the stored character name. It resolves the channel through
 * NotificationChannelManager, picks the matching settings or the defaults, and builds the text
 * with character-name substitution and HTML parsing. It then chooses an expanded style, posts the
 * notification under notificationID and posts the summary under groupID. The fields characterName
 * and notificationSettings are set at the start of each showNotification call and read by the
 * helpers, so the helpers see whichever call set them last.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

internal class NotificationController {

    /**
     * Selects which pair of payload fields getCharacterText reads: the character variant or the
     * plain one.
     */
    private enum class TextType {
        TITLE, MESSAGE, BIG_TITLE, BIG_MESSAGE
    }

    private val TAG: String = "NotificationController"

    /**
     * Refreshed on every showNotification; while it is empty, no character text is used.
     */
    private var characterName: String = ""
    private var notificationSettings: NotificationCustomSettings.NotificationSettings? = null

    private fun fromHtml(source: String): Spanned {
        // Payload text is parsed as HTML, so tags in titles and messages render as styled text
        // rather than literally.
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * The early return in each branch returns the plain field unchanged. Only character text
     * reaches the replace step. Example: characterName "Hero" and characterTitle
     * "NMG_KEY_CHARACTER arrived" give "Hero arrived".
     */
    private fun getCharacterText(payload: PushNotificationPayload, textType: TextType): String {
        // 캐릭터 문구를 쓸 수 없으면 일반 문구를 그대로 반환한다.
        val result: String = when (textType) {
            TextType.TITLE -> if (canUseCharacterText(this,
                    "NMG_KEY_CHARACTER",
                    payload.characterTitle
                )
            ) payload.characterTitle else return payload.title
            TextType.MESSAGE ->
                if (canUseCharacterText(
                        this,
                        "NMG_KEY_CHARACTER",
                        payload.characterMessage
                    )
                ) payload.characterMessage else return payload.message
            TextType.BIG_TITLE -> if (canUseCharacterText(this,
                    "NMG_KEY_CHARACTER",
                    payload.characterBigTitle
                )
            ) payload.characterBigTitle else return payload.bigTitle
            TextType.BIG_MESSAGE ->
                if (canUseCharacterText(
                        this,
                        "NMG_KEY_CHARACTER",
                        payload.characterBigMessage
                    )
                ) payload.characterBigMessage else return payload.bigMessage
        }

        // Replaces every occurrence of the placeholder, not just the first.
        return result.replace(
            "NMG_KEY_CHARACTER",
            characterName
        )
    }

    private fun canUseCharacterText(
        controller: NotificationController,
        nmgKey: String,
        text: String
    ): Boolean {
        // True only when a character name is loaded and the character text actually contains the
        // placeholder key.
        return controller.characterName.length > 0 && text.length > 0 && text.contains(nmgKey)
    }

    private fun getSmallIconResourceId(context: Context): Int {
        // getIdentifier returns 0 when the app has no drawable named push_icon, and the app's
        // launcher icon is used in that case.
        var id = context.resources.getIdentifier("push_icon", "drawable", context.packageName)
        if (id == 0) {
            id = context.applicationInfo.icon
        }
        return id
    }

    /**
     * Builds the group summary, which shows the app name as its title and text.
     * GROUP_ALERT_CHILDREN keeps the summary silent so that only the child notification alerts.
     */
    private fun makeGroupNotification(
        context: Context,
        payload: PushNotificationPayload,
        channelId: String
    ): Notification {
        val appName: String = NotificationUtils.getApplicationName(context)
        var notificationBuilder =
            NotificationCompat.Builder(context, channelId)
        notificationBuilder.setContentTitle(appName)
        notificationBuilder.setContentText(appName)
        notificationBuilder.setSmallIcon(getSmallIconResourceId(context))
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
        notificationBuilder.setGroup(payload.groupKey)
        notificationBuilder.setGroupSummary(true)
        notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        notificationBuilder.setAutoCancel(true)
        // The summary's color comes only from groupNotificationIconColorInt of the settings chosen
        // in showNotification.
        if (notificationSettings != null && notificationSettings?.groupNotificationIconColorInt != null) {
            notificationSettings?.groupNotificationIconColorInt?.let {
                notificationBuilder.setColor(
                    it
                )
            }
        }
        return notificationBuilder.build()
    }

    fun showNotification(
        context: Context,
        payload: PushNotificationPayload,
        clickIntent: PendingIntent? = null,
        dismissIntent: PendingIntent? = null
    ) {
        // A payload with an empty message posts nothing and creates no channel.
        if (payload.message.isEmpty()) {
            return
        }

        characterName =
            PushNotificationDataManager(context).loadPushCharacterName()

        // The channel is created first, and its returned id, possibly "default", is the key for
        // the settings lookup. A lookup that finds nothing falls back to the default settings.
        val channelId = NotificationChannelManager.createChannel(context, payload)
        notificationSettings =
            NotificationCustomSettings.getNotificationSettingsFromChannelId(
                payload.pushSendType,
                channelId
            )
        if (notificationSettings == null) {
            notificationSettings = NotificationCustomSettings.defaultNotificationSettings
        }

        var notificationBuilder =
            NotificationCompat.Builder(context, channelId)
        notificationBuilder.setContentTitle(fromHtml(getCharacterText(payload, TextType.TITLE)))
        notificationBuilder.setContentText(fromHtml(getCharacterText(payload, TextType.MESSAGE)))
        notificationBuilder.setSmallIcon(getSmallIconResourceId(context))
        // On API 26 and higher, the channel importance governs instead of this priority.
        notificationBuilder.setPriority(
            notificationSettings?.priority
                ?: NotificationCompat.PRIORITY_MAX
        )

        notificationSettings?.let {
            Log.d(TAG, "use customNotificationSettings : $it")
            it.notificationIconColorInt?.let { color ->
                notificationBuilder.setColor(color)
            }
        }

        // These defaults matter only below API 26; on newer versions the channel decides sound,
        // lights and vibration.
        notificationBuilder
            .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND)
            .setAutoCancel(true)

        // Uses the same groupKey as the summary posted at the end, which groups the two
        // notifications together.
        notificationBuilder.setGroup(payload.groupKey)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        payload.largeIconBitmap?.let {
            notificationBuilder.setLargeIcon(it)
        }

        // Example: an empty big title and a title of "Sale" give "Sale" as the expanded title;
        // both values pass through character substitution.
        val bigTitle = getCharacterText(payload, TextType.BIG_TITLE).ifEmpty { getCharacterText(payload, TextType.TITLE) }
        val bigMessage = getCharacterText(payload, TextType.BIG_MESSAGE).ifEmpty { getCharacterText(payload, TextType.MESSAGE) }
        var notificationStyle: NotificationCompat.Style? = null
        payload.imageBitmap?.let {
            val style = NotificationCompat.BigPictureStyle()
            style.bigPicture(it)
            // Passing null hides the large icon while the picture is expanded.
            style.bigLargeIcon(null as Bitmap?)
            style.setBigContentTitle(fromHtml(bigTitle))
            notificationStyle = style.setSummaryText(fromHtml(bigMessage))
        }

        // BigTextStyle is used only when the payload carries no image.
        notificationStyle ?: run {
            val style = NotificationCompat.BigTextStyle()
            style.setBigContentTitle(fromHtml(bigTitle))
            notificationStyle = style.bigText(fromHtml(bigMessage))
        }

        notificationBuilder.setStyle(notificationStyle)
        clickIntent?.let {
            notificationBuilder.setContentIntent(it)
        }
        dismissIntent?.let {
            notificationBuilder.setDeleteIntent(it)
        }

        val notification = notificationBuilder.build()

        val notificationStatusChecker = NotificationManagerCompat.from(context)
        // Posting with an existing notificationID replaces the notification shown under that ID.
        notificationStatusChecker.notify(payload.notificationID, notification)

        // The summary is reposted after every child; reusing groupID replaces the previous summary
        // rather than adding another.
        val groupNotification = makeGroupNotification(context, payload, channelId)
        notificationStatusChecker.notify(payload.groupID, groupNotification)
    }
}
