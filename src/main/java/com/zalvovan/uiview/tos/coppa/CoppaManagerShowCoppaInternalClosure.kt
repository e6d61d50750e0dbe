/*
 * Handles a status query result during the show flow. A successful status 5 is saved and hands off
 * to the parent-canceled screen without reporting CLOSED. Any other successful status is saved,
 * and a failure saves nothing.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal class CoppaManagerShowCoppaInternalClosure(
    private val listener: TermsOfServiceEventListener?
) : (Result, Int, Boolean) -> Unit {

    override fun invoke(result: Result, coppaStatus: Int, isNetworkError: Boolean) {
        if (result.isSuccess) {
            if (coppaStatus == 5) {
                CoppaManager.saveCoppaStatus(5)
                CoppaManager.showCppParentCanceled(listener)
                return
            } else {
                CoppaManager.saveCoppaStatus(coppaStatus)
            }
        }

        // Failures reach this line as well, so the listener hears CLOSED in every case except
        // status 5.
        listener?.onEvent(TermsOfServiceState.CLOSED)
    }

}
