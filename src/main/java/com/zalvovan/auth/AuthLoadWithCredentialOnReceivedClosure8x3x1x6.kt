/*
 * Handles the result of a link call made while loading with a credential, and reports to the load
 * listener reached through onReceived.linkCallback.callback on the main thread. A failure is
 * reported unchanged, except detail code -201, which is remapped. On success it first stores the
 * new session values through AuthDataManager, then sends a session event, and then logs and posts
 * the unchanged result.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player object supplies region, country code and connected channels. cipherKeyList may be
 * null and is stored as given.
 */
internal class AuthLoadWithCredentialOnReceivedClosure8x3x1x6(
    private val onReceived: OnReceivedCallback,
    private val player: JSONObject,
    private val gameToken: String,
    private val cipherKeyList: JSONArray?
) : (Result) -> Unit {

    override fun invoke(linkResult: Result) {
        Log.d("Auth.loadWithCredential", "linkResult: $linkResult")
        if (!linkResult.isSuccess) {
            when (linkResult.detailCode) {
                -201 -> {
                    // 0 - 2003201 evaluates to -2003201, which differs from the -2002201 used when
                    // a lookup fails in the link flow. The link's message is kept.
                    val signInResult = Result(1048579, 0 - 2003201, linkResult.message)
                    Log.APICallback(
                        onReceived.linkCallback.callback.methodName,
                        signInResult.toString()
                    )
                    Log.d(
                        Auth::class.java.canonicalName,
                        "${onReceived.linkCallback.callback.methodName}_callback $signInResult"
                    )
                    Handler(Looper.getMainLooper()).post {
                        onReceived.linkCallback.callback.listener.onLoad(signInResult)
                    }
                }
                else -> {
                    Log.APICallback(
                        onReceived.linkCallback.callback.methodName,
                        linkResult.toString()
                    )
                    Log.d(
                        Auth::class.java.canonicalName,
                        "${onReceived.linkCallback.callback.methodName}_callback $linkResult"
                    )
                    Handler(Looper.getMainLooper()).post {
                        onReceived.linkCallback.callback.listener.onLoad(linkResult)
                    }
                }
            }
        } else {
            // The stored values are written before the post, so the listener is notified only
            // after set returns. optString with a null fallback stores null for a missing key, and
            // worldID is always stored as null.
            AuthDataManager.set(onReceived.linkCallback.callback.context, mapOf<String, Any?>(
                "playerID" to onReceived.newPlayerID,
                "deviceKey" to onReceived.newDeviceKey,
                "region" to player.optString("gameRegion", null),
                "joinedCountryCode" to player.optString("joinedCountryCode", null),
                "gameToken" to gameToken,
                "cipherKeyList" to cipherKeyList,
                "connectedChannelsByAuthServer" to onReceived
                    .linkCallback.callback.auth
                    .makeConnectedChannelsFromPlayer(player)
                    .apply {
                        // The channel this credential belongs to is added under channelKey to the
                        // channels built from the player JSON.
                        put(onReceived.linkCallback.callback.channelKey, onReceived.linkCallback.callback.channelID)
                    },
                "worldID" to null
            ))
            // The session event is sent only on the success path, after the new session values are
            // stored.
            AuthDataManager.sendSessionEvent(2)
            Log.APICallback(onReceived.linkCallback.callback.methodName, linkResult.toString())
            Log.d(
                Auth::class.java.canonicalName,
                "${onReceived.linkCallback.callback.methodName}_callback $linkResult"
            )
            Handler(Looper.getMainLooper()).post {
                onReceived.linkCallback.callback.listener.onLoad(linkResult)
            }
        }
    }
}
