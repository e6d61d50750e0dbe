/*
 * Drives the terms-of-service dialog and a second controller for personal-info contents. That
 * second controller shares this one's activity, dialog, listener and config but skips
 * setContentView, so it works inside the layout this controller sets. On create, the main URL
 * loads first and then the personal URL, if there is one; dismissal is passed on to both
 * controllers. Agreement is recorded per location before closing with a success result, while
 * cancel closes only for location info.
 */
package com.zalvovan.uiview.tos.tos

import android.app.Activity
import android.app.Dialog
import android.widget.Toast
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.storage.SessionDataManager
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsOfService
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosNetwork
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class TermsOfServiceController(activity: Activity,
                                        dialog: Dialog,
                                        private val tosContents: TermsOfServiceContents,
                                        listener: OnWebViewEventListener,
                                        config: WebViewConfig.Value) :
        WebViewController(activity, dialog, tosContents, listener, config) {

    /**
     * Lazy, but onDismiss reads it, so it is built at dismissal even if no personal URL was
     * loaded.
     */
    internal val personalController: WebViewController by lazy {
        object : WebViewController(activity, dialog, PersonalContents(), listener, config) {
            override fun setContentView() {
                // do nothing
            }
        }
    }

    private val location: Int
        get() = tosContents.location

    private fun getCurrentTimeText() : String {
        val cTime = System.currentTimeMillis()
        var date = Date(cTime)
        // The pattern gives a four-digit year, a two-digit month and a two-digit day, with each
        // part followed by a dot and a space except the last.
        val df = SimpleDateFormat("yyyy. MM. dd", Locale.KOREA)
        return df.format(date)
    }
    override fun loadUrlOnCreate() {
        super.loadUrlOnCreate()

        // open personal info webview
        tosContents.personalUrl?.let {
            // The personal controller's web view is driven directly here; it never gets its own
            // content view.
            personalController.viewManager.webView?.loadUrl(it)
        }
    }

    override fun onDismiss() {
        super.onDismiss()
        personalController.onDismiss()
    }

    fun onAllAgree() {
        if (TermsOfService.TERMS_OF_SERVICE == location) {
            SessionDataManager.setAgreeTermsOfService(activity, SessionImpl.getInstance().playerID)
        } else if (TermsOfService.LOCATION_INFO == location) {
            TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().playerID)

            // With no agreementUrl, the local LBS agreement is still stored and only the network
            // registration is skipped.
            SessionImpl.getInstance().getUrl("agreementUrl")?.let {
                Log.i(TAG, "agreementUrl : $it")
                TosNetwork.registerLBSAgreement(it, SessionImpl.getInstance().playerID,
                        ConfigurationImpl.getInstance().gameCode,
                        SessionImpl.getInstance().gameToken)
            } ?: Log.i(TAG, "agreementUrl is null")
        }

        // 앱별 광고성 정보 수신 동의 처리 토스트메시지
        if (TermsOfService.TERMS_OF_SERVICE == location) {
            // The toast shows only for the terms-of-service location with country code KR.
            if (SessionImpl.getInstance().countryCode == "KR") {
                Toast.makeText(activity, "[ " + Utils.getApplicationName(activity) + " ] " + getCurrentTimeText() + " 게임 소식 및 광고성 정보 수신 동의가 처리되었습니다.", Toast.LENGTH_LONG).show()
            }
        }

        // Reached for every location, so any agree ends the dialog with the success result.
        close(RESULT_SUCCESS)

    }

    fun onAllCancel() {
        // For every other location, cancel leaves the dialog open.
        if (TermsOfService.LOCATION_INFO != location) {
            return
        }
        close()
    }

    companion object {
        private val TAG = TermsOfServiceController::class.java.name
        private val RESULT_SUCCESS = WebViewResult(1, "")
    }
}
