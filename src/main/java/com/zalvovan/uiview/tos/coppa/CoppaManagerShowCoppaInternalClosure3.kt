/*
 * Same as a successful status query that re-enters showCoppaInternal, except that status 2 is
 * mapped to 1 before saving. A failure saves nothing and ends the flow with CLOSED.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal class CoppaManagerShowCoppaInternalClosure3(
    private val listener: TermsOfServiceEventListener?
) : (Result, Int, Boolean) -> Unit {

    override fun invoke(result: Result, coppa: Int, isNetworkError: Boolean) {
        if (result.isSuccess) {
            // Example: 2 is saved as 1, while 4 is saved as 4.
            val coppaStatus = if (coppa == 2) 1 else coppa
            CoppaManager.saveCoppaStatus(coppaStatus)

            CoppaManager.showCoppaInternal(listener)
        } else {
            listener?.onEvent(TermsOfServiceState.CLOSED)
        }
    }
}
