/*
 * Links an external sign-in channel account (identified by a channel key and user ID) to the
 * player cached on the device, and reports or acts on how that account is linked on the server.
 * The three credential entry points check the credential, then the game code from Configuration,
 * then the player ID, device key and game token from AuthDataManager, in that fixed order. At the
 * first bad value they post a failure to the main looper. Otherwise they pass control to
 * fetchLinkedState, which chooses a LinkedState from the local connected-channels map and a
 * ChannelNetwork lookup. The private log helpers record each API call, callback and return value.
 */
package com.zalvovan.auth

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionNetwork
import h2.r_2
import org.json.JSONException
import org.json.JSONObject

/**
 * Has no fields, so every result depends only on the arguments and on what AuthDataManager,
 * Configuration and PlatformDetails return at call time.
 */
class Auth {

	/**
	 * Writes the API name and its parameter dump to the API log and also to the debug log under
	 * this class's name.
	 */
	private fun apiCall(apiName: String, params: String) {
		Log.APICalled(apiName, params)
		Log.d(Auth::class.java.canonicalName, "$apiName $params")
	}

	/**
	 * Logs the callback with the name suffixed "_callback", then posts it to the main looper's
	 * queue, so it runs later on the main thread rather than inside this call.
	 */
	internal fun apiCallback(apiName: String, result: Result, callback: () -> Unit) {
		Log.APICallback(apiName, result.toString())
		Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")

		Handler(Looper.getMainLooper()).post(AuthApiCallbackClosure(callback))
	}

	/**
	 * Unlike apiCall, the debug line carries only the value, not the API name; the API log gets
	 * both.
	 */
	private fun apiReturn(apiName: String, value: String) {
		Log.APIReturn(apiName, value)
		Log.d(Auth::class.java.canonicalName, value)
	}

	/**
	 * Reads ANDROID_ID through the application context's content resolver; the lint suppression
	 * covers the hardware-identifier warning.
	 */
	@SuppressLint("HardwareIds")
	fun getAndroidID(context: Context) =
		Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

