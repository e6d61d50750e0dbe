/*
 * Receives the outcome of a linked-state fetch made with a credential, logs it, and delivers it to
 * the stored FetchLinkedStateListener on the main thread. Results pass through unchanged unless
 * their detail code is -201, in which case a new Result replaces them. Either way, linkedState and
 * player are forwarded as received.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result

internal class AuthFetchLinkedStateWithCredentialClosure8(
    internal val auth: Auth,
    internal val methodName: String,
    internal val listener: Auth.FetchLinkedStateListener
) : (Result, LinkedState, Player?) -> Unit {

    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d("Auth.loadWithCredential",
            "fetchResult: " + fetchResult + ", linkedState: " + linkedState + ", player: " + player)
        if (fetchResult.getDetailCode() != -201) {
            Log.APICallback(this.methodName, fetchResult.toString())
            Log.d(Auth::class.java.canonicalName, this.methodName + "_callback " + fetchResult)
            // Posting to a Handler on the main looper queues onFetch onto the main thread instead
            // of running it inside this call.
            Handler(Looper.getMainLooper()).post(FetchLinkedStateWithCredential8ApiCallback2(this, fetchResult, linkedState, player))
            return
        }
        // Detail code -201 is passed on under its own fetch-specific detail code
        val result2 = Result(1048579, -2001201, fetchResult.getMessage())
        Log.APICallback(this.methodName, result2.toString())
        Log.d(Auth::class.java.canonicalName, this.methodName + "_callback " + result2)
        Handler(Looper.getMainLooper()).post(FetchLinkedStateWithCredential8Lambda1(result2, this, linkedState, player))
    }
}
