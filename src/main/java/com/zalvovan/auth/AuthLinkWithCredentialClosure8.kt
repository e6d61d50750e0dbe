/*
 * Handles the outcome of a credential lookup made during a link request and reports a Result to
 * the caller on the main thread. A failed lookup with detail code -201 is remapped to a new
 * Result, and any other failure is passed on unchanged. On success, the linked state decides the
 * outcome. Linked reports success, LinkedWithOtherGameAccount starts a link call through auth, and
 * any other state reports that linking is not possible. Every result reported here is logged twice
 * before its runnable is posted.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result

/**
 * The request values are kept as fields because the posted runnables and the follow-up closure
 * each receive this instance rather than separate arguments.
 */
internal class AuthLinkWithCredentialClosure8(
    val auth: Auth,
    val methodName: String,
    val listener: Auth.LinkListener,
    val context: Context,
    val gameCode: String,
    val playerID: String,
    val deviceKey: String,
    val gameToken: String,
    val channelCode: Int,
    val authParams: Map<*, *>?,
    val channelKey: String,
    val channelID: String
) : (Result, LinkedState, Player?) -> Unit {

    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d("Auth.loadWithCredential", "fetchResult: $fetchResult, linkedState: $linkedState, player: $player")
        if (!fetchResult.isSuccess) {
            when (fetchResult.detailCode) {
                -201 -> {
                    // 0 - 2002201 evaluates to -2002201. The lookup's message is kept, but its
                    // codes are replaced.
                    val failure = Result(1048579, 0 - 2002201, fetchResult.message)
                    Log.APICallback(methodName, failure.toString())
                    Log.d(Auth::class.java.canonicalName, "${methodName}_callback $failure")

                    // Posting to the main looper means the listener is reached on the main thread,
                    // after this method returns, whichever thread ran the lookup.
                    Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedLetLambda8x1(failure, this))
                }
                else -> {
                    Log.APICallback(methodName, fetchResult.toString())
                    Log.d(Auth::class.java.canonicalName, "${methodName}_callback $fetchResult")
                    Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedApiCallbackClosure8x2(this, fetchResult))
                }
            }
        } else when (linkedState) {
            LinkedState.Linked -> {
                // For this branch the message reads "Success : Linked", and no detail code is
                // given.
                val linkSuccessResult = Result(0, "Success : ${linkedState.name}")
                Log.APICallback(methodName, linkSuccessResult.toString())
                Log.d(Auth::class.java.canonicalName, "${methodName}_callback $linkSuccessResult")
                Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedLetLambda8x2(linkSuccessResult, this))
            }
            LinkedState.LinkedWithOtherGameAccount -> {
                // This branch logs and posts nothing itself. It hands playerID in two argument
                // positions, plus the Android ID, to link, with AuthLinkWithCredentialClosure8x3
                // built from this instance.
                val androidID = auth.getAndroidID(context)
                auth.link(
                    gameCode, playerID, deviceKey, gameToken, playerID, channelCode,
                    authParams, androidID, AuthLinkWithCredentialClosure8x3(this)
                )
            }
            else -> {
                // This branch covers every LinkedState other than the two above, and it appends
                // the state's name to the message.
                val linkUnableResult = Result(
                    1048577, -2002203,
                    "Unable to link to current player. : ${linkedState.name}"
                )
                Log.APICallback(methodName, linkUnableResult.toString())
                Log.d(Auth::class.java.canonicalName, "${methodName}_callback $linkUnableResult")
                Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedLetLambda8x3(linkUnableResult, this))
            }
        }
    }
}
