/*
 * Starts loadWithCredential with a brand-new identity once the advertising ID arrives. It
 * generates a player ID and a device key from random UUIDs, uses the Android ID as nmDeviceKey and
 * signs in with them. A failed sign-in is logged and posted to the main looper: detail codes -201,
 * -204, -205 and -206 become -2003201, -2003204, -2003205 and -2003206, and any other code passes
 * through. A successful sign-in goes on to auth.link with the same player ID, device key and
 * returned game token, and hands the player JSON, token and key array to the follow-up callback.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Signs in with a freshly generated player ID and device key once the advertising ID is known,
 * then links the new player to the credential.
 */
class AuthLoadWithCredentialClosure8x3 internal constructor(val scope: LoadWithCredentialScope) : Utils.AdvertisingIdCallback {
    /**
     * Each call generates fresh identifiers, so a second delivery would sign in as a different
     * player.
     */
    override fun onReceived(advertisingId: String) {
        // For example, "1b4e28ba-2fa1-11d2-883f-0016d3cca427" becomes
        // "1B4E28BA2FA111D2883F0016D3CCA427": 32 uppercase hex characters, and Locale.ENGLISH
        // keeps the casing independent of the device locale.
        val newPlayerID = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
        // The device key is a second, independent UUID, formatted the same way as the player ID.
        val newDeviceKey = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
        val nmDeviceKey = scope.auth.getAndroidID(scope.context)
        val countryCode = PlatformDetails.getCountryCode(scope.context)
        scope.auth.signIn(scope.gameCode, newPlayerID, newDeviceKey, nmDeviceKey, countryCode, advertisingId,
            object : (Result, String, JSONObject, JSONArray?) -> Unit {
                // This is an object rather than a lambda, so this refers to the callback itself
                // and is passed along to the posted runnables and the link callback.
                override fun invoke(signInResult: Result, gameToken: String, player: JSONObject, array: JSONArray?) {
                    Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
                    if (!signInResult.isSuccess) {
                        val methodName = scope.methodName
                        // Codes -201 and -204 are mapped with 1048579, and -205 and -206 with
                        // 1048577, while the sign-in message is kept.
                        when (signInResult.detailCode) {
                            -201 -> {
                                val result = Result(1048579, -2003201, signInResult.message)
                                Log.APICallback(methodName, result.toString())
                                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                                // Each mapped result is posted to the main looper together with
                                // this callback instead of being delivered inline.
                                Handler(Looper.getMainLooper())
                                    .post(AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x1(result, this))
                            }
                            -204 -> {
                                val result = Result(1048579, -2003204, signInResult.message)
                                Log.APICallback(methodName, result.toString())
                                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                                Handler(Looper.getMainLooper())
                                    .post(AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x2(result, this))
                            }
                            -205 -> {
                                val result = Result(1048577, -2003205, signInResult.message)
                                Log.APICallback(methodName, result.toString())
                                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                                Handler(Looper.getMainLooper())
                                    .post(AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x3(result, this))
                            }
                            -206 -> {
                                val result = Result(1048577, -2003206, signInResult.message)
                                Log.APICallback(methodName, result.toString())
                                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                                Handler(Looper.getMainLooper())
                                    .post(AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x4(result, this))
                            }
                            else -> {
                                // Unrecognised detail codes are logged and posted with the
                                // original sign-in result unchanged.
                                Log.APICallback(methodName, signInResult.toString())
                                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + signInResult)
                                Handler(Looper.getMainLooper())
                                    .post(AuthLoadWithCredentialOnReceivedSpecialInlinedApiCallbackClosure8x3x1x5(this, signInResult))
                            }
                        }
                        // Returning here keeps a failed sign-in from reaching auth.link.
                        return
                    }
                    // newPlayerID is passed in two argument positions, and the game token just
                    // issued by sign-in authorises the link together with the scope's channel code
                    // and auth params.
                    scope.auth.link(scope.gameCode, newPlayerID, newDeviceKey, gameToken, newPlayerID, scope.channelCode,
                        scope.authParams, nmDeviceKey,
                        AuthLoadWithCredentialOnReceivedClosure8x3x1x6(this, player, gameToken, array))
                }
            })
    }
}
