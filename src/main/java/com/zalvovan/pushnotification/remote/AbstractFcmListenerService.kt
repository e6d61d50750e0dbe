/*
 * Receives Firebase Cloud Messaging data messages, logs that they arrived, and either shows a
 * system notification or passes the message to a subclass's in-game handler. onMessageReceived
 * first resolves a game code and drops the message if none is found. It then stores the game code,
 * push id and A/B value in fields that the click and dismiss intent builders read later, so those
 * builders rely on onMessageReceived having run first. Silent pushes are only logged. Other pushes
 * are routed by foreground state and by flags read through PushNotificationDataManager. New tokens
 * are saved through the same manager.
 */
package com.zalvovan.pushnotification.remote

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

abstract class AbstractFcmListenerService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "RichNotification"
        private const val EMPTY_STRING = ""
        private const val DEFAULT_PUSH_ID = "0"
    }

    /**
     * Set on every onMessageReceived, but mPushId and mABTest are only set when a game code
     * exists; reading any of these before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var mGameCode: String
    private lateinit var mABTest: String
    private lateinit var mPushId: String
    /**
     * Keeps the last message's value; getNotificationClickIntent reads it to decide whether to
     * attach the execute URL.
     */
    private var mIsInGamePush = false

    /**
     * Percent-decodes as UTF-8, so "Hello%20World" or "Hello+World" becomes "Hello World";
     * malformed input is returned unchanged.
     */
    private fun decodeString(value: String): String {
        return try {
            URLDecoder.decode(value, "UTF-8")
        } catch (e: Exception) {
            value
        }
    }

    /**
     * Yields an empty string when content-data is absent, is not valid JSON, or has no channelId
     * field.
     */
    private fun getCustomChannelId(datas: Map<String, String>): String {
        datas["content-data"]?.let { json ->
            return try {
                val contentData = JSONObject(json)
                val channelId = contentData.optString("channelId", EMPTY_STRING)
                return channelId
            } catch (e: JSONException) {
                e.printStackTrace()
                return EMPTY_STRING;
            }
        }
        return EMPTY_STRING
    }

    private fun getGameCode(): String {
        // Configuration wins; the XML resource is read only when that is null, and an empty result
        // makes onMessageReceived ignore the message.
        return ConfigurationImpl.getInstance().gameCode ?: getGameCodeFormXml() ?: EMPTY_STRING
    }

    private fun getGameCodeFormXml(): String? {
        val resId = resources.getIdentifier("nmconfiguration", "xml", packageName)
        // getIdentifier returns 0 when no such resource exists in this package.
        if (resId == 0) {
            Log.w(TAG, "nmconfiguration.xml file is not found.")
            return null
        }
        try {
            val parser = resources.getXml(resId)

            var tagname = ""
            var eventType = parser.eventType
            // Remembers the most recent start-tag name and returns the first text event seen while
            // that name is gameCode, compared without case.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> tagname = parser.name
                    XmlPullParser.TEXT -> {
                        if (tagname.equals("gameCode", ignoreCase = true)) {
                            return parser.text
                        }
                    }
                    else -> { // do nothing
                    }
                }
                eventType = parser.next()
            }

        } catch (e: Exception) {
            // A parse failure returns null, and getGameCode then falls back to the empty string.
            Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.")
            e.printStackTrace()
        }
        return null
    }

    private fun isInGamePush(datas: Map<String, String>): Boolean {
        // A push counts as in-game when pushId is missing or empty.
        return TextUtils.isEmpty(datas["pushId"])
    }

    private fun isSilentPush(datas: Map<String, String>): Boolean {
        var isSilentPush = false
        datas["content-data"]?.let { json ->
            try {
                val contentData = JSONObject(json)
                // Only an object value under "silent" marks the push silent; other value types or
                // unparsable JSON count as not silent.
                contentData.optJSONObject("silent")?.let {
                    isSilentPush = true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return isSilentPush
    }

    private fun sendReceivePushLog(customChannelId: String = EMPTY_STRING) {
        // toIntOrNull turns a missing or non-numeric abTest such as "" into null. A disable event
        // is also logged when notifications are off for the push's channel.
        PushNotificationLog.receivePush(mGameCode, mPushId, mABTest.toIntOrNull())
        if (!NotificationUtils.isNotificationEnabled(applicationContext, customChannelId)) {
            PushNotificationLog.disable(mGameCode, mPushId, mABTest.toIntOrNull())
        }
    }

    abstract fun inGameNotification(message: RemoteMessage)

    override fun onMessageReceived(message: RemoteMessage) {
        val datas = message.data
        Log.d(TAG, "Data: $datas")

        mGameCode = getGameCode()
        if (mGameCode.isNotEmpty()) {
            // A message without pushId is logged as "0" but still counts as in-game, because
            // isInGamePush checks the raw data.
            mPushId = datas["pushId"] ?: DEFAULT_PUSH_ID
            mABTest = datas["abTest"] ?: EMPTY_STRING

            if (isSilentPush(datas)) {
                PushNotificationLog.receiveSilentPush(mGameCode, mPushId, mABTest.toIntOrNull())
            } else {
                sendReceivePushLog(getCustomChannelId(datas))
                mIsInGamePush = isInGamePush(datas)

                // In the foreground, two stored flags gate the in-game and notice paths
                // separately; in the background, both paths always run.
                if (NotificationUtils.isAppForeground(applicationContext)) {
                    PushNotificationLog.foreground(mGameCode, mPushId, mABTest.toIntOrNull())

                    val manager = PushNotificationDataManager(applicationContext)

                    if (mIsInGamePush) {
                        if (manager.enabledForegroundGameNotification()) {
                            inGameNotification(message)
                        } else {
                            Log.d(TAG, "enabledForegroundGameNotification(false)")
                        }
                    } else {
                        if (manager.enabledForegroundNoticeNotification()) {
                            showNotification(applicationContext, datas)
                        } else {
                            Log.d(TAG, "enabledForegroundNoticeNotification(false)")
                        }
                    }
                } else if (mIsInGamePush) {
                    inGameNotification(message)
                } else {
                    showNotification(applicationContext, datas)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        Log.v(TAG, "onNewToken $token")
        PushNotificationDataManager(applicationContext).saveRegistrationId(token)
    }

    protected fun showNotification(context: Context, remoteData: Map<String, String>) {
        val pushpayload = PushNotificationPayload().apply {
            // Title falls back to the app's label, and the message falls back to an empty string;
            // only title and alert are URL-decoded.
            notificationID = NotificationUtils.getNotificationId(context)
            title = remoteData["title"]?.let { decodeString(it) } ?: context.applicationInfo.loadLabel(context.packageManager).toString()
            message = remoteData["alert"]?.let { decodeString(it) } ?: EMPTY_STRING
            largeIconUrl = remoteData["large-icon"] ?: EMPTY_STRING
        }

        var executeUrl = EMPTY_STRING
        remoteData["content-data"]?.let { json ->
            try {
                val contentData = JSONObject(json)

                // Each field defaults to an empty string, or 0 for type, when its key is absent.
                pushpayload.apply {
                    bigTitle = contentData.optString("big-title", EMPTY_STRING)
                    bigMessage = contentData.optString("big-alert", EMPTY_STRING)
                    fileUrl = contentData.optString("url", EMPTY_STRING)
                    type = contentData.optInt("type", 0)
                    characterTitle = contentData.optString("characterTitle", EMPTY_STRING)
                    characterMessage = contentData.optString("characterMSG", EMPTY_STRING)
                    characterBigTitle = contentData.optString("characterBigTitle", EMPTY_STRING)
                    characterBigMessage = contentData.optString("characterBigMSG", EMPTY_STRING)
                    customChannelID = contentData.optString("channelId", EMPTY_STRING)
                }

                contentData.optJSONObject("execute-data")?.also { executeData ->
                    executeUrl = executeData.optString("url", EMPTY_STRING)

                    // Also kept in the local executeUrl so the click intent can carry it.
                    pushpayload.executeUrl = executeUrl
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The modulo keeps the value within Int range. For example, 1700000012345 % 100000000
        // gives 12345, so the click intent uses request code 12345 and the dismiss intent uses
        // 12344. That keeps their PendingIntents apart from each other and from those built at
        // other times.
        val nextRequestCode = System.currentTimeMillis() % 100000000L
        val intent = getNotificationClickIntent(context, executeUrl, nextRequestCode.toInt())
        val dismissIntent = getNotificationDismissIntent(context, (nextRequestCode-1).toInt())
        // The notification is posted from ImageLoader's callback, once the payload's images have
        // been handled.
        ImageLoader().setImageBitmapFromPayload(pushpayload) {
            NotificationController().showNotification(context, pushpayload, intent, dismissIntent)
        }
    }

    open fun getNotificationClickIntent(context: Context, executeUrl: String, requestCode: Int): PendingIntent? {
        // Returns null when the package has no launch activity, and the notification then gets no
        // click intent.
        val clickIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        clickIntent.apply {
            // The extra names and the action match what NotificationClickReceiver.pushClick reads
            // and filters on. abTest is included only when it parses as an integer.
            putExtra(
                "pushClickLog",
                JSONObject().apply {
                    put("gameCode", mGameCode)
                    put("pushId", mPushId)
                    mABTest.toIntOrNull()?.let { value ->
                        put("abTest", value)
                    }
                }.toString()
            )

            // The execute URL is attached only to non-in-game pushes.
            if (!mIsInGamePush && executeUrl.isNotEmpty()) {
                putExtra("pushExecuteUrl", executeUrl)
            }

            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = "${context.packageName}.push.action.CLICK"
        }

        return PendingIntent.getActivity(context, requestCode, clickIntent, NotificationUtils.getUpdateCurrentFlag())
    }

    open fun getNotificationDismissIntent(context: Context, requestCode: Int): PendingIntent {
        // Carries the same logging fields as the click intent, with abTest as an Int extra only
        // when it is numeric.
        val dismissIntent = Intent(context, NotificationDismissReceiver::class.java).apply {
            putExtra("gameCode", mGameCode)
            putExtra("pushId", mPushId)
            mABTest.toIntOrNull()?.let { putExtra("abTest", it) }
            action = "zalvovan.push.action.DISMISS"
        }

        return PendingIntent.getBroadcast(context, requestCode, dismissIntent, NotificationUtils.getUpdateCurrentFlag())
    }
}
