/*
 * Checks and requests runtime permissions and reports the outcome through
 * PermissionsResultListener. requestPermission first reads the current grant states and answers
 * synchronously if nothing is denied. Otherwise it launches PermissionRequestActivity with a
 * ResultReceiver bound to the main looper. When the activity signals completion, the grants are
 * read again, so the reported results reflect the system state after the prompt and not the
 * prompt's own result.
 */
package com.zalvovan.pushnotification.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.content.ContextCompat
import androidx.core.app.NotificationManagerCompat

object PermissionRequestManager {

    private const val PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /**
     * Builds one result per permission in input order. Below API 33, POST_NOTIFICATIONS is not a
     * runtime permission, so it is reported as granted instead of being checked.
     */
    private fun getGrantResult(context: Context, permissions: Array<String>): IntArray {
        return mutableListOf<Int>().apply {
            permissions.forEach {
                add(
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                        it == PERMISSION_POST_NOTIFICATIONS
                    ) {
                        // API level 32 or lower
                        PackageManager.PERMISSION_GRANTED
                    } else {
                        ContextCompat.checkSelfPermission(context, it)
                    }
                )
            }
        }.toIntArray()
    }

    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Both branches use the same action. API 26 and up pass the package through the standard
     * extra, and older levels use the app_package and app_uid extras.
     */
    fun openAppNotificationSettings(context: Context) {
        val intent = Intent().apply {
            val apiVersion = Build.VERSION.SDK_INT

            when {
                apiVersion >= Build.VERSION_CODES.O -> {
                    action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                }
                else -> {
                    action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    putExtra("app_package", context.packageName)
                    putExtra("app_uid", context.applicationInfo.uid)
                }
            }

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    fun requestPermission(
        context: Context,
        permissions: Array<String>,
        permissionsResultListener: PermissionsResultListener
    ) {
        val grantResults = getGrantResult(context, permissions)

        // An empty permissions array also takes this path and reports allGranted as true.
        if (!grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            // A fresh IntArray is zero-filled, and zero equals PERMISSION_GRANTED, so every entry
            // reads as granted.
            return permissionsResultListener.onRequestPermissionsResult(
                permissions,
                IntArray(permissions.size),
                true
            )
        }

        // The main-looper handler makes onReceiveResult, and so the listener callback, run on the
        // main thread.
        Handler(Looper.getMainLooper()).also { handler ->
            PermissionRequestActivity.requestPermission(
                context,
                permissions,
                object : ResultReceiver(handler) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        super.onReceiveResult(resultCode, resultData)

                        val gr = getGrantResult(context, permissions)
                        permissionsResultListener.onRequestPermissionsResult(
                            permissions,
                            gr,
                            !gr.contains(PackageManager.PERMISSION_DENIED)
                        )
                    }
                }
            )
        }
    }

    interface PermissionsResultListener {
        fun onRequestPermissionsResult(
            permissions: Array<String>,
            grantResults: IntArray,
            allGranted: Boolean
        )
    }
}
