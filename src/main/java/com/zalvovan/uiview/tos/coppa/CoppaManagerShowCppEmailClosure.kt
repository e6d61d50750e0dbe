/*
 * Builds the email web content, shows it in a WebView and translates WebView events into
 * terms-of-service events. Handled exceptions and platform logs from the content go to
 * CrashReporter. On close, result code 1 saves status 4 and reports CLOSED, -1 reopens the age
 * dialog, and any other code reports FAILED.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.tos.CrashReporter

internal class CoppaManagerShowCppEmailClosure(
    private val url: String,
    private val isFromShowCppAge: Boolean,
    private val listener: TermsOfServiceEventListener?
) : Runnable {

    override fun run() {
        val contents = CoppaEmailContents(url, isFromShowCppAge, object : CoppaEmailContents.Listener {
            override fun onReportHandledException(e: Exception) {
                CrashReporter.reportException(e)
            }

            override fun onReportPlatformLog(message: String, errorCode: Int) {
                CrashReporter.reportPlatformLog(message, errorCode)
            }

        })
        WebView.contents(contents).listener(object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                when (state) {
                    WebViewState.OPENED -> {
                        // Skipped when isFromShowCppAge is set, since
                        // CoppaManagerShowCppAgeClosure.onOpened may already have sent OPENED.
                        if (!isFromShowCppAge) {
                            listener?.onEvent(TermsOfServiceState.OPENED)
                        }
                    }
                    WebViewState.FAILED -> {
                        listener?.onEvent(TermsOfServiceState.FAILED)
                    }
                    WebViewState.CLOSED -> {
                        // Example: a result code of 0 falls to the else branch and reports FAILED.
                        when (result.resultCode) {
                            1 -> {
                                // Replaces the status 7 that the age dialog saved before opening
                                // this screen.
                                CoppaManager.saveCoppaStatus(4)
                                listener?.onEvent(TermsOfServiceState.CLOSED)
                            }
                            -1 -> {
                                // Back to the age dialog
                                CoppaManager.showCppAge(listener, true)
                            }
                            else -> {
                                listener?.onEvent(TermsOfServiceState.FAILED)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }).show()
    }

}
