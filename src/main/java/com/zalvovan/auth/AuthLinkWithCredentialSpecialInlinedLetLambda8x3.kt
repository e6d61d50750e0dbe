/*
 * Runnable that delivers the stored Result to the listener kept in LinkWithCredential8.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLinkWithCredentialSpecialInlinedLetLambda8x3 internal constructor(
    internal val result: Result,
    internal val linkWithCredential: LinkWithCredential8
) : Runnable {

    override fun run() {
        this.linkWithCredential.listener.onLink(this.result)
    }
}
