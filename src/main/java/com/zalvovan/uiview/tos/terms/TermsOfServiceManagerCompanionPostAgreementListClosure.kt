/*
 * Handles the response to posting an agreement map. On a successful call whose JSON `errorCode` is
 * 0, it stores the map as the server agreement. A nonzero or absent `errorCode` (`optInt` falls
 * back to -1) is only logged. A failed call with code 65539 or 65540 schedules a delayed retry on
 * the shared thread pool, and any other failure code is dropped without logging.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import org.json.JSONObject

internal class TermsOfServiceManagerCompanionPostAgreementListClosure(
  private val context: Context,
  private val agreementMap: Map<String, Boolean>,
  private val pid: String
) : (Result, JSONObject) -> Unit {

  override operator fun invoke(result: Result, json: JSONObject) {
    if (result.isSuccess) {
      val errorCode = json.optInt("errorCode", -1)
      if (errorCode == 0) {
        TermsDataManager.with(context).updateServerAgreement(agreementMap)
      } else {
        Log.e(
          TermsOfServiceManager.TAG, "postAgreementList failed : " +
              "[$errorCode] ${json.optString("errorMessage")}\n" +
              json.optString("errorCause")
        )
      }
    } else {
      when (result.code) {
        65540,
        65539 -> {
          // retry after a minute, as long as the same player is still signed in
          TermsOfServiceManager.threadPool.execute(object : Runnable {
            override fun run() {
              try {
                // This blocks a pool thread for 60 seconds. An interrupt only ends the wait early,
                // and the player check below still runs.
                Thread.sleep(60 * 1000L)
              } catch (e: InterruptedException) {
                e.printStackTrace()
              }

              val session = SessionImpl.getInstance()
              // `pid` is fixed when the closure is built, so if the signed-in player ID has
              // changed since then, no retry is posted.
              if (session.playerID != pid) {
                Log.w(TermsOfServiceManager.TAG, "retry postAgreementList stopped")
                return
              }

              Log.d(TermsOfServiceManager.TAG, "retry postAgreementList")
              TermsOfServiceManager.postAgreementList(
                context, agreementMap
              )
            }
          })
        }
      }
    }
  }
}
