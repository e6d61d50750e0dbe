/*
 * Logs the outcome of a push allow call. A null result is logged as an error. A failed result is
 * logged as an error with its code, detail code and message. Success is logged at info level.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.Result

internal object TermsOfServiceManagerCompanionSetPushAllowOnSetPushAllowClosure : (Result?) -> Unit {
  override operator fun invoke(result: Result?) {
    if (result == null) {
      Log.e(TermsOfServiceManager.TAG, "push set allow failed: result is null")
      return
    }

    if (result.isSuccess) {
      Log.i(TermsOfServiceManager.TAG, "push set allow success")
    } else {
      Log.e(
        TermsOfServiceManager.TAG, "push set allow failed: ${result.code}, detail: ${result.detailCode}, " +
            "message: ${result.message}"
      )
    }
  }
}
