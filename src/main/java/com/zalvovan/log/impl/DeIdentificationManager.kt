package com.zalvovan.log.impl

import com.zalvovan.util.Utils
import org.json.JSONObject

/**
 * De-identifies a log before it leaves the device: the player and device identifiers are replaced by
 * their SHA-256 digest. A game log keeps the plain player ID (addI_PID), which the game's log analysis reads.
 */
object DeIdentificationManager {
    private val IDENTIFIER_KEYS = arrayOf("I_PID", "I_UDID", "I_PlatformADID", "I_NMOAID", "I_NMAppSetID")

    fun getDeIdentificationLog(log: JSONObject, addI_PID: Boolean): JSONObject {
        val result = JSONObject(log.toString())
        for (key in IDENTIFIER_KEYS) {
            val value = result.optString(key)
            if (value.isNotEmpty() && !(addI_PID && key == "I_PID")) {
                result.put(key, Utils.getSHA256Digit(value))
            }
        }
        return result
    }
}
