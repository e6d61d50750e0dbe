/*
 * Listens to the age dialog and branches on the entered age. The adult threshold is the country
 * value when COPPA is enabled and the country is targeted, and the age-gate value otherwise. An
 * adult saves status 2 and closes. A minor outside COPPA triggers a child-agreed registration
 * while the dialog stays open with progress. A minor under COPPA saves status 7 and moves to the
 * email screen.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Log
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.tos.TosLog

class CoppaManagerShowCppAgeClosure internal constructor(
    private val isFromShowCppEmail: Boolean,
    private val listener: TermsOfServiceEventListener?
) : AgeDialog.Listener {

    @Volatile
    internal var isCanceled = false

    /**
     * Returns true only on the registration path, which later calls AgeDialog.dismiss itself on
     * success.
     */
    override fun onClosed(birthDate: String, age: Int): Boolean {
        val adultAge = if (CoppaManager.isCoppaEnabled() && CoppaManager.isCoppaTargetCountry()) {
            CoppaManager.geCoppaAdultAgeByCountry()
        } else {
            CoppaManager.getAgeGateAdultAge()
        }

        // Example: with a threshold of 13, age 13 counts as adult and 12 does not.
        if (age >= adultAge) {
            CoppaManager.saveCoppaStatus(2)
            TosLog.sendPlatformLog("COPPA", "SELECT_ABOVE_AGE")
            listener?.onEvent(TermsOfServiceState.CLOSED)
            return false
        }

        // Only minors reach here, and this test is the negation of the threshold choice above.
        if (!CoppaManager.isCoppaEnabled() || !CoppaManager.isCoppaTargetCountry()) {
            AgeDialog.setProgress(true)
            CoppaManager.registerChildAgreedStatus { succeed: Boolean, errorMessage: String ->
                if (isCanceled) {
                    Log.w(CoppaManager.TAG, "register canceled")
                    return@registerChildAgreedStatus
                }
                if (succeed) {
                    CoppaManager.saveCoppaStatus(4)
                    // The threshold is stored, not the entered age.
                    CoppaManager.saveCoppaAge(adultAge)
                    TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE")

                    AgeDialog.dismiss()
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                } else {
                    // On failure the dialog stays open and its progress indicator is turned off.
                    CoppaManager.showRegisterFailedDialog(errorMessage)
                    AgeDialog.setProgress(false)
                }
            }
            return true
        } else {
            CoppaManager.saveCoppaStatus(7)
            CoppaManager.saveCoppaAge(adultAge)
            TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE")
            CoppaManager.showCppEmail(listener, adultAge, true)
        }

        return false
    }

    override fun onOpened() {
        TosLog.sendPlatformLog("COPPA", "IMPRESS_AGE_CONFIRM_DIALOG")

        // The platform log is always sent, but OPENED reaches the listener only when
        // isFromShowCppEmail is false.
        if (!isFromShowCppEmail) {
            listener?.onEvent(TermsOfServiceState.OPENED)
        }
    }

    override fun onFailed() {
        // Set before notifying, so a registration reply arriving afterwards is ignored.
        isCanceled = true
        listener?.onEvent(TermsOfServiceState.FAILED)
    }
}
