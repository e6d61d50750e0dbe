/*
 * A Runnable that passes its stored Result to the LoadListener's onLoad when it runs.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLoadWithCredentialInlinedLetLambda6(
    private val result: Result,
    private val auth: Auth,
    private val methodName: String,
    private val listener: Auth.LoadListener
) : Runnable {
    override fun run() {
        listener.onLoad(result)
    }
}
