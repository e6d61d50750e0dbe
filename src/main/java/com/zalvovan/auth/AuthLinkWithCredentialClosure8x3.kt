/*
 * Completes a link-with-credential request by reporting its Result to the listener held in
 * LinkWithCredential8, on the main thread. On success, it first records the channel as connected
 * through AuthDataManager and sends session event 4. Other failures are logged and posted
 * unchanged. Detail code -201 is swapped for a new Result before posting.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result

internal class AuthLinkWithCredentialClosure8x3(
    internal val linkWithCredential: LinkWithCredential8
) : (Result) -> Unit {

    override fun invoke(linkResult: Result) {
        // Channel bookkeeping and the session event run synchronously before the post, so they are
        // already done when onLink runs.
        if (linkResult.isSuccess()) {
            val authDataManager = AuthDataManager
            val context = this.linkWithCredential.context
            val channelKey = this.linkWithCredential.channelKey
            val channelID = this.linkWithCredential.channelID
            authDataManager.addConnectedChannelsByAuthServer(context, channelKey, channelID)
            authDataManager.sendSessionEvent(4)
            Log.APICallback(this.linkWithCredential.methodName, linkResult.toString())
            Log.d(Auth::class.java.canonicalName, this.linkWithCredential.methodName + "_callback " + linkResult)
            Handler(Looper.getMainLooper()).post { this.linkWithCredential.listener.onLink(linkResult) }
        } else if (linkResult.getDetailCode() != -201) {
            Log.APICallback(this.linkWithCredential.methodName, linkResult.toString())
            Log.d(Auth::class.java.canonicalName, this.linkWithCredential.methodName + "_callback " + linkResult)
            Handler(Looper.getMainLooper()).post { this.linkWithCredential.listener.onLink(linkResult) }
        } else {
            // Detail code -201 is passed on under its own link-specific detail code
            val result2 = Result(1048579, -2002201, linkResult.getMessage())
            Log.APICallback(this.linkWithCredential.methodName, result2.toString())
            Log.d(Auth::class.java.canonicalName, this.linkWithCredential.methodName + "_callback " + result2)
            // The message is kept, but the result is reported under code 1048579 and detail code
            // -2002201. This mirrors the -2001201 rewrite in the fetch path.
            Handler(Looper.getMainLooper()).post(LinkWithCredential83Lambda1(result2, this))
        }
    }
}
