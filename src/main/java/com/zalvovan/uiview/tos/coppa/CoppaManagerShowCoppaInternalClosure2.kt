/*
 * After a successful status query, saves the returned status and calls
 * CoppaManager.showCoppaInternal again with the same listener. On failure it saves nothing and
 * ends the flow with CLOSED.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal class CoppaManagerShowCoppaInternalClosure2(
    private val listener: TermsOfServiceEventListener?
) : (Result, Int, Boolean) -> Unit {

    override fun invoke(result: Result, coppaStatus: Int, isNetworkError: Boolean) {
        if (result.isSuccess) {
            CoppaManager.saveCoppaStatus(coppaStatus)
            CoppaManager.showCoppaInternal(listener)
        } else {
            listener?.onEvent(TermsOfServiceState.CLOSED)
        }
    }
}
