/*
 * A Runnable that hands its stored result to the listener reached through
 * onReceived.linkCallback.callback when it runs.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x3(
    private val result: Result,
    private val onReceived: OnReceivedCallback
) : Runnable {
    override fun run() {
        onReceived.linkCallback.callback.listener.onLoad(result)
    }
}
