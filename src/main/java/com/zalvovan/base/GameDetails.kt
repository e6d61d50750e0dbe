/*
 * Stores game settings as strings in one private SharedPreferences file and reports every change
 * of a stored value to registered listeners. Each listener receives the context, the key, the new
 * value and the previous value.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import java.util.Vector

internal object GameDetails {

    private const val GAME_SHARED_PREFERENCES_NAME = "ZalvovanS.Game"

    const val KEY_LANGUAGE = "language"

    /**
     * Removal works by equality, so a caller must pass the same lambda reference it added.
     */
    private val listeners = Vector<(Context, String, String?, String?) -> Unit>()

    fun addListener(listener: (Context, String, String?, String?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Context, String, String?, String?) -> Unit) {
        listeners.remove(listener)
    }

    private fun getSharedPreferences(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private fun notify(context: Context, key: String, newValue: String?, oldValue: String?) {
        val tmpListeners: Array<(Context, String, String?, String?) -> Unit>
        synchronized(this) {
            // Notifying from a copy lets listeners add or remove themselves during a callback
            // without changing the collection being walked.
            tmpListeners = listeners.toTypedArray()
        }
        var i = tmpListeners.size
        // Listeners run newest-first, from the last added down to the first.
        while (--i >= 0) {
            (tmpListeners[i]).invoke(context, key, newValue, oldValue)
        }
    }

    fun get(context: Context, key: String): String? {
        try {
            return getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).getString(key, null)
        } catch (cce: ClassCastException) {
            return null
        }
    }

    fun set(context: Context, key: String, value: String?) {
        val oldValue = get(context, key)
        getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).edit().putString(key, value).apply()
        // Values are compared by content. Setting "en" over "en", or null over null, does not
        // notify.
        if (oldValue != value) { // updated
            notify(context, key, value, oldValue)
        }
    }
}
