/*
 * Runnable posted by AuthFetchLinkedStateWithCredentialClosure8 in the -201 case. It delivers the
 * rewritten Result, along with the original linked state and player, to onFetch.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class FetchLinkedStateWithCredential8Lambda1 internal constructor(
    internal val result: Result,
    internal val closure: AuthFetchLinkedStateWithCredentialClosure8,
    internal val linkedState: LinkedState,
    internal val player: Player?
) : Runnable {

    override fun run() {
        this.closure.listener.onFetch(this.result, this.linkedState, this.player)
    }
}
