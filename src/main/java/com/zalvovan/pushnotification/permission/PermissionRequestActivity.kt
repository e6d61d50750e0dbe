/*
 * Runs a short-lived activity that shows the system permission prompt for callers that have no
 * activity of their own. The companion packs the permission names and a ResultReceiver into the
 * intent, and onCreate unpacks them and makes the request. Once the prompt returns, the receiver
 * gets an empty bundle and the activity closes, so callers must re-check the grants themselves.
 */
package com.zalvovan.pushnotification.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import com.zalvovan.pushnotification.R

internal class PermissionRequestActivity : Activity() {

    private var permissions: Array<String>? = null
    private var resultReceiver: ResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_request)

        // On API 33 and up the typed getParcelable overload is used, and older levels fall back to
        // the untyped one.
        intent?.extras?.let {
            resultReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(KEY_LISTENER, ResultReceiver::class.java)
            } else {
                it.getParcelable(KEY_LISTENER)
            }

            permissions = it.getStringArray(KEY_PERMISSIONS)
        }

        permissions?.let {
            requestPermissions(it, 9999)
        } ?: activityFinish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        resultReceiver?.send(9999, Bundle())
        activityFinish()
    }

    private fun activityFinish() {
        finish()
        // Zero resource ids suppress the exit transition.
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val KEY_LISTENER = "listener"
        private const val KEY_PERMISSIONS = "permissions"

        internal fun requestPermission(
            context: Context,
            permissions: Array<String>,
            listener: ResultReceiver
        ) {
            startRequestPermissions(context, permissions, listener)
        }

        private fun startRequestPermissions(
            context: Context,
            permissions: Array<String>,
            listener: ResultReceiver
        ) {
            Intent(context, PermissionRequestActivity::class.java).apply {
                putExtra(KEY_PERMISSIONS, permissions)
                putExtra(KEY_LISTENER, listener)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // NEW_TASK lets a non-activity context start this activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
        }
    }
}
