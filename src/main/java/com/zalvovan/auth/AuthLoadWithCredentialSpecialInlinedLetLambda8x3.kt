/*
 * A Runnable that delivers its stored result to callback.listener.onLoad when it runs.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLoadWithCredentialSpecialInlinedLetLambda8x3(
    private val result: Result,
    private val callback: LoadWithCredentialCallback
) : Runnable {
    override fun run() {
        callback.listener.onLoad(result)
    }
}
