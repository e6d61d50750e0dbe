/*
 * Keeps a server-side recall record of the app's player ID in sync with Google Play Games, and
 * restores the player ID from that record on a fresh install. recallPlayerId reads the record:
 * when no device key is stored, it requests a recall session, exchanges the session ID through
 * PGSNetwork for a stored player ID, and writes that ID into AuthDataManager. In the other
 * direction, the auth data listener sends new player IDs to the recall service through
 * updatePlayerIdToRecall. Two flags coordinate these paths so that an ID just read from recall is
 * not written straight back.
 */
package com.zalvovan.pgs

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.OnCompleteListener
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.PGSLogUpdateHelper
import java.util.regex.Pattern

internal object PGSGooglePlayGames {
    private val TAG = "PGSGooglePlayGames"
    /**
     * Set while recallPlayerId's recall lookup is in flight, so that onAuthDataChanged ignores
     * auth changes made during it, including its own AuthDataManager.set.
     */
    private var lockUpdatePlayerId = false
    /**
     * True once the current player ID is known to match the recall record, either because it came
     * from recall or because setToken succeeded. While it is false, any auth data change retries
     * the upload.
     */
    private var isUpdatePlayerId = false
    private val authDataManagerListener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit = ::onAuthDataChanged

    /**
     * The listener is registered only when Google Play Games is enabled in configuration, at the
     * object's first use.
     */
    init {
        if (PGSConfiguration.useGooglePlayGames()) {
            AuthDataManager.addListener(authDataManagerListener)
        }
    }

    private fun onAuthDataChanged(modifiedKeys: Set<String>, currentValues: Map<String, Any?>, previousValues: Map<String, Any?>) {
        if (lockUpdatePlayerId) {
            return
        }
        // Without a current activity the change is dropped and is not retried until the next auth
        // data change.
        val activity = ActivityManager.getInstance().activity ?: return
        if (modifiedKeys.contains("playerID")) {
            val beforePlayerId = previousValues["playerID"] ?: ""
            val currentPlayerId = currentValues["playerID"] ?: ""
            // Only a non-empty string that differs from the previous value is uploaded. For
            // example, previous "" and current "abc" uploads, while a removed or unchanged ID does
            // nothing.
            if (currentPlayerId is String && currentPlayerId.isNotEmpty() && beforePlayerId != currentPlayerId) {
                if (modifiedKeys.contains("deviceKey")) {
                    val beforeDeviceKey = previousValues["deviceKey"] ?: ""
                    val currentDeviceKey = currentValues["deviceKey"] ?: ""
                    // When the device key changes in the same update as the player ID, nothing is
                    // uploaded and the flag is reset. A later change that does not touch playerID
                    // then uploads the stored ID through the branch below.
                    if (currentDeviceKey is String && currentDeviceKey.isNotEmpty() && beforeDeviceKey != currentDeviceKey) {
                        isUpdatePlayerId = false
                        return
                    }
                }
                updatePlayerIdToRecall(activity, currentPlayerId)
            }
        } else if (!isUpdatePlayerId) {
            // Runs on changes to other keys, retrying an upload that has not yet succeeded.
            val playerId = AuthDataManager.getPlayerID(activity)
            if (!playerId.isNullOrEmpty()) {
                updatePlayerIdToRecall(activity, playerId)
            }
        }
    }

    private fun getPlayerIdFromRecall(activity: Activity, listener: (Result, String) -> Unit) {
        Log.d(TAG, "getPlayerIdFromRecall")
        getRecallSessionId(activity) { result, sessionId ->
            if (result.isSuccess) {
                val network = PGSNetwork()
                // The listener receives the network result unchanged. The player ID stays empty
                // when the response has no resultData object, even if the result is a success.
                network.getToken(sessionId) { res, json ->
                    Log.d(TAG, "getPlayerIdFromRecall : $res / $json")
                    val errorMessage = json.optString("errorMessage")
                    val errorCode = json.optInt("errorCode")
                    val resultData = json.optJSONObject("resultData")
                    var playerId = ""
                    if (resultData != null) {
                        playerId = resultData.optString("playerId")
                        PGSLogger.d("[getPlayerIdFromRecall] - success : $playerId")
                    }
                    listener(res, playerId)
                }
            } else {
                listener(result, "")
            }
        }
    }

    /**
     * Requests recall access and calls the listener once, with an empty session ID on failure.
     */
    private fun getRecallSessionId(activity: Activity, listener: (Result, String) -> Unit) {
        val client = PlayGames.getRecallClient(activity)
        client.requestRecallAccess().addOnCompleteListener(OnCompleteListener { task ->
            var result: Result = Result(0, "Success")
            var sesisonId = ""
            if (task.isSuccessful) {
                sesisonId = task.result.sessionId
                Log.d(TAG, "Getting recall session id is success : $sesisonId")
            } else {
                val exception = task.exception
                var message = ""
                // Used as the status code when the failure carries no ApiException.
                var code = 0x00010001
                if (exception != null) {
                    message = exception.message ?: ""
                    if (exception is ApiException) {
                        code = exception.statusCode
                    }
                }
                // Status code 17 produces the not-authenticated result and is not sent to
                // PGSLogger as an error; every other failure is.
                if (code == 17) {
                    result = Result("GOOGLE_DOMAIN", 0x00030001, code, "PGS is NOT Authenticated")
                } else {
                    result = Result("GOOGLE_DOMAIN", 0x00010001, code, message)
                    PGSLogger.e("[getRecallSessionId] - $result", "PGS_GET_RECALL_SESSION_ID_ERROR")
                }
            }
            listener(result, sesisonId)
        })
    }

