/*
 * Runnable that calls the LinkListener's onLink with the stored Result each time it runs.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLinkWithCredentialInlinedLetLambda4(
    internal val result: Result,
    internal val auth: Auth,
    internal val methodName: String,
    internal val listener: Auth.LinkListener
) : Runnable {

    override fun run() {
        this.listener.onLink(this.result)
    }
}
