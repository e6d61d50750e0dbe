/*
 * Cancel-button handler: dismisses the dialog, runs the optional follow-up action, then clears
 * DialogUtil.isShowPopup.
 */
package com.zalvovan.uiview.internal.util

import android.content.DialogInterface

internal class DialogUtilShowStartGameDialogNegativeListenerClosure(private val runnable: Runnable?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        runnable?.run()

        DialogUtil.isShowPopup = false
    }

}
