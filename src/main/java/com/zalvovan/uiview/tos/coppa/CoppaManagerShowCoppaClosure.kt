/*
 * A false answer reports FAILED to the listener and stops; true continues into
 * CoppaManager.showCoppaInternal with the same listener.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal class CoppaManagerShowCoppaClosure(private val listener: TermsOfServiceEventListener?) : (Boolean) -> Unit {

    override fun invoke(agreed: Boolean) {
        if (!agreed) {
            listener?.onEvent(TermsOfServiceState.FAILED)
            return
        }

        CoppaManager.showCoppaInternal(listener)
    }

}
