/*
 * Uses a content provider's onCreate, which Android runs at app start before Application.onCreate.
 * There it stores the application context in ActivityManager and registers the notification click
 * receiver, so no explicit init call is needed. The data operations do nothing: query, insert and
 * getType return null, and update and delete return 0.
 */
package com.zalvovan.pushnotification.impl

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.pushnotification.remote.NotificationClickReceiver

class PushNotificationInitProvider : ContentProvider()  {

    companion object {
        private const val TAG = "PNInitProvider"
    }


    override fun onCreate(): Boolean {
        // Referencing PushNotification in the template forces that object's initialization at this
        // point.
        Log.i(TAG, "init : $PushNotification")
        context?.let {
            ActivityManager.getInstance().setApplicationContext(it.applicationContext)
            NotificationClickReceiver.setOnIntentEventReceiver(it)
        }
        return false
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
