/*
 * Turns the result of a status registration into a yes/no outcome with a message for onRegistered.
 * Code 0 saves status 4 and reports success. Code 1002 fetches the server's stored status and
 * saves that instead. A failure, whether of the registration or of that follow-up fetch, gets its
 * message from CoppaManagerRegisterChildAgreedStatusClosure, which is passed 100 or 200 to tell
 * the two apart.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result

internal class CoppaManagerRegisterChildAgreedStatusClosure2(
    private val onRegistered: (Boolean, String) -> Unit
) : (Result, Boolean) -> Unit {

    override fun invoke(registerResult: Result, isNetworkError: Boolean) {
        when (registerResult.code) {
            // Code 0 matches the Result(0, "Success") that CoppaManagerRegisterCoppaStatusClosure
            // builds for a server 200.
            0 -> {
                CoppaManager.saveCoppaStatus(4)
                onRegistered(true, "")
            }
            1002 -> {
                // Status is already registered on the server, so fetch the stored one
                CoppaManager.requestCoppaStatus { requestResult: Result, coppaStatus: Int, isRequestNetworkError: Boolean ->
                    if (requestResult.isSuccess) {
                        // The status returned by the server is stored here, not 4, so an existing
                        // registration keeps its recorded value.
                        CoppaManager.saveCoppaStatus(coppaStatus)
                        onRegistered(true, "")
                    } else {
                        val message = CoppaManagerRegisterChildAgreedStatusClosure(200, requestResult, isRequestNetworkError)
                        onRegistered(false, message)
                    }
                }
            }
            else -> {
                val message = CoppaManagerRegisterChildAgreedStatusClosure(100, registerResult, isNetworkError)
                onRegistered(false, message)
            }
        }
    }
}
