/*
 * Shows an error dialog with a fixed unexpected-error text and the given error message, plus one
 * neutral OK button. Only when the activity is not finishing does it store a SoftReference to the
 * dialog in CoppaManager.registerFailedDialog and show it. RegisterFailedDismissListener clears
 * that reference.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.AlertDialog
import com.zalvovan.termsofservice.R
import java.lang.ref.SoftReference

internal class CoppaManagerShowRegisterFailedDialogClosure(
    private val activity: Activity,
    private val errorMessage: String
) : Runnable{
    override fun run() {
        // Step 1. 팝업 내용 정의
        val context = activity.baseContext
        // The error text goes on its own line, for example the fixed text, a newline, then
        // errorMessage.
        val message = "${context.getString(R.string.nm_tos_coppa_unexpected_error)}\n$errorMessage"
        val okButtonLabel = context.getString(R.string.nm_tos_coppa_ok)

        // Step 2. 다이얼로그 생성
        val dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setNeutralButton(okButtonLabel, RegisterFailedOkListener)
            .setOnDismissListener(RegisterFailedDismissListener)
            .create()
        dialog.setOnShowListener(RegisterFailedShowListener)

        // Step 3. 액티비티가 종료되지 않은 경우에만 다이얼로그 표시
        if (!activity.isFinishing) {
            // Step 4. 다이얼로그 표시
            CoppaManager.registerFailedDialog = SoftReference<AlertDialog?>(dialog)
            dialog.show()
        }
    }
}