	/**
	 * Picks a LinkedState in three stages: a local shortcut, a server lookup, and a comparison of
	 * the server answer with the cached player and local link. The listener is invoked exactly
	 * once on every path, either with NONE and a null player on failure, or with Success and a
	 * Player whose fields depend on the state.
	 */
	private fun fetchLinkedState(
		context: Context
		, gameCode: String
		, playerID: String
		, gameToken: String
		, channelCode: Int
		, channelKey: String
		, userID: String
		, listener: (Result, LinkedState, Player?) -> Unit) {
		// Null when the locally stored connected-channels map has no entry for channelKey.
		val connectedChannelIDFromSDK = getLinkedChannelID(context, channelKey)
		val cachedGameRegion = AuthDataManager.getRegion(context)
		val cachedJoinedCountryCode = AuthDataManager.getJoinedCountryCode(context)

		// If the local map already ties this channel key to the same userID, no network call is
		// made and the cached player is kept as-is.
		if (connectedChannelIDFromSDK == userID) {
			listener(
				Result(0, "Success")
				, LinkedState.PRESERVE_CURRENT_PLAYER
				, Player(
					playerID = playerID
					, gameToken = gameToken
					, gameRegion = cachedGameRegion
					, joinedCountryCode = cachedJoinedCountryCode
					, connectedChannels = AuthDataManager.getConnectedChannelsByAuthServer(context)))
			return
		}

		// Used only to append the request path to error messages.
		val url = ChannelNetwork.makeChannelGetPath(channelCode, channelKey)

		ChannelNetwork.getChannel(
			PlatformDetails.getGatewayUrlAuth()
			, gameCode
			, playerID
			, gameToken
			, channelCode
			, userID) { result, json ->
			if (!result.isSuccess && result.code != 65538) {
				// A failed request is reported as 1048580 with the HTTP status and path. Only code
				// 65538 is let through despite failure, so its response body is still parsed
				// below.
				listener(Result(
					1048580
					, result.detailCode
					, "${result.message} : ${result.httpStatusCode} (${url})")
					, LinkedState.NONE
					, null)
				return@getChannel
			}

			try {
				// A missing errorCode defaults to -1 and is treated as an unreadable response
				// (1048579), distinct from a transport failure.
				val errorCode = json.optInt("errorCode", -1)
				if (errorCode == -1) {
					listener(Result(
						1048579
						, result.detailCode
						, "${result.message} : ${result.httpStatusCode} (${url})")
						, LinkedState.NONE
						, null)
					return@getChannel
				}

				// 404: the channel ID is not linked to any player
				if (errorCode != 0 && errorCode != 404) {
					// Any server errorCode other than 0 and 404 is passed on as the detail code,
					// with the server's message and the path.
					val errorMessage = json.optString("errorMessage")
					listener(Result(
						1048579
						, errorCode
						, "errorCode : $errorCode, errorMessage : $errorMessage (${url})")
						, LinkedState.NONE
						, null)
					return@getChannel
				}

				// Only errorCode 0 is parsed. For 404 channelData stays null, so control falls to
				// the local-link checks below. A missing resultData, playerId or gameRegion throws
				// and lands in the catch.
				val channelData = if (errorCode == 0) parseChannelData(json) else null
				if (channelData != null) {
					// The server ties this channel to another player, so that player's ID, region
					// and country code are returned. There is no game token or channel map,
					// because none is known for it locally.
					if (channelData.first != playerID) {
						listener(
							Result(0, "Success")
							, LinkedState.LOAD_EXIST_PLAYER
							, Player(
								playerID = channelData.first
								, gameToken = null
								, gameRegion = channelData.second
								, joinedCountryCode = channelData.third
								, connectedChannels = null))
						return@getChannel
					} else {
						// The server already links this channel to the current player, so the
						// result matches the local shortcut: cached token, region, country code
						// and channels.
						listener(
							Result(0, "Success")
							, LinkedState.PRESERVE_CURRENT_PLAYER
							, Player(
								playerID = playerID
								, gameToken = gameToken
								, gameRegion = cachedGameRegion
								, joinedCountryCode = cachedJoinedCountryCode
								, connectedChannels = AuthDataManager.getConnectedChannelsByAuthServer(context)))
						return@getChannel
					}
				} else if (connectedChannelIDFromSDK == null) {
					// The channel is unlinked on the server and nothing is stored locally for this
					// key, so the current player can take it.
					listener(
						Result(0, "Success")
						, LinkedState.LINK_CURRENT_PLAYER
						, Player(
							playerID = playerID
							, gameToken = gameToken
							, gameRegion = cachedGameRegion
							, joinedCountryCode = cachedJoinedCountryCode
							, connectedChannels = AuthDataManager.getConnectedChannelsByAuthServer(context)))
					return@getChannel
				} else {
					// The channel is unlinked on the server, but the local map holds a different
					// ID for this key. For example, with cache {"googleKey":"A"}, userID "B" and a
					// 404 response, "A" differs from "B" and the lookup finds nothing, so this
					// branch returns a Player with every field null.
					listener(
						Result(0, "Success")
						, LinkedState.LOAD_NEW_PLAYER
						, Player(
							playerID = null
							, gameToken = null
							, gameRegion = null
							, joinedCountryCode = null
							, connectedChannels = null))
					return@getChannel
				}
			} catch (e: JSONException) {
				// Parse failures are reported as 1048579 with detail -201 and the path, after the
				// stack trace is printed.
				e.printStackTrace()

				listener(
					Result(1048579, -201, "${e.message} ($url)")
					, LinkedState.NONE
					, null)
			}
		}
	}

	/**
	 * The containsKey check plus the lookup means a null map and a missing key both yield null.
	 */
	private fun getLinkedChannelID(context: Context, key: String): String? {
		val connectedChannels = AuthDataManager.getConnectedChannelsByAuthServer(context)
		if (connectedChannels?.containsKey(key) == true) return connectedChannels[key]
		return null
	}

	/**
	 * Keeps every JSON key containing "Key" except "deviceKey", and only when the value is
	 * non-blank. For example, {"playerId":"p","deviceKey":"d","googleKey":"g","appleKey":""}
	 * becomes {"googleKey":"g"}.
	 */
	fun makeConnectedChannelsFromPlayer(player: JSONObject): Map<String, String> {
		val connectedChannels: MutableMap<String, String> = HashMap()

		player.keys().forEach {
			if (it.isNullOrBlank()
				|| !it.contains("Key")
				|| it == "deviceKey") return@forEach

			val channelID = player.getString(it)
			if (!channelID.isNullOrBlank()) {
				try {
					connectedChannels[it] = channelID
				} catch (e: JSONException) {
					e.printStackTrace()
				}
			}
		}

		return connectedChannels
	}

