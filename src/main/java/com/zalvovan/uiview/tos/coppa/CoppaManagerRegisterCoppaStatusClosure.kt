/*
 * Parses the HTTP reply of a status registration and passes onRegister a Result and a flag that is
 * true only when the transport itself failed. A server resultCode of 200 becomes Result code 0,
 * and 1002 passes through as 1002. Any other code is logged, reported to CrashReporter and wrapped
 * with 65538 and the server code. Unparseable JSON yields 196613.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.tos.CrashReporter
import org.json.JSONException
import org.json.JSONObject

internal class CoppaManagerRegisterCoppaStatusClosure(
    private val onRegister: (Result, Boolean) -> Unit
) : HttpAsyncTask.HttpAsyncTaskListener {

    override fun onReceive(result: Result, response: String?) {
        if (result.isSuccess) {
            try {
                // A body that is not valid JSON, or that lacks resultCode or resultMessage, throws
                // JSONException and goes to the catch below; resultMessage is read even for 200,
                // so a 200 reply without it counts as a parse failure.
                val jsonObjectResult = JSONObject(response)
                val resultCode = jsonObjectResult.getInt("resultCode")
                val resultMessage = jsonObjectResult.getString("resultMessage")
                when (resultCode) {
                    200 -> {
                        onRegister(
                            Result(0, "Success"),
                            false
                        )
                    }
                    // Passed on as its own code rather than as a failure, so the caller can look
                    // up the already stored status.
                    1002 -> {
                        Log.d(CoppaManager.TAG, "status already registered")
                        onRegister(
                            Result(
                                1002,
                                "status already registered"
                            ),
                            false
                        )
                    }
                    else -> {
                        // Example: resultCode 500 with message "x" gives "Register status failed :
                        // [500] x", and the Result keeps 500 as its second argument.
                        val nmResultMessage = "Register status failed : [$resultCode] $resultMessage"
                        Log.w(CoppaManager.TAG, nmResultMessage)
                        CrashReporter.reportPlatformLog(nmResultMessage, -5103003)
                        onRegister(
                            Result(
                                65538,
                                resultCode,
                                nmResultMessage
                            ),
                            false
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                CrashReporter.reportException(e)
                // Parse failures still pass false, since the transport succeeded.
                onRegister(
                    Result(
                        196613, "Register status json parsing failed"
                    ),
                    false
                )
            }
        } else {
            val errorMessage = "Register status network error : $result"
            Log.w(CoppaManager.TAG, errorMessage)
            CrashReporter.reportPlatformLog(errorMessage, -5103003)
            // The transport Result is forwarded unchanged, and only this path sets the network
            // flag.
            onRegister(result, true)
        }
    }
}
