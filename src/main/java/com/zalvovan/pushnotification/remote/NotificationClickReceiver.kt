/*
 * Listens for this app's own push-click broadcasts, records the click and may open a web link.
 * setOnIntentEventReceiver creates one receiver, keeps it in object state and registers it. Each
 * broadcast it receives goes to pushClick, which reads a JSON click log and an execute URL from
 * the intent extras. Clicks broadcast before registration are not handled.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

object NotificationClickReceiver {
    private const val TAG = "NotificationClick"

    /**
     * Stays null until the first registration. Once set, later calls return early, so only one
     * receiver is registered per process.
     */
    private var mOnNewIntentReceiver: BroadcastReceiver? = null

    private fun pushClick(context: Context, intent: Intent?) {
        intent ?: return
        intent.getStringExtra("broadcastSenderName")?.let {
            Log.d(TAG, "Received new intent event from $it")
        }

        // push log
        intent.getStringExtra("pushClickLog")?.let { json ->
            val logData = JSONObject(json)
            val gameCode = logData.optString("gameCode")
            val pushId = logData.optString("pushId")
            // abTest is null when the key is absent, and -1 when the key holds a value that is not
            // an integer.
            val abTest = if (logData.has("abTest")) logData.optInt("abTest", -1)
                         else null
            // optString yields an empty string for a missing key, so a log without gameCode is
            // skipped.
            if (gameCode.isNotEmpty()) {
                PushNotificationLog.clickNotification(gameCode, pushId, abTest)
            }
        }

        // push execute url
        val executeUrl = intent.getStringExtra("pushExecuteUrl") ?: return
        // Only http and https links open a viewer; other schemes and empty strings are ignored.
        if (executeUrl.isNotEmpty() && (executeUrl.startsWith("http://") || executeUrl.startsWith("https://"))) {
            val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(executeUrl)).apply {
                // The receiver's context is not an Activity, so starting an activity from it needs
                // a new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(urlIntent)
        }
    }

    internal fun setOnIntentEventReceiver(context: Context) {
        Log.d(TAG, "Set intent event receiver")

        if (mOnNewIntentReceiver != null) {
            return
        }

        mOnNewIntentReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                context?.also {
                    pushClick(it, intent)
                } ?: Log.w(TAG, "Context is null")
            }
        }

        val intentFilter = IntentFilter().apply {
            // The action name includes the package name, so each app listens only for its own
            // click action.
            addAction("${context.packageName}.push.action.CLICK")
        }

        when {
            // API 33 and later take the not-exported flag directly. Older releases go through
            // ContextCompat, which applies the same flag there.
            Build.VERSION.SDK_INT >= 33 -> {
                context.registerReceiver(mOnNewIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            }
            else -> {
                ContextCompat.registerReceiver(context, mOnNewIntentReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }
    }
}
