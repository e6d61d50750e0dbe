/*
 * Holds authentication state for the sign-in flow. World, region, joined country code, device key,
 * player ID, session count and any other string key are kept in a private preferences file, while
 * the cipher key list, connected channels and game token live only in memory. Writes go through
 * the map-taking set, which reads each old value with get, writes with the private set, and
 * collects the keys whose value changed. Listeners then receive the changed keys, the new values
 * and the old values. The terms-of-service flag is kept apart in the default preferences, keyed
 * per player, and one session-event listener is called directly by sendSessionEvent.
 */
package com.zalvovan.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.HashMap
import java.util.HashSet
import java.util.Vector
import org.json.JSONArray
import android.preference.PreferenceManager

object AuthDataManager {
    /**
     * Change listeners, each called with the changed keys, new values and old values; the Vector
     * synchronizes its own add and remove calls.
     */
    private val listeners = Vector<(Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit>()

    /**
     * Name of the private preferences file that backs the persisted keys; the PREFERENCE_KEY
     * constants are entry names inside it, distinct from the public KEY names callers pass.
     */
    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val PREFERENCE_KEY_WORLD_ID = "ZalvovanS.World"
    private const val PREFERENCE_KEY_REGION = "ZalvovanS.Region"
    private const val PREFERENCE_KEY_JOINED_COUNTRY_CODE = "ZalvovanS.JoinedCountryCode"
    private const val PREFERENCE_KEY_DEVICE_KEY = "ZalvovanS.DeviceKey"
    private const val PREFERENCE_KEY_PLAYER_ID = "ZalvovanS.PlayerID"

    // session events
    const val SESSION_EVENT_SIGNIN = 1
    const val SESSION_EVENT_CREATE = 2
    const val SESSION_EVENT_LOAD = 3
    const val SESSION_EVENT_CONNECT = 4

    interface SessionEventListener {
        fun onSessionChanged(sessionEvent: Int)
    }

    const val KEY_WORLD_ID = "worldID"
    const val KEY_CHARACTER_ID = "characterID"
    const val KEY_DEVICE_KEY = "deviceKey"
    const val KEY_PLAYER_ID = "playerID"
    const val KEY_CIPHER_KEY_LIST = "cipherKeyList"
    const val KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER = "connectedChannelsByAuthServer"

    const val KEY_REGION = "region"

    const val KEY_GAME_TOKEN = "gameToken"

    const val KEY_JOINED_COUNTRY_CODE = "joinedCountryCode"
    const val KEY_CREATED_SESSION_COUNT = "createdSessionCount"
    const val KEY_SHOWN_TERMS_OF_SERVICE = "shownTermsOfService"

    private var sessionEventListener: SessionEventListener? = null
    /**
     * Held only in memory, so these start as null in each new process, unlike the
     * preference-backed keys.
     */
    private var cipherKeyList: JSONArray? = null
    private var connectedChannelsByAuthServer: MutableMap<String, String>? = null
    private var gameToken: String? = null

    fun addListener(listener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Applies a batch of pairs and notifies listeners once for the whole batch, listing only the
     * keys whose value changed by equals. Example: with region unset, datas {region:"eu"} gives
     * updatedItems {region}, items {region:"eu"} and oldItems {region:null}.
     */
    fun set(context: Context, datas: Map<String, Any?>) {
        val oldItems = HashMap<String, Any?>()
        val items = HashMap<String, Any?>()
        val updatedItems = HashSet<String>()

        for (data in datas) {
            // Read before writing so the comparison below sees the previous value.
            val oldItem = get(context, data.key)
            // the terms-of-service flag is stored per player
            if (data.key == KEY_SHOWN_TERMS_OF_SERVICE) {
                // A player ID in the same batch wins over the stored one, so the flag lands on the
                // player being set now; the flag's own value is ignored, and nothing is written
                // when no player ID is known.
                val playerID = if (datas.containsKey(KEY_PLAYER_ID))
                    datas[KEY_PLAYER_ID] as? String
                else
                    get(context, KEY_PLAYER_ID) as? String
                if (playerID != null)
                    setShownTermsOfService(context, playerID)
            } else
                set(context, data.key, data.value)

            if (data.value != oldItem) {
                items[data.key] = data.value
                oldItems[data.key] = oldItem
                updatedItems.add(data.key)
            }
        }

        // Listeners are not called when every value was already equal to the stored one.
        if (oldItems.isNotEmpty()) notify(updatedItems, items, oldItems)
    }

    private fun notify(
        updatedItems: Set<String>,
        items: Map<String, Any?>,
        oldItems: Map<String, Any?>
    ) {
        var array: Array<(Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit>
        // Copies the list under the object lock and calls the copy outside it, so a listener can
        // add or remove listeners without disturbing this loop.
        synchronized(this@AuthDataManager) { array = listeners.toTypedArray() }
        // Listeners run from the last added to the first.
        var i = array.size - 1
        while (i >= 0) {
            array[i].invoke(updatedItems, items, oldItems)
            --i
        }
    }

    /**
     * Maps a public key to its storage: a named preference entry, an in-memory field, a long
     * counter, or, for any other key such as characterID, a string preference stored under the key
     * itself.
     */
    private fun get(context: Context, key: String): Any? {
        return when (key) {
            KEY_WORLD_ID -> getSharedPreferences(context).getString(PREFERENCE_KEY_WORLD_ID, null)
            KEY_CIPHER_KEY_LIST -> cipherKeyList
            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> connectedChannelsByAuthServer
            KEY_REGION -> getSharedPreferences(context).getString(
                PREFERENCE_KEY_REGION,
                null
            )
            KEY_JOINED_COUNTRY_CODE -> getSharedPreferences(context).getString(
                PREFERENCE_KEY_JOINED_COUNTRY_CODE,
                null
            )
            KEY_DEVICE_KEY -> getSharedPreferences(context).getString(
                PREFERENCE_KEY_DEVICE_KEY,
                null
            )
            KEY_PLAYER_ID -> getSharedPreferences(context).getString(
                PREFERENCE_KEY_PLAYER_ID,
                null
            )
            KEY_GAME_TOKEN -> gameToken
            // Returns 0 when no count was ever stored, so getCreatedSessionCount's cast to Long
            // holds on a fresh install.
            KEY_CREATED_SESSION_COUNT -> getSharedPreferences(context).getLong(key, 0L)
            else -> getSharedPreferences(context).getString(key, null)
        }
    }

    /**
     * Writes one value with no notification; a value that is not a String becomes null, and
     * putString with null removes the entry.
     */
    private fun set(context: Context, key: String, value: Any?) {
        when (key) {
            KEY_WORLD_ID -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_WORLD_ID, value as? String).apply()
            KEY_CIPHER_KEY_LIST -> cipherKeyList = value as? JSONArray
            // keep only entries whose key and value are both strings
            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> connectedChannelsByAuthServer =
                (value as? Map<*, *>)?.filter { it.key is String && it.value is String } as MutableMap<String, String>?
            KEY_REGION -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_REGION, value as? String)
                .apply()
            KEY_JOINED_COUNTRY_CODE -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_JOINED_COUNTRY_CODE, value as? String)
                .apply()
            KEY_DEVICE_KEY -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_DEVICE_KEY, value as? String)
                .apply()
            KEY_PLAYER_ID -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_PLAYER_ID, value as? String)
                .apply()
            KEY_GAME_TOKEN -> gameToken = value as? String
            // A value that is not a Long makes the method return without writing, leaving the old
            // count in place.
            KEY_CREATED_SESSION_COUNT -> getSharedPreferences(context).edit()
                .putLong(key, value as? Long ?: return)
                .apply()
            else -> getSharedPreferences(context).edit()
                .putString(key, value as? String)
                .apply()
        }
    }

    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)

    /**
     * Adds or replaces one channel entry on a copy, so the stored map stays the old value in set's
     * comparison; re-adding an identical entry leaves both maps equal and notifies no one.
     */
    fun addConnectedChannelsByAuthServer(
        context: Context,
        channelKey: String,
        channelUserID: String
    ) {
        // Channel keys without the substring "Key" are ignored.
        if (!channelKey.contains("Key")) return
        val copy = connectedChannelsByAuthServer?.toMutableMap()
            ?: HashMap<String, String>()
        copy[channelKey] = channelUserID
        set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to copy))
    }

    fun addCreatedSessionCount(context: Context) {
        // Increments through the notifying set, so listeners see the change, e.g. old value 4 and
        // new value 5.
        setCreatedSessionCount(context, getCreatedSessionCount(context) + 1L)
    }

    fun getCharacterID(context: Context): String? =
        get(context, KEY_CHARACTER_ID) as? String

    fun getCipherKeyList(context: Context): JSONArray? =
        get(context, KEY_CIPHER_KEY_LIST) as? JSONArray

    /**
     * Reads the field directly and returns a read-only copy, so callers cannot change the stored
     * map.
     */
    fun getConnectedChannelsByAuthServer(context: Context): Map<String, String>? =
        connectedChannelsByAuthServer?.toMap()

    fun getCreatedSessionCount(context: Context): Long =
        get(context, KEY_CREATED_SESSION_COUNT) as Long

    fun getDeviceKey(context: Context): String? =
        get(context, KEY_DEVICE_KEY) as? String

    fun getGameToken(context: Context): String? =
        get(context, KEY_GAME_TOKEN) as? String

    fun getJoinedCountryCode(context: Context): String? =
        get(context, KEY_JOINED_COUNTRY_CODE) as? String

    fun getPlayerID(context: Context): String? =
        get(context, KEY_PLAYER_ID) as? String

    fun getRegion(context: Context): String? =
        get(context, KEY_REGION) as? String

    /**
     * True once any string is stored for this player; setShownTermsOfService stores "TRUE", and
     * nothing in this object removes it.
     */
    fun getShownTermsOfService(context: Context, playerID: String): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("TERMS_OF_SERVICE$playerID", null) != null
    }

    fun getWorldID(context: Context): String? =
        get(context, KEY_WORLD_ID) as? String

    /**
     * Calls the one registered session listener on the calling thread, and does nothing when none
     * is set.
     */
    fun sendSessionEvent(sessionEvent: Int) {
        sessionEventListener?.onSessionChanged(sessionEvent)
    }

    fun setCharacterID(context: Context, characterID: String?) {
        set(context, mapOf(KEY_CHARACTER_ID to characterID))
    }

    /**
     * Goes straight to the single-key set, so unlike the other setters it sends no change
     * notification.
     */
    fun setCipherKeyList(context: Context, cipherKeyList: JSONArray?) {
        set(context, KEY_CIPHER_KEY_LIST, cipherKeyList)
    }

    fun setConnectedChannelsByAuthServer(context: Context, channelUserIDs: Map<String, String>?) {
        set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to channelUserIDs))
    }

    fun setCreatedSessionCount(context: Context, count: Long) {
        set(context, mapOf(KEY_CREATED_SESSION_COUNT to count))
    }

    fun setDeviceKey(context: Context, deviceKey: String?) {
        set(context, mapOf(KEY_DEVICE_KEY to deviceKey))
    }

    fun setGameToken(context: Context, accessToken: String?) {
        set(context, mapOf(KEY_GAME_TOKEN to accessToken))
    }

    fun setJoinedCountryCode(context: Context, countryCode: String?) {
        set(context, mapOf(KEY_JOINED_COUNTRY_CODE to countryCode))
    }

    fun setPlayerID(context: Context, playerID: String?) {
        set(context, mapOf(KEY_PLAYER_ID to playerID))
    }

    fun setRegion(context: Context, region: String?) {
        set(context, mapOf(KEY_REGION to region))
    }

    fun setSessionEventListener(listener: SessionEventListener?) {
        sessionEventListener = listener
    }

    /**
     * Written to the default preferences rather than the auth file.
     */
    fun setShownTermsOfService(context: Context, playerID: String) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("TERMS_OF_SERVICE$playerID", "TRUE")
            .apply()
    }

    fun setWorldID(context: Context, worldID: String?) {
        set(context, mapOf(KEY_WORLD_ID to worldID))
    }
}
