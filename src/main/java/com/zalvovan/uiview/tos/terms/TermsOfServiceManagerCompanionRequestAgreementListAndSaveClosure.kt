/*
 * Handles the agreement-list response. A failed call reports an error pair with a null map. Server
 * result codes 0 and 30001 save the returned map as both the local and the server agreement, then
 * report `RESULT_CLOSED_SUCCESS` with that map. Any other code reports
 * `RESULT_FAILED_SERVER_FAILED` with null.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.uiview.TermsListener

internal class TermsOfServiceManagerCompanionRequestAgreementListAndSaveClosure(
  private val listener: (Pair<Int, String>, Map<String, Boolean>?) -> Unit,
  private val context: Context
) : (Result, TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit {

  override fun invoke(
    result: Result,
    termsResult: TermsNetwork.TermsResult<Map<String, Boolean>>
  ) {
    // Keeps the pair's code and extends its message, so (c, "msg") becomes (c, "requestAgreement
    // msg\n<result>\n<json>").
    val errorHandler: Pair<Int, String>.() -> Pair<Int, String> = {
      first to "requestAgreement $second\n" + "$result\n" + "${termsResult.json}"
    }
    if (!result.isSuccess) {
      listener(
        if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
          result.detailCode to result.message
        } else {
          errorHandler(TermsListener.RESULT_FAILED_NETWORK_ERROR)
        },
        null
      )
      return
    }

    // success
    when (termsResult.resultCode) {
      0,
      30001 -> {
        val agreementMap = termsResult.resultData

        val dataSrc = TermsDataManager.with(context)
        // Both stores receive the same map, so after a success the local and server agreement
        // records match.
        dataSrc.updateLocalAgreement(agreementMap)
        dataSrc.updateServerAgreement(agreementMap)

        listener(TermsListener.RESULT_CLOSED_SUCCESS, agreementMap)
      }
      else -> {
        listener(errorHandler(TermsListener.RESULT_FAILED_SERVER_FAILED), null)
      }
    }
  }
}
