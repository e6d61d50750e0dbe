/*
 * When shown, turns off all-caps text on an AlertDialog's positive button, if that button exists.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.AlertDialog
import android.content.DialogInterface

internal object RegisterFailedShowListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        (di as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.isAllCaps = false
    }
}
