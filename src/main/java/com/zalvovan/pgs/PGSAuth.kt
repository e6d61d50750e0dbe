/*
 * Signs the player in to Google Play Games Services and reports the outcome through a
 * PGSAuthListener. authenticate stops after the sign-in task. signIn chains three asynchronous
 * tasks: sign-in, a server-side access code request using the client id from app metadata, and a
 * lookup of the current player id. Each stage starts only from the previous stage's completion
 * callback, and any failure ends the chain with one onFailed call.
 */
package com.zalvovan.pgs

import android.app.Activity
import com.google.android.gms.games.PlayGames
import com.zalvovan.Log
import com.zalvovan.util.Utils

internal class PGSAuth {
    companion object {
        private const val TAG = "PGSAuth"
    }

    /**
     * Passes task.result.isAuthenticated through unchanged. A sign-in task that completes with an
     * unauthenticated player gives onAuthenticated(false), not onFailed.
     */
    fun authenticate(activity: Activity, listener: PGSAuthListener) {
        Log.d(TAG, "${TAG}: authenticate")
        val signInClient = PlayGames.getGamesSignInClient(activity)
        val signInTask = signInClient.signIn()
        signInTask.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                listener.onAuthenticated(task.result.isAuthenticated)
            } else {
                listener.onFailed("Authenticate is failed : ${task.exception?.message ?: ""}")
            }
        }
    }

    fun signIn(activity: Activity, listener: PGSAuthListener) {
        Log.d(TAG, "${TAG}: signIn")

        // Read before sign-in starts and passed unchanged to requestServerSideAccess as the server
        // client id.
        val clientId = Utils.getMetaDataString(activity, "google.client.id")
        val signInClient = PlayGames.getGamesSignInClient(activity)
        val signInTask = signInClient.signIn()
        signInTask.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                listener.onFailed("Authenticate is failed : ${task.exception?.message ?: ""}")
                return@addOnCompleteListener
            }

            if (!task.result.isAuthenticated) {
                listener.onAuthenticated(false)
                return@addOnCompleteListener
            }

            // The false argument does not force a token refresh. A null or empty code counts the
            // same as a failed task.
            val accessTokenTask = PlayGames.getGamesSignInClient(activity).requestServerSideAccess(clientId, false)
            accessTokenTask.addOnCompleteListener { accessTokenTask ->
                if (!accessTokenTask.isSuccessful || accessTokenTask.result.isNullOrEmpty()) {
                    val error = "Getting pgsAccessToken is failed : ${accessTokenTask.exception?.message ?: ""}"
                    listener.onFailed(error)
                    PGSLogger.e("[signIn] - $error", "PGS_ERROR_REQUEST_SERVER_SIDE_ACCESS_ERROR")
                    return@addOnCompleteListener
                }

                val player = PlayGames.getPlayersClient(activity)
                val playerIdTask = player.currentPlayerId
                playerIdTask.addOnCompleteListener { task ->
                    if (task.isSuccessful && !task.result.isNullOrEmpty()) {
                        // accessTokenTask is the outer server-side access task captured from the
                        // enclosing callback, so both the player id and the access code reach the
                        // listener together.
                        listener.onConnected(task.result, accessTokenTask.result)
                    } else {
                        val error = "Getting pgsPlayerId is failed : ${task.exception?.message ?: ""}"
                        listener.onFailed(error)
                        PGSLogger.e("[signIn] - $error", "PGS_ERROR_GET_CURRENT_PLAYER_ID_ERROR")
                    }
                }
            }
        }
    }

    /**
     * Each authenticate or signIn call ends in exactly one of these callbacks, and only signIn can
     * reach onConnected.
     */
    interface PGSAuthListener {
        fun onAuthenticated(isAuthenticated: Boolean)
        fun onConnected(pgsPlayerId: String, pgsAccessCode: String)
        fun onFailed(message: String)
    }
}
