/*
 * Runnable that reports the stored Result to onFetch with LinkedState.NONE and a null player.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthFetchLinkedStateWithCredentialInlinedLetLambda7(
    internal val result: Result,
    internal val auth: Auth,
    internal val methodName: String,
    internal val listener: Auth.FetchLinkedStateListener
) : Runnable {

    override fun run() {
        this.listener.onFetch(this.result, LinkedState.NONE, null)
    }
}
