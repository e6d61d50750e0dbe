/*
 * Intercepts page navigations for the screen. Deep links on the WebViewDeepLinkUtil scheme
 * matching "nmwebview" are handled in place: /coppa may close the screen, and /sendlog forwards a
 * log through TosLog. App-event URLs start a deep link and close with success, and everything else
 * goes to NMWebViewClient. Parse failures go to the Listener instead of being thrown.
 */
package com.zalvovan.uiview.tos.coppa

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

class CoppaEmailWebViewClient(
    controller: BaseWebViewController,
    private val listener: CoppaEmailContents.Listener
) : NMWebViewClient(controller) {
    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        // A null url becomes an empty string, so parsing and matching never see null.
        val uri = Uri.parse(url ?: "")
        val urlString = url ?: ""

        if (isMatchedUrl(urlString, WebViewDeepLinkUtil.SCHEME, "nmwebview")) {
            if (WebViewDeepLinkUtil.matches(uri.path, "coppa")) {
                callbackCoppa(uri)
                return true
            }

            if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                // The back button is hidden only when the log's eventType is INPUT_PARENT_EMAIL
                // and the controller is a CoppaEmailController; the log is sent either way.
                if (isWaitingPage(uri) && controller as? CoppaEmailController != null) {
                    (controller as? CoppaEmailController)?.disableBackButton()
                }
                sendLog(uri)
                return true
            }
        }

        if (URLType.get(url, CoppaEmailGlobal.contentsName) == URLType.APP_EVENT) {
            val activity = controller.activity
            WebViewDeepLinkUtil.startDeepLink(activity, uri)
            controller.close(CoppaEmailContents.RESULT_SUCCESS)
            return true
        }

        return super.onPageLoading(view, url)
    }

    private fun callbackCoppa(uri: Uri) {
        val status = uri.getQueryParameter("status")

        // A missing or empty status is logged with its own id and leaves the screen open.
        if (status.isNullOrEmpty()) {
            Log.d(TAG, "[COPPA] DeepLink /coppa status null or empty")
            listener.onReportPlatformLog("[COPPA] DeepLink /coppa status null or empty", -5103005)
            return
        }

        // Text such as "abc" makes toInt throw, and that is reported as a handled exception; any
        // number other than 4 is logged and the screen stays open.
        try {
            if (status.toInt() == 4) {
                controller.close(CoppaEmailContents.RESULT_SUCCESS)
            } else {
                Log.d(TAG, "[COPPA] DeepLink /coppa status is not Child And Agreed")
                listener.onReportPlatformLog("[COPPA] DeepLink /coppa status is not Child And Agreed", -5103006)
            }
        } catch (e: NumberFormatException) {
            listener.onReportHandledException(e)
        }
    }

    private fun sendLog(uri: Uri) {
        val logId = uri.getQueryParameter("logId") ?: ""
        val logDetailId = uri.getQueryParameter("logDetailId") ?: ""
        val eventDate = uri.getQueryParameter("logDes") ?: ""

        // A missing logId or logDetailId becomes "", which toInt rejects, and a missing logDes
        // becomes "", which JSONObject rejects; each such failure is reported and nothing is sent.
        try {
            TosLog.send(logId.toInt(), logDetailId.toInt(), Utils.toMap(JSONObject(eventDate)))
        } catch (e: NumberFormatException) {
            listener.onReportHandledException(e)
        } catch (e: JSONException) {
            listener.onReportHandledException(e)
        } catch (e: NullPointerException) {
            listener.onReportHandledException(e)
        }
    }

    private fun isWaitingPage(uri: Uri): Boolean {
        val eventDate = uri.getQueryParameter("logDes") ?: ""
        return try {
            val json = JSONObject(eventDate)
            json.optString("eventType") == "INPUT_PARENT_EMAIL"
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    companion object {
        private val TAG = CoppaEmailWebViewClient::class.java.name
    }
}