    fun recallPlayerId(listener: (Result, String) -> Unit)
    {
        if (!PGSConfiguration.useGooglePlayGames()) {
            listener(Result(65538, 196610, "useGooglePlayGames in nmconfiguration.xml is false"), "")
            return
        }

        var result: Result? = null
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            Log.d(TAG, "createSession() is NOT called")
            result = Result(65538, 196610, "createSession() is NOT called")
        } else {
            // 최초 설치 이후 기기에서 첫 번째 서버 인증 여부를 확인하기 위한 구분값
            val deviceKey = AuthDataManager.getDeviceKey(activity)
            // 최초 설치 이후 기기에서 첫 번째 서버 인증이면 Recall API에서 playerId를 조회한다.
            if (deviceKey.isNullOrEmpty())
            {
                Log.d(TAG, "First launch after installation on this device")
                lockUpdatePlayerId = true
                // This call is asynchronous. The method returns right after it, and the listener
                // fires later from the recall callback.
                getPlayerIdFromRecall(activity) { recallResult, playerId ->
                    if (recallResult.isSuccess && playerId.isNotEmpty()) {
                        if (isValidUUID(playerId)) {
                            val authData = hashMapOf<String, Any?>()
                            authData["playerID"] = playerId
                            // Any listener notification caused by this set is ignored by
                            // onAuthDataChanged while the lock is held.
                            AuthDataManager.set(activity, authData)
                            PGSLogUpdateHelper().onInitialized()

                            // Recall API에서 조회한 playerId이므로 업데이트 완료로 표시한다.
                            isUpdatePlayerId = true

                            Log.d(TAG, "Getting playerId from recall API is success : $playerId")
                            listener(recallResult, playerId)
                        } else {
                            val message = "PlayerId getting from recall API is invalid UUID : $playerId"
                            Log.d(TAG, message);
                            val result = Result("NETMARBLES_DOMAIN", 0x00030002, message)
                            listener(result, "")
                            PGSLogger.e("[recallPlayerId] - $result", "PGS_RECALL_PLAYER_ID_ERROR")
                        }
                    } else {
                        Log.d(TAG, "Getting playerId from recall API is failed : $recallResult")
                        listener(recallResult, "")
                    }
                    // Released only after the listener has run, on success, on an invalid ID and
                    // on failure alike.
                    lockUpdatePlayerId = false
                }
                return
            } else {// 최초 설치 후 아닌 경우(deviceKey가 있는 경우)
                Log.d(TAG, "NOT first launch after installation on this device")
                // A stored device key counts as a successful result with an empty player ID, and
                // recall is not queried.
                result = Result(0, "NOT first launch after installation on this device")
            }
        }
        listener(result, "")
    }

    private fun updatePlayerIdToRecall(activity: Activity, playerId: String)
    {
        Log.d(TAG, "updatePlayerIdToRecall : $playerId")
        // A failed session request ends the upload silently. isUpdatePlayerId stays false, so a
        // later auth change retries.
        getRecallSessionId(activity) { result, sessionId ->
            if (result.isSuccess) {
                val client = PlayGames.getPlayersClient(activity)
                client.currentPlayer.addOnCompleteListener {
                    // If the Games player lookup fails, the upload still proceeds with an empty
                    // Google player ID.
                    val googlePlayerId = if (it.isSuccessful) it.result.playerId else ""

                    val network = PGSNetwork()
                    network.setToken(sessionId, playerId, googlePlayerId) { res, json ->
                        Log.d(TAG, "updatePlayerIdToRecall : $res / $json")
                        if (res.isSuccess) {
                            Log.d(TAG, "Updating player id to recall is success : $playerId")
                            isUpdatePlayerId = true
                        } else {
                            // A failed upload is only logged as a warning, and the flag stays
                            // false so a later change retries.
                            PGSLogger.w("[updatePlayerIdToRecall] - $res", "PGS_UPDATE_PLAYER_ID_WARNING")
                            Log.d(TAG, "Updating player id to recall is failed : $res")
                        }
                    }
                }
            }
        }
    }

    fun isRunOnGooglePlayGames(activity: Activity): Boolean {
        // Reports whether the device declares this system feature.
        return activity.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
    }

    private fun isValidUUID(uuid: String): Boolean {
        // Accepts exactly 32 hex digits with no hyphens. "0123456789abcdef0123456789ABCDEF"
        // passes, while the 36-character hyphenated UUID form fails the anchored pattern.
        val pattern = "^[0-9a-fA-F]{32}$"
        val r = Pattern.compile(pattern)
        return r.matcher(uuid).find()
    }
}
