/*
 * Runs TermsOfServiceManager.requestAgreementListAndSave when invoked and passes its callback
 * result to the given Continuation, remapping two failure codes first.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.internal.util.Continuation

internal class TermsOfServiceManagerGetTermsDataSyncAgreementResponseClosure(
  private val context: Context
) : (Continuation<Pair<Pair<Int, String>, Map<String, Boolean>?>>) -> Unit {
  override fun invoke(cont: Continuation<Pair<Pair<Int, String>, Map<String, Boolean>?>>) {
    TermsOfServiceManager.requestAgreementListAndSave(context) { result, param ->
      val resolved = when (result.first) {
        // For the network-error and server-failed codes only, the code is lowered by 200 (N
        // becomes N - 200) and the message is kept; any other result passes through unchanged.
        TermsListener.RESULT_FAILED_NETWORK_ERROR.first,
        TermsListener.RESULT_FAILED_SERVER_FAILED.first -> {
          (result.first - 200) to result.second
        }
        else -> {
          result
        }
      }

      // resolved continuation
      cont.submit(resolved to param)
    }
  }
}
