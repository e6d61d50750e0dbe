/*
 * Turns an error pair into a terms-request error by subtracting 100 from the code and prefixing
 * the message with "requestTerms", followed by the Result and the response JSON. For example,
 * (-1000, "x") becomes (-1100, "requestTerms x\n<result>\n<json>").
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import org.json.JSONObject

internal class TermsOfServiceManagerRequestTermsListAndSaveClosure(
  private val requestResult: Result,
  private val responseJson: JSONObject
) : (Pair<Int, String>) -> Pair<Int, String> {
  override operator fun invoke(param: Pair<Int, String>): Pair<Int, String> {
    return (param.first - 100) to
      "requestTerms ${param.second}\n" + "$requestResult\n" + "$responseJson"
  }
}
