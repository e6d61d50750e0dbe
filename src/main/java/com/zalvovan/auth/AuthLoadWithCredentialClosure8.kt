/*
 * Handles the reply to a credential load: given the fetch result, the account's linked state and
 * the player, it either continues the flow or reports a final result. A successful fetch with
 * NOT_LINKED_SUPP_INFO first fetches the advertising ID and hands on to
 * AuthLoadWithCredentialClosure8x3, NOT_LINKED calls auth.link with
 * AuthLoadWithCredentialClosure8x4 as the next step, and LINKED ends in success. Each final result
 * is logged and then posted to the main looper inside a runnable built from the result and this
 * instance.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.Utils

/**
 * Carries the load call's arguments as properties and passes itself to each follow-up step.
 */
internal class AuthLoadWithCredentialClosure8(
    val auth: Auth,
    val methodName: String,
    val listener: Auth.LoadListener,
    val context: Context,
    val gameCode: String,
    val channelCode: Int,
    val authParams: Map<String, Any>,
    val channelID: String,
    val channelKey: String,
    val playerID: String,
    val deviceKey: String,
    val gameToken: String
) :
    (Result, LinkedState, Player?) -> Unit {
    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d(
            "Auth.loadWithCredential",
            "fetchResult: $fetchResult, linkedState: $linkedState, player: $player"
        )
        val result: Result
        if (fetchResult.isSuccess) {
            when (linkedState) {
                LinkedState.NOT_LINKED_SUPP_INFO -> {
                    Utils.getAdvertisingId(
                        context,
                        AuthLoadWithCredentialClosure8x3(this)
                    )
                }
                LinkedState.NOT_LINKED -> {
                    val androidID = auth.getAndroidID(context)
                    // Without a player the current player ID is an empty string.
                    val currentPlayerID = player?.playerID ?: ""
                    auth.link(
                        gameCode,
                        playerID,
                        deviceKey,
                        gameToken,
                        currentPlayerID,
                        channelCode,
                        authParams,
                        androidID,
                        AuthLoadWithCredentialClosure8x4(
                            this,
                            currentPlayerID,
                            androidID
                        )
                    )
                }
                LinkedState.LINKED -> {
                    result = Result(0, "Success : " + linkedState.name)
                    Log.APICallback(methodName, result.toString())
                    Log.d(
                        Auth::class.java.canonicalName,
                        methodName + "_callback " + result
                    )
                    Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialSpecialInlinedLetLambda8x2(result, this))
                }
                else -> {
                    // Any other linked state is reported as a failure even though the fetch
                    // succeeded.
                    result = Result(
                        1048577,
                        -2003203,
                        "Unable to load player. : " + linkedState.name
                    )
                    Log.APICallback(methodName, result.toString())
                    Log.d(
                        Auth::class.java.canonicalName,
                        methodName + "_callback " + result
                    )
                    Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialSpecialInlinedLetLambda8x3(result, this))
                }
            }
        } else if (fetchResult.detailCode != -201) {
            Log.APICallback(methodName, fetchResult.toString())
            Log.d(
                Auth::class.java.canonicalName,
                "${methodName}_callback $fetchResult"
            )
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialSpecialInlinedApiCallbackClosure8x2(this, fetchResult))
        } else {
            // Keeps the message of a -201 failure but replaces its codes with 1048579 and
            // -2003201.
            val result1 = Result(
                1048579,
                -2003201,
                fetchResult.message
            )
            Log.APICallback(methodName, result1.toString())
            Log.d(
                Auth::class.java.canonicalName,
                "${methodName}_callback $result1"
            )
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialSpecialInlinedLetLambda8x1(result1, this))
        }
    }
}
