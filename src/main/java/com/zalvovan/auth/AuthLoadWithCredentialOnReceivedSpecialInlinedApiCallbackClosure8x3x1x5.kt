/*
 * A Runnable that delivers signInResult to the load listener reached through
 * onReceived.linkCallback.callback.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLoadWithCredentialOnReceivedSpecialInlinedApiCallbackClosure8x3x1x5(
    private val onReceived: OnReceivedCallback,
    private val signInResult: Result
) : Runnable {
    override fun run() {
        onReceived.linkCallback.callback.listener.onLoad(signInResult)
    }
}