	/**
	 * Sends one link request through ChannelNetwork.setChannel. The result reaches the caller only
	 * through AuthLinkClosure2, which also receives the set path.
	 */
	fun link(gameCode: String
			 , playerID: String
			 , deviceKey: String
			 , gameToken: String
			 , channelKey: String
			 , channelCode: Int
			 , authParams: Map<String, Any>
			 , userID: String
			 , callback: (Result) -> Unit) {
		// Every auth parameter value is flattened with toString, so nested objects arrive as their
		// string form.
		val params: MutableMap<String, String> = HashMap()
		for ((key, value) in authParams) {
			params[key] = value.toString()
		}

		val url = ChannelNetwork.makeChannelSetPath(playerID, channelCode)

		ChannelNetwork.setChannel(
			PlatformDetails.getGatewayUrlAuth()
			, gameCode
			, playerID
			, deviceKey
			, gameToken
			, channelCode
			, channelKey
			, userID
			, params
			, AuthLinkClosure2(url, callback))
	}

	/**
	 * resultData, playerId and gameRegion are required and throw when absent; joinedCountryCode
	 * falls back to an empty string.
	 */
	@Throws(JSONException::class)
	private fun parseChannelData(json: JSONObject): Triple<String, String, String> {
		val resultData = json.getJSONObject("resultData")
		val playerId = resultData.getString("playerId")
		val region = resultData.getString("gameRegion")
		val joinedCountryCode = resultData.optString("joinedCountryCode", "")
		return Triple(playerId, region, joinedCountryCode)
	}

	/**
	 * Runs synchronously with no network call. It builds the player from the five cached values
	 * and logs both the call and the returned Player.
	 */
	fun getCurrentPlayer(context: Context): Player {
		val apiName = "Auth.getCurrentPlayer"

		val params = StringBuilder()
		params.append("Parameters")
		params.append("\n").append("context : ").append(context)

		apiCall(apiName, params.toString())

		val playerId = AuthDataManager.getPlayerID(context)
		val gameToken = AuthDataManager.getGameToken(context)
		val gameRegion = AuthDataManager.getRegion(context)
		val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context)
		val connectedChannels = AuthDataManager.getConnectedChannelsByAuthServer(context)
		val player = Player(playerId, gameToken, gameRegion, joinedCountryCode, connectedChannels)

		apiReturn(apiName, player.toString())

