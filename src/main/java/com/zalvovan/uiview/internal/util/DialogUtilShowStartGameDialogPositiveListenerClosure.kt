/*
 * Confirm-button handler: dismisses the dialog, launches the given package's launch intent from
 * the activity when one exists, then clears DialogUtil.isShowPopup.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager

internal class DialogUtilShowStartGameDialogPositiveListenerClosure(private val activity: Activity, private val packageName: String?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        val pm: PackageManager = activity.applicationContext.packageManager
        // packageName must be non-null here; a null intent skips the launch silently.
        val intent: Intent? = pm.getLaunchIntentForPackage(packageName!!)

        intent?.let {
            activity.startActivity(it)
        }

        DialogUtil.isShowPopup = false
    }

}
