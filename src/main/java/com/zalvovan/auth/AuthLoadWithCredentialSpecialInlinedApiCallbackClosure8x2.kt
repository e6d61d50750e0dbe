/*
 * A Runnable that passes fetchResult, unchanged, to the LoadWithCredentialCallback listener's
 * onLoad when it runs.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLoadWithCredentialSpecialInlinedApiCallbackClosure8x2(
    private val callback: LoadWithCredentialCallback,
    private val fetchResult: Result
) : Runnable {
    override fun run() {
        callback.listener.onLoad(fetchResult)
    }
}
