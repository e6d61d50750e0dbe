/*
 * Click listener that only dismisses the dialog, which then runs its dismiss listener.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.DialogInterface

internal object RegisterFailedOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
