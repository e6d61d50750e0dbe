/*
 * Runs when a dialog appears and turns off all-caps on its positive button, so the label shows as
 * written. A dialog that is not an AlertDialog, or that has no such button, is left as is.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView

internal object CoppaManagerShowCppParentCanceledClosure1x1 : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        val alertDialog = if (di is AlertDialog) di else null
        val button: TextView? = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        button?.isAllCaps = false
    }
}