		return player
	}

	/**
	 * Checks run in a fixed order and stop at the first failure. Credential faults use detail
	 * codes -20011xx and missing session values use -20010xx, all under code 1048578. For example,
	 * a blank channelKey together with a missing gameToken reports only -2001102.
	 */
	fun fetchLinkedStateWithCredential(context: Context
									   , credential: Credential
									   , listener: FetchLinkedStateListener) {
		val apiName = "Auth.fetchLinkedStateWithCredential"

		val params = StringBuilder()
		params.append("Parameters")
			.append("\n").append("context : ").append(context)
			.append("\n").append("credential : ").append(credential)
			.append("\n").append("listener : ").append(listener)

		apiCall(apiName, params.toString())

		// Zero is accepted; only negative channel codes are rejected.
		val channelCode = credential.channelCode
		if (channelCode < 0) {
			val result = Result(1048578, -2001101, "credential.channelCode must be greater than or equal to 0.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			// Even though this failure is known synchronously, it is posted to the main looper, so
			// the listener never runs inside this call.
			Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda1(result, this, apiName, listener))
			return
		}

		val channelKey = credential.channelKey
		if (channelKey.isBlank()) {
			val result = Result(1048578, -2001102, "credential.channelKey is null or empty.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda2(result, this, apiName, listener))
			return
		}

		val userID = credential.userID
		if (userID.isBlank()) {
			val result = Result(1048578, -2001103, "credential.userID is null or empty.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda3(result, this, apiName, listener))
			return
		}

		// The game code comes from Configuration, while the values below come from
		// AuthDataManager.
		val gameCode = Configuration.getGameCode()
		if (gameCode.isNullOrBlank()) {
			val result = Result(1048578, -2001004, "gameCode is null or empty. try again after createSession.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda4(result, this, apiName, listener))
			return
		}

		// playerID is checked before deviceKey and gameToken. The messages point to createSession
		// for the first and to signIn for the other two.
		val playerID = AuthDataManager.getPlayerID(context)
		if (playerID.isNullOrBlank()) {
			val result = Result(1048578, -2001001, "playerID is null or empty. try again after createSession.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda5(result, this, apiName, listener))
			return
		}

		val deviceKey = AuthDataManager.getDeviceKey(context)
		if (deviceKey.isNullOrBlank()) {
			val result = Result(1048578, -2001002, "deviceKey is null or empty. try again after signIn.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda6(result, this, apiName, listener))
			return
		}

		val gameToken = AuthDataManager.getGameToken(context)
		if (gameToken.isNullOrBlank()) {
			val result = Result(1048578, -2001003, "gameToken is null or empty. try again after signIn.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda7(result, this, apiName, listener))
			return
		}

		// The listener sees fetchLinkedState's outcome only through
		// AuthFetchLinkedStateWithCredentialClosure8, which receives this instance, the API name
		// and the listener.
		fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, userID,
			AuthFetchLinkedStateWithCredentialClosure8(this, apiName, listener))
	}

	/**
	 * Uses the same validation sequence as fetchLinkedStateWithCredential, with detail codes
	 * -20021xx and -20020xx. It then fetches the linked state and hands every validated value to
	 * AuthLinkWithCredentialClosure8, so the closure has all the inputs a follow-up request needs.
	 */
	fun linkWithCredential(context: Context
						   , credential: Credential
						   , listener: LinkListener) {
		val apiName = "Auth.linkWithCredential"

		val params = StringBuilder()
		params.append("Parameters")
			.append("\n").append("context : ").append(context)
			.append("\n").append("credential : ").append(credential)
			.append("\n").append("listener : ").append(listener)

		apiCall(apiName, params.toString())

		val channelCode = credential.channelCode
		if (channelCode < 0) {
			val result = Result(1048578, -2002101, "credential.channelCode must be greater than or equal to 0.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda1(result, this, apiName, listener))
			return
		}

		val channelKey = credential.channelKey
		if (channelKey.isBlank()) {
			val result = Result(1048578, -2002102, "credential.channelKey is null or empty.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda2(result, this, apiName, listener))
			return
		}

		val userID = credential.userID
		if (userID.isBlank()) {
			val result = Result(1048578, -2002103, "credential.userID is null or empty.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda3(result, this, apiName, listener))
			return
		}

		// toMap takes a new map, so later changes to the credential's parameters do not reach the
		// closure. This copy is made before the session checks, which can still reject the call.
		val authParams = credential.authParams.toMap()

		val gameCode = Configuration.getGameCode()
		if (gameCode.isNullOrBlank()) {
			val result = Result(1048578, -2002004, "gameCode is null or empty. try again after createSession.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda4(result, this, apiName, listener))
			return
		}

		val playerID = AuthDataManager.getPlayerID(context)
		if (playerID.isNullOrBlank()) {
			val result = Result(1048578, -2002001, "playerID is null or empty. try again after createSession.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda5(result, this, apiName, listener))
			return
		}

		val deviceKey = AuthDataManager.getDeviceKey(context)
		if (deviceKey.isNullOrBlank()) {
			val result = Result(1048578, -2002002, "deviceKey is null or empty. try again after signIn.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda6(result, this, apiName, listener))
			return
		}

		val gameToken = AuthDataManager.getGameToken(context)
		if (gameToken.isNullOrBlank()) {
			val result = Result(1048578, -2002003, "gameToken is null or empty. try again after signIn.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda7(result, this, apiName, listener))
			return
		}

		// The argument order given to this closure differs from the one used by
		// loadWithCredential's closure, so each must be matched to its own constructor.
		fetchLinkedState(context
			, gameCode
			, playerID
			, gameToken
			, channelCode
			, channelKey
			, userID
			, AuthLinkWithCredentialClosure8(
				this
				, apiName
				, listener
				, context
				, gameCode
				, playerID
				, deviceKey
				, gameToken
				, channelCode
				, authParams
				, channelKey
				, userID))
	}

	/**
	 * Uses the same validation sequence with detail codes -20031xx and -20030xx. The fetch result
	 * goes to AuthLoadWithCredentialClosure8 along with the same validated values, listed in that
	 * closure's own order.
	 */
	fun loadWithCredential(context: Context
						   , credential: Credential
						   , listener: LoadListener) {
		val apiName = "Auth.loadWithCredential"

		val params = StringBuilder()
		params.append("Parameters")
			.append("\n").append("context : ").append(context)
			.append("\n").append("credential : ").append(credential)
			.append("\n").append("listener : ").append(listener)

		apiCall(apiName, params.toString())

		val channelCode = credential.channelCode
		if (channelCode < 0) {
			val result = Result(1048578, -2003101, "credential.channelCode must be greater than or equal to 0.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda1(result, this, apiName, listener))
			return
		}

		val channelKey = credential.channelKey
		if (channelKey.isBlank()) {
			val result = Result(1048578, -2003102, "credential.channelKey is null or empty.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda2(result, this, apiName, listener))
			return
		}

		val userID = credential.userID
		if (userID.isBlank()) {
			val result = Result(1048578, -2003103, "credential.userID is null or empty.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda3(result, this, apiName, listener))
			return
		}

		val authParams = credential.authParams.toMap()

		val gameCode = Configuration.getGameCode()
		if (gameCode.isNullOrBlank()) {
			val result = Result(1048578, -2003004, "gameCode is null or empty. try again after createSession.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda4(result, this, apiName, listener))
			return
		}

		val playerID = AuthDataManager.getPlayerID(context)
		if (playerID.isNullOrBlank()) {
			val result = Result(1048578, -2003001, "playerID is null or empty. try again after createSession.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda5(result, this, apiName, listener))
			return
		}

		val deviceKey = AuthDataManager.getDeviceKey(context)
		if (deviceKey.isNullOrBlank()) {
			val result = Result(1048578, -2003002, "deviceKey is null or empty. try again after signIn.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda6(result, this, apiName, listener))
			return
		}

		val gameToken = AuthDataManager.getGameToken(context)
		if (gameToken.isNullOrBlank()) {
			val result = Result(1048578, -2003003, "gameToken is null or empty. try again after signIn.")
			Log.APICallback(apiName, result.toString())
			Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
			Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda7(result, this, apiName, listener))
			return
		}

		fetchLinkedState(context
			, gameCode
			, playerID
			, gameToken
			, channelCode
			, channelKey
			, userID
			, AuthLoadWithCredentialClosure8(
				this
				, apiName
				, listener
				, context
				, gameCode
				, channelCode
				, authParams
				, userID
				, channelKey
				, playerID
				, deviceKey
				, gameToken))
	}

	/**
	 * The sign-in path is built from gameId and userId and given to AuthSignInClosure.
	 * SessionNetwork.signIn takes gameId and userId before gameCode, unlike this method's own
	 * parameter order.
	 */
	fun signIn(gameCode: String
			   , gameId: String
			   , userId: String
			   , deviceKey: String
			   , gameToken: String
			   , channelKey: String
			   , callback: r_2<*, *, *, *, *>) {
		val url = SessionNetwork.makeSignInPath(gameId, userId)

		SessionNetwork.signIn(
			PlatformDetails.getGatewayUrlAuth()
			, gameId
			, userId
			, gameCode
			, deviceKey
			, gameToken
			, channelKey
			, AuthSignInClosure(url, callback))
	}

	/**
	 * Called with the final Result of loadWithCredential, including early validation failures.
	 */
	interface LoadListener {
		fun onLoad(result: Result)
	}

	/**
	 * Called with the final Result of linkWithCredential, including early validation failures.
	 */
	interface LinkListener {
		fun onLink(result: Result)
	}

	/**
	 * On failure, linkedState is NONE and player is null. On success, which Player fields are
	 * filled depends on the state.
	 */
	interface FetchLinkedStateListener {
		fun onFetch(
			result: Result
			, linkedState: LinkedState
			, player: Player?)
	}
}
