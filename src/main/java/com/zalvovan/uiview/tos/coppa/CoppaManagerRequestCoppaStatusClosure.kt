/*
 * Parses the HTTP reply of a status query and reports a Result, a status number and a
 * network-error flag. A server code of 200 delivers resultData.state. Code 1000 is reported as
 * status 2 together with the transport's success Result. Other codes, parse failures and transport
 * errors all report -1, and only the transport case sets the flag.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.tos.CrashReporter
import org.json.JSONException
import org.json.JSONObject

internal class CoppaManagerRequestCoppaStatusClosure(
    private val requestStatusListener: (Result, Int, Boolean) -> Unit
) : HttpAsyncTask.HttpAsyncTaskListener {

    override fun onReceive(result: Result, response: String?) {
        if (result.isSuccess) {
            try {
                val jsonObjectResult = JSONObject(response)
                val resultCode = jsonObjectResult.getInt("resultCode")
                when (resultCode) {
                    200 -> {
                        // A 200 reply lacking resultData or its integer state throws JSONException
                        // and is handled like malformed JSON.
                        val state = jsonObjectResult.getJSONObject(
                            "resultData").getInt("state")
                        // The transport Result is passed on as is, and it is a success here.
                        requestStatusListener(result, state, false)
                    }
                    1000 -> {
                        // 1000 carries no state, so status 2 is reported;
                        // CoppaManagerShowCoppaInternalClosure3 then maps 2 to 1 before saving.
                        requestStatusListener(result, 2, false)
                    }
                    else -> {
                        val nmResultMessage = "Request status failed : $resultCode"
                        Log.w(CoppaManager.TAG, nmResultMessage)
                        CrashReporter.reportPlatformLog(nmResultMessage, -5103003)
                        // -1 is the status on every failure path in this method; the second Result
                        // argument keeps the server code.
                        requestStatusListener(
                            Result(
                                65538,
                                resultCode,
                                nmResultMessage
                            ), -1, false
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                CrashReporter.reportException(e)
                requestStatusListener(
                    Result(
                        196613, "Request status json parsing failed"
                    ), -1, false
                )
            }
        } else {
            val errorMessage = "Request status network error : $result"
            Log.w(CoppaManager.TAG, errorMessage)
            CrashReporter.reportPlatformLog(errorMessage, -5103003)
            requestStatusListener(result, -1, true)
        }
    }
}
