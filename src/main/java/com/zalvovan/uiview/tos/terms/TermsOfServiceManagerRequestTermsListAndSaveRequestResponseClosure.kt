/*
 * Adapts the callback-based `requestTermsDataList` call to a `Continuation`. Invoking it starts
 * the request, and when the callback fires it submits the Result and the terms result together as
 * one pair.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import com.zalvovan.uiview.internal.util.Continuation

internal class TermsOfServiceManagerRequestTermsListAndSaveRequestResponseClosure(
  private val termsCommand: TermsCommand
) : (Continuation<Pair<Result, TermsNetwork.TermsResult<List<TermsData>>>>) -> Unit {
  override fun invoke(cont: Continuation<Pair<Result, TermsNetwork.TermsResult<List<TermsData>>>>) {
    // The continuation is submitted only from inside this callback, so it resolves only when
    // `termsCommand` calls back.
    termsCommand.requestTermsDataList { result: Result, termsResult: TermsNetwork.TermsResult<List<TermsData>> ->
      // resolved continuation
      cont.submit(result to termsResult)
    }
  }
}
