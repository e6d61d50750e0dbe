/*
 * On dismiss, clears and drops CoppaManager's soft reference to the register-failed dialog.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.DialogInterface

internal object RegisterFailedDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        CoppaManager.registerFailedDialog?.clear()
        CoppaManager.registerFailedDialog = null
    }
}
