package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.uiview.tos.toast.NMToast

/**
 * Web view controller for one terms page. Before delegating to the base close, it records the
 * user's answer for the entry's termsCode with TermsOfServiceManager and optionally shows a toast.
 * The agree button closes with result code 1, which is recorded as agreed. The cancel button
 * closes with null, which records nothing.
 */
class SingleTermsController(activity: Activity, dialog: Dialog, private val termsContents: SingleTermsContents, listener: OnWebViewEventListener, config: WebViewConfig.Value) : WebViewController(activity, dialog, termsContents, listener, config) {

    val termsData: TermsData
        get() = termsContents.termsData

    override fun close(result: WebViewResult?) {
        // Code 1 means agreed, and any other non-null result means declined. A null result records
        // nothing, so the stored agreement stays as it was.
        when {
            result?.resultCode == 1 -> {
                TermsOfServiceManager.agree(activity.applicationContext, termsData.termsCode, true)
                // A toast appears only when the entry has useAlert set and the matching message is
                // non-empty.
                if (termsData.useAlert && termsData.agreedMessage.isNotEmpty()) {
                    NMToast.makeText(activity, termsData.agreedMessage, 1).show()
                }
            }
            result != null -> {
                TermsOfServiceManager.agree(activity.applicationContext, termsData.termsCode, false)
                if (termsData.useAlert && termsData.disagreedMessage.isNotEmpty()) {
                    NMToast.makeText(activity, termsData.disagreedMessage, 1).show()
                }
            }
        }
        super.close(result)
    }

    fun onAgreeClick() {
        // Logs the agreement, then closes with code 1 so that close() records it as agreed.
        TosLog.sendPlatformLog("TERMS_OF_SERVICE", "AGREE_SINGLE", 1, termsData.termsCode)
        close(WebViewResult(1, "", termsData))
    }

    fun onCancelClick() {
        // Closing with null skips recording and toasts, and only runs the base close.
        close(null)
    }

    companion object {
        private val TAG = SingleTermsController::class.java.name
    }
}
