/*
 * Runnable posted by AuthLinkWithCredentialClosure8x3 in the -201 case. It delivers the rewritten
 * Result to its LinkWithCredential8 listener.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class LinkWithCredential83Lambda1 internal constructor(
    internal val linkResult: Result,
    internal val closure: AuthLinkWithCredentialClosure8x3
) : Runnable {

    override fun run() {
        this.closure.linkWithCredential.listener.onLink(this.linkResult)
    }
}
