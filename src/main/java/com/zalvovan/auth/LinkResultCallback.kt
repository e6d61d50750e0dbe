/*
 * Finishes the link step of loadWithCredential. A failed link result goes straight to the
 * listener, with only detail code -201 rewritten. A successful link fetches the advertising ID
 * again and signs in once more with the linked player ID. If that sign-in succeeds, the player's
 * session data is stored through AuthDataManager, two session events are sent and the original
 * link result is delivered. Every outcome is logged and handed to scope.listener.onLoad through a
 * Handler posted to the main looper.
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

/**
 * Handles the result of linking a new player; on success signs in again with the linked player
 * and stores the session data.
 */
internal class AuthLoadWithCredentialClosure8x4(
    private val scope: LoadWithCredentialScope,
    private val newPlayerID: String,
    private val nmDeviceKey: String
) : (Result) -> Unit {

    /**
     * Every failed link ends here with a single posted result and an early return, so no sign-in
     * is attempted and nothing is stored.
     */
    override fun invoke(linkResult: Result) {
        Log.d("Auth.loadWithCredential", "linkResult: $linkResult")
        if (!linkResult.isSuccess) {
            val methodName = scope.methodName
            // Only -201 is rewritten, to Result(1048579, -2003201, message); every other failed
            // link result reaches the listener unchanged.
            if (linkResult.detailCode != -201) {
                Log.APICallback(methodName, linkResult.toString())
                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + linkResult)
                // A new Handler on the main looper makes onLoad run on the main thread, whatever
                // thread delivered the link result.
                Handler(Looper.getMainLooper()).post { scope.listener.onLoad(linkResult) }
            } else {
                val result = Result(1048579, -2003201, linkResult.message)
                Log.APICallback(methodName, result.toString())
                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                Handler(Looper.getMainLooper()).post { scope.listener.onLoad(result) }
            }
            return
        }
        // The rest of the success path runs asynchronously inside this advertising-ID callback.
        Utils.getAdvertisingId(scope.context, object : Utils.AdvertisingIdCallback {
            override fun onReceived(advertisingId: String) {
                val countryCode = PlatformDetails.getCountryCode(scope.context)
                // The new player ID is paired with the scope's existing deviceKey here, not with a
                // freshly generated key.
                scope.auth.signIn(scope.gameCode, newPlayerID, scope.deviceKey, nmDeviceKey, countryCode, advertisingId) { signInResult: Result, gameToken: String, player: JSONObject, array: JSONArray? ->
                    Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
                    val methodName = scope.methodName
                    // For example, detailCode -205 becomes Result(1048577, -2003205, message);
                    // codes other than -201, -204, -205 and -206 are forwarded as they are.
                    if (!signInResult.isSuccess) {
                        // Map sign-in failures to the loadWithCredential error codes
                        val result = when (signInResult.detailCode) {
                            -201 -> Result(1048579, -2003201, signInResult.message)
                            -204 -> Result(1048579, -2003204, signInResult.message)
                            -205 -> Result(1048577, -2003205, signInResult.message)
                            -206 -> Result(1048577, -2003206, signInResult.message)
                            else -> signInResult
                        }
                        Log.APICallback(methodName, result.toString())
                        Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                        Handler(Looper.getMainLooper()).post { scope.listener.onLoad(result) }
                        // This leaves only the sign-in lambda, so nothing is written to
                        // AuthDataManager for a failed sign-in.
                        return@signIn
                    }
                    // optString with a null fallback stores null when gameRegion or
                    // joinedCountryCode is absent, and worldID is cleared explicitly.
                    AuthDataManager.set(scope.context, mapOf(
                        "playerID" to newPlayerID,
                        "region" to player.optString("gameRegion", null),
                        "joinedCountryCode" to player.optString("joinedCountryCode", null),
                        "gameToken" to gameToken,
                        "cipherKeyList" to array,
                        "connectedChannelsByAuthServer" to scope.auth.makeConnectedChannelsFromPlayer(player),
                        "worldID" to null,
                        "shownTermsOfService" to "TRUE"
                    ))
                    // Events 1 and 3 are sent in that order, and only after the session data has
                    // been stored.
                    AuthDataManager.sendSessionEvent(1)
                    AuthDataManager.sendSessionEvent(3)
                    Log.APICallback(methodName, linkResult.toString())
                    Log.d(Auth::class.java.canonicalName, methodName + "_callback " + linkResult)
                    // The listener receives the link result, not the sign-in result, even though
                    // both succeeded.
                    Handler(Looper.getMainLooper()).post { scope.listener.onLoad(linkResult) }
                }
            }
        })
    }
}
