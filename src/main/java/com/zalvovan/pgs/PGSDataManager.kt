/*
 * Stores a version string in a private SharedPreferences file through static companion helpers,
 * which reopen the file on each call.
 */
package com.zalvovan.pgs

import android.content.Context
import android.content.SharedPreferences

internal class PGSDataManager {
    companion object {
        private const val SETTING_FILENAME = "ZalvovanS.PGS"

        private const val KEY_VERSION = "ZalvovanS.PGSVersion"

        private fun getPreference(context: Context): SharedPreferences {
            return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
        }

        fun getVersion(context: Context): String {
            // Returns "1.0.0" when the key was never written or has been removed.
            return getPreference(context).getString(KEY_VERSION, "1.0.0") ?: "1.0.0"
        }

        fun setVersion(context: Context, version: String) {
            val sharedPref = getPreference(context).edit()
            // An empty version removes the key, so a later getVersion returns "1.0.0" rather than
            // an empty string.
            if (version.isEmpty()) {
                sharedPref.remove(KEY_VERSION)
            } else {
                sharedPref.putString(KEY_VERSION, version)
            }
            // apply writes in the background and returns before the write reaches disk.
            sharedPref.apply()
        }
    }
}
