/*
 * Shows the dialog held in CoppaManager.registerFailedDialog, doing nothing when the holder or its
 * content is null.
 */
package com.zalvovan.uiview.tos.coppa

internal object CoppaManagerSetDialogVisibleClosure : Runnable {

    override fun run() {
        CoppaManager.registerFailedDialog?.get()?.show()
    }
}
