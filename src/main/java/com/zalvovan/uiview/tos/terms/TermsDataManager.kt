/*
 * Caches terms documents and per-player agreement flags in the app's default SharedPreferences as
 * JSON strings. Callers get one shared instance from with(). Its accessors rebuild preference keys
 * on every call from the current session's player ID, country code and language, so the same call
 * reads a different entry once the session changes. Agreement maps are merged into one stored JSON
 * object that maps a terms code to a boolean. Terms are stored either as one JSON array under the
 * key with an empty terms code, or as single objects, each under its own terms code. Legacy keys
 * can only be checked and removed.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.content.SharedPreferences

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl

import android.preference.PreferenceManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TermsDataManager private constructor(context: Context) {
    /**
     * Default preferences for the context given to the first with() call. Writes use apply(), so
     * later reads see a new value at once while the disk write happens in the background.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Returns defaultValue both when the key is absent and when getString yields null.
     */
    private operator fun get(_key: String, defaultValue: String): String {
        return preferences.getString(_key, defaultValue) ?: defaultValue
    }

    private operator fun set(_key: String, value: String) {
        preferences.edit().putString(_key, value).apply()
    }

    private operator fun get(_key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(_key, defaultValue)
    }

    private operator fun set(_key: String, value: Boolean) {
        preferences.edit().putBoolean(_key, value).apply()
    }

    /**
     * A missing key reads as "{}" and gives an empty object. Stored text that is not a JSON object
     * also gives an empty object instead of throwing.
     */
    private fun getAgreement(key: String): JSONObject {
        return try {
            JSONObject(get(key, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    private fun remove(_key: String) {
        preferences.edit().remove(_key).apply()
    }

    /**
     * Merges rather than replaces: stored codes absent from agreementMap keep their flag, and
     * codes in the map overwrite. For example, stored {"A":true} with map {"B":false} saves
     * {"A":true,"B":false}. Stored text that does not parse is dropped, and the merge starts from
     * an empty object.
     */
    private fun updateAgreement(key: String, agreementMap: Map<String, Boolean>) {
        val jsonObject: JSONObject = try {
            JSONObject(get(key, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }
        for ((termsCode, flag) in agreementMap) {
            jsonObject.put(termsCode, flag)
        }
        set(key, jsonObject.toString())
    }

    val localAgreement: JSONObject
        get() = this.getAgreement(localAgreementKey).apply {
            Log.d(TAG, "getLocalAgreement : \n$this")
        }

    val multipleTerms: List<TermsData>
        get() {
            // With no stored list, the "" default fails to parse, so the result is an empty list.
            val jsonArray: JSONArray = try {
                JSONArray(get(getTermsDataKey(), ""))
            } catch (e: JSONException) {
                JSONArray()
            }
            val termsDataList: MutableList<TermsData> = arrayListOf()
            var i = 0
            val size = jsonArray.length()
            while (i < size) {
                val jsonObject = jsonArray.optJSONObject(i)
                // Entries that are not objects, or whose TermsData is not valid, are skipped.
                if (jsonObject != null) {
                    val termsData = TermsData(jsonObject)
                    if (termsData.isValid) {
                        termsDataList.add(termsData)
                    }
                }
                i++
            }
            Log.d(TAG, "getTermsDataList : \n${termsDataList.joinToString(",\n")}")
            return termsDataList
        }

    val serverAgreement: JSONObject
        get() = this.getAgreement(serverAgreementKey).apply {
            Log.d(TAG, "getServerAgreement : \n$this")
        }

    /**
     * Returns null when nothing is stored (the "" default does not parse), when the stored text is
     * not a JSON object, or when the parsed TermsData is not valid.
     */
    fun getSingleTerms(termsCode: String): TermsData? {
        val jsonObject: JSONObject = try {
            JSONObject(get(getTermsDataKey(termsCode), ""))
        } catch (e: JSONException) {
            return null
        }
        val termsData = TermsData(jsonObject)
        if (!termsData.isValid) {
            Log.d(TAG, "termsData is not valid")
            return null
        }
        Log.d(TAG, "getTermsData($termsCode) : \n$termsData")
        return termsData
    }

    /**
     * With the default empty code this checks the key that setMultipleTerms writes; with a code it
     * checks the key setSingleTerms uses. It tests only that the key exists, not that its JSON
     * parses.
     */
    fun hasTermsData(termsCode: String = ""): Boolean {
        return preferences.contains(getTermsDataKey(termsCode))
    }

    fun isLegacyLBSAgreed(): Boolean {
        return get(legacyLocalLBSAgreementKey, false)
    }

    fun isLegacyTermsAgreed(): Boolean {
        // Any non-empty stored string counts as agreed; its content is never read.
        return get(legacyTermsAgreementKey, "").length > 0
    }

    fun removeLegacyLBSAgreement() {
        // Clears both the local and the server legacy LBS keys for the current player.
        remove(legacyLocalLBSAgreementKey)
        remove(legacyServerLBSAgreementKey)
    }

    fun removeLegacyTermsAgreement() {
        remove(legacyTermsAgreementKey)
    }

    /**
     * Replaces the whole stored list. Invalid entries are dropped, so an empty or all-invalid list
     * stores "[]", which reads back as an empty list.
     */
    fun setMultipleTerms(termsDataList: List<TermsData>) {
        val jsonArray = JSONArray()
        for (termsData in termsDataList) {
            if (!termsData.isValid) {
                continue
            }
            jsonArray.put(termsData.toJsonObject())
        }
        jsonArray.toString().let { text ->
            Log.d(TAG, "setTermsDataList : \n$text")
            set(getTermsDataKey(), text)
        }
    }

    fun setSingleTerms(termsCode: String, termsData: TermsData?) {
        // A valid item is stored under its own termsCode, not under the termsCode argument. Null
        // or invalid data instead removes the entry for the argument's code.
        if (termsData != null && termsData.isValid) {
            termsData.toJsonObject().toString().let { text ->
                Log.d(TAG, "setTermsData : \n$text")
                set(getTermsDataKey(termsData.termsCode), text)
            }
        } else {
            Log.w(TAG, "termsData is not valid : $termsData")
            remove(getTermsDataKey(termsCode))
        }
    }

    fun updateLocalAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateLocalAgreement : \n$agreementMap")
        updateAgreement(localAgreementKey, agreementMap)
    }

    fun updateServerAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateServerAgreement : \n$agreementMap")
        updateAgreement(serverAgreementKey, agreementMap)
    }

    companion object {
        private val TAG = TermsDataManager::class.java.name

        private val countryCode: String
            get() {
                // Prefers the session's joined country code, then its plain country code, and
                // gives "" when both are null.
                return with(SessionImpl.getInstance()) {
                    joinedCountryCode ?: countryCode
                } ?: ""
            }

        val legacyLocalLBSAgreementKey: String
            get() {
                return "LOCAL_LBS_AGREEMENT$playerId"
            }

        private val legacyServerLBSAgreementKey: String
            get() {
                return "SERVER_LBS_AGREEMENT$playerId"
            }

        val legacyTermsAgreementKey: String
            get() {
                return "TERMS_OF_SERVICE$playerId"
            }

        private val localAgreementKey: String
            get() {
                return "LOCAL_AGREEMENT$playerId"
            }

        private val locale: String
            get() = Configuration.getLanguage().value

        private val playerId: String
            get() = SessionImpl.getInstance().playerID ?: ""

        private val serverAgreementKey: String
            get() {
                return "SERVER_AGREEMENT$playerId"
            }

        private fun getTermsDataKey(termsCode: String = ""): String {
            // Joins country, language and terms code with no separator. For example, "US", "en"
            // and "T1" give "TERMS_DATA$USenT1", and the empty default code gives the list key
            // "TERMS_DATA$USen".
            return "TERMS_DATA\$$countryCode$locale$termsCode"
        }

        @Volatile
        private var instance: TermsDataManager? = null

        @JvmStatic
        fun with(context: Context): TermsDataManager {
            // Double-checked locking on the companion: the volatile field is read without the
            // lock, then checked again inside it, so only one instance is built. Contexts passed
            // to later calls are ignored.
            return instance ?: synchronized(this) {
                instance ?: TermsDataManager(context).also {
                    instance = it
                }
            }
        }
    }
}
