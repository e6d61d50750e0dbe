/*
 * Runnable posted by AuthFetchLinkedStateWithCredentialClosure8 when the detail code is not -201.
 * It hands the result, linked state and player unchanged to the closure's listener.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class FetchLinkedStateWithCredential8ApiCallback2 internal constructor(
    internal val closure: AuthFetchLinkedStateWithCredentialClosure8,
    internal val fetchResult: Result,
    internal val linkedState: LinkedState,
    internal val player: Player?
) : Runnable {

    override fun run() {
        this.closure.listener.onFetch(this.fetchResult, this.linkedState, this.player)
    }
}
