/*
 * Builds and shows a dialog saying the parent canceled, reporting its lifecycle to an optional
 * listener. Title, message and button label are looked up by resource name through
 * Utils.getResourceId. Pressing OK reports CLOSED and then starts the parent-canceled deep link,
 * while cancelling the dialog reports FAILED. If the activity is finishing, the dialog is built
 * but never shown, and FAILED is reported instead of OPENED.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.tos.TosDeepLinkManager
import com.zalvovan.util.Utils

internal class CoppaManagerShowCppParentCanceledClosure(
    private val activity: Activity,
    private val listener: TermsOfServiceEventListener?
) : Runnable {
    override fun run() {
        // Step 1. 팝업 내용 정의
        var context = activity.baseContext
        val title = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_6"))
        val message = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_7"))
        val okButtonLabel = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_8"))

        // Step 2. 다이얼로그 생성
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(okButtonLabel,
                DialogInterface.OnClickListener { _, _ ->
                    // Step 7. 콜백 전달 후 딥링크 실행
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                    // CLOSED reaches the listener before the deep link starts.
                    TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getParentCanceledUri())
                })
            .setOnCancelListener {
                // Step 8. 콜백 전달
                listener?.onEvent(TermsOfServiceState.FAILED)
            }
            .create()
        dialog.setOnShowListener(CoppaManagerShowCppParentCanceledClosure1x1)

        // Step 3. 액티비티가 종료된 경우 Failed Event 전달
        if (!activity.isFinishing) {
            // Step 4. 다이얼로그 표시
            dialog.show()
            // OPENED follows only a show call, so a listener never sees both OPENED and the
            // finishing-activity FAILED from one run.
            listener?.onEvent(TermsOfServiceState.OPENED)
        } else {
            listener?.onEvent(TermsOfServiceState.FAILED)
        }
    }
}
