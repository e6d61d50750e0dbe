/*
 * Runnable that passes the captured Result to the onLink listener held inside the given
 * LinkWithCredential8.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLinkWithCredentialSpecialInlinedApiCallbackClosure8x2 internal constructor(
    internal val linkWithCredential: LinkWithCredential8,
    internal val fetchResult: Result
) : Runnable {

    override fun run() {
        this.linkWithCredential.listener.onLink(this.fetchResult)
    }
}
