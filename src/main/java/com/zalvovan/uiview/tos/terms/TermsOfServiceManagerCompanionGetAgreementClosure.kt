/*
 * Takes the server agreement map, picks the value for this closure's terms code, logs it, and
 * passes it with the result pair (run through `from(-5000)`) to the wrapped callback.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsListener.Companion.from

internal class TermsOfServiceManagerCompanionGetAgreementClosure(
  private val termsCode: String,
  private val onGetAgreement: (Pair<Int, String>, Boolean?) -> Unit
) : (Pair<Int, String>, Map<String, Boolean>?) -> Unit {
  override operator fun invoke(result: Pair<Int, String>, param: Map<String, Boolean>?) {
    // A null map or a missing key both give a null agreement, so the callback cannot tell them
    // apart.
    val agreement = param?.get(termsCode)
    Log.d(TermsOfServiceManager.TAG, "[ServerAgreement] $termsCode : $agreement")
    onGetAgreement(result.from(-5000), agreement)
  }
}
