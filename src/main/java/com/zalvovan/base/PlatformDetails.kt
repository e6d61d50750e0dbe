/*
 * Keeps a set of server-supplied constants in memory and in a private SharedPreferences file, and
 * resolves gateway URLs from them, falling back to a built-in table. initialize picks the default
 * gateway from SDK type and zone, hands back any cached constants at once, then asks GMC2Network
 * for fresh ones with the stored checksum. A successful reply stores city, country code, client
 * IP, checksum and constants. Failed requests raise a persisted failure counter, and once it
 * reaches four the gateway overrides are stripped so lookups fall back to defaults. The in-memory
 * constants object is shared by get, set and the gateway getters, so lookups return only defaults
 * until initialize, onlyLoadConstant or set has filled it.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Configuration.SDKType
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.CookieHelper
import com.zalvovan.util.Utils
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object PlatformDetails {

    private const val TAG = "PlatformDetails"

    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val REAL_GATE_WAY_URL = "https://apis.zalvovan.com"
    private const val ALPHA_GATE_WAY_URL = "https://alpha-apis.zalvovan.com"

    private const val KEY_PREFIX_CONSTANTS = "ZalvovanS.Constants"
    private const val KEY_PREFIX_CHECKSUM = "ZalvovanS.Checksum"
    private const val KEY_GMC2_FAIL_COUNT = "ZalvovanS.gmc2FailCount"
    private const val KEY_CITY = "ZalvovanS.City"
    private const val KEY_CLIENT_IP = "ZalvovanS.ClientIP"
    private const val KEY_COUNTRYCODE = "ZalvovanS.CountryCode"

    /**
     * Looked up first by the lowercased SDK type name, then by the lowercased zone; "alpha"
     * resolves to the same URL under both service keys.
     */
    private val GATE_WAY_URLS = mapOf(
        "default" to mapOf(
            "real" to REAL_GATE_WAY_URL,
            "dev" to "https://dev-apis.zalvovan.com",
            "alpha" to ALPHA_GATE_WAY_URL
        ),
        "nchina" to mapOf(
            "real" to "https://apis.galaxymx.com",
            "dev" to "https://dev-apis.galaxymx.com",
            "alpha" to ALPHA_GATE_WAY_URL
        )
    )

    /**
     * Returned by getGatewayUrl whenever the constants give no usable "gatewayUrl"; initialize
     * replaces it through setGateWayUrl.
     */
    private var defaultGatewayUrl = REAL_GATE_WAY_URL

    /**
     * Null until initialize, onlyLoadConstant or set fills it; get returns null while it is null.
     */
    private var gmc2Constants: JSONObject? = null

    data class Configuration(val gameCode: String,
                             val zone: String,
                             val version: String,
                             val sdkType: SDKType) {
        /**
         * serviceCode, zone and version are joined with no separator into each preference key, so
         * cached constants and checksums are kept apart per SDK type, zone and version.
         */
        val serviceCode: String = when (sdkType) {
            SDKType.NChina -> "nchina"
            else -> "netmarbles"
        }
        val localeCode: String = when (sdkType) {
            SDKType.NChina -> "zh_cn"
            else -> "ko_kr"
        }
    }

    interface InitializeListener {
        fun onGet(result: Result)
        fun onRefreshed(result: Result)
    }

    private fun getChecksum(context: Context, configuration: Configuration): String? {
        val sp = getSharedPreferences(context)
        // For example serviceCode "nchina", zone "real" and version "1.0" give the key ending in
        // "nchinareal1.0"; returns null if no checksum was stored for that combination.
        val key = "$KEY_PREFIX_CHECKSUM${configuration.serviceCode}${configuration.zone}${configuration.version}"
        val value = sp.getString(key, null)
        return value
    }


    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    /**
     * Each call adds one to the persisted counter. On reaching 4 with constants in memory, the
     * gateway overrides are removed from that same shared object, so lookups change at once; the
     * result is saved and the counter is reset to 0. With no constants loaded the counter keeps
     * rising past 4.
     */
    internal fun gmc2Fail(context: Context, configuration: Configuration) {
        val sp = getSharedPreferences(context)
        var failCount = sp.getInt(KEY_GMC2_FAIL_COUNT, 0)

        failCount++
        Log.d(TAG, "gmc2FailCount : $failCount")

        if (failCount >= 4) {
            Log.d(TAG, "Fail count of requesting GMC2 is more than 4. APIGatewayURL are reset.")

            val json = gmc2Constants
            if (json != null) {
                val removeKeys = ArrayList<String>()
                json.remove("gatewayUrl")

                json.remove("coreGmc2Path")

                // Matching keys are collected first and removed afterwards, so the object is not
                // changed while its key iterator is in use.
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key.startsWith("gatewayUrl_")) {
                        removeKeys.add(key)
                    }
                }

                for (key in removeKeys) {
                    json.remove(key)
                }

                saveConstants(context, configuration, json)
                failCount = 0
            }
        }
        setGMC2FailCount(context, failCount)
    }

    private fun isUrlAvailable(value: String): Boolean {
        return Regex("^(https?:\\/\\/)([\\da-z\\.-]+\\.[a-z\\.]{2,6}|[\\d\\.]+)([\\/:?=&#]{1}[\\da-z\\.-]+)*[\\/\\?]?\$")
            .matches(value)
    }

    /**
     * Returns null when nothing is stored under the key or the stored text is not valid JSON; the
     * parse error is only printed.
     */
    private fun loadConstants(context: Context, configuration: Configuration): JSONObject? {
        val sp = getSharedPreferences(context)
        val key = "$KEY_PREFIX_CONSTANTS${configuration.serviceCode}${configuration.zone}${configuration.version}"
        val strJson = sp.getString(key, null)
        var jsonObject: JSONObject? = null
        if (strJson != null) {
            try {
                jsonObject = JSONObject(strJson)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return jsonObject
    }

    internal fun setChecksum(context: Context,
                             configuration: Configuration,
                             checksum: String) {
        val sp = getSharedPreferences(context)
        val key = "$KEY_PREFIX_CHECKSUM${configuration.serviceCode}${configuration.zone}${configuration.version}"
        sp.edit().putString(key, checksum).apply()
    }

    internal fun setCity(context: Context, city: String) {
        getSharedPreferences(context).edit().putString(KEY_CITY, city).apply()
    }

    internal fun setClientIP(context: Context, clientIp: String) {
        getSharedPreferences(context).edit().putString(KEY_CLIENT_IP, clientIp).apply()
    }

    internal fun setCountryCode(context: Context, countryCode: String) {
        // A reported "A1" does not overwrite a non-blank stored code; if none is stored, "A1"
        // itself is saved.
        if (countryCode == "A1") {
            val cc = getCountryCode(context)
            if (cc != null && cc.isNotBlank()) {
                Log.d(TAG, "countryCode is A1. keep $cc")
                return;
            }
        }
        getSharedPreferences(context).edit().putString(KEY_COUNTRYCODE, countryCode).apply()
    }

    internal fun setGMC2FailCount(context: Context, failCount: Int) {
        getSharedPreferences(context).edit().putInt(KEY_GMC2_FAIL_COUNT, failCount).apply()
    }

    private fun setGateWayUrl(type: SDKType, zone: String) {
        // The SDK type's string form and the zone are lowercased before lookup, so zone "DEV"
        // finds the "dev" entry; an unknown type or zone falls back to the real default.
        defaultGatewayUrl =
            GATE_WAY_URLS[type.toString().lowercase(Locale.ENGLISH)]?.get(zone.lowercase(Locale.ENGLISH))
                ?: REAL_GATE_WAY_URL
    }

    /**
     * optString yields "" for a missing key. For any key containing "gatewayUrl", a value that
     * fails isUrlAvailable is replaced by "", so the getters below fall back as if it were absent.
     */
    operator fun get(key: String): String? {
        val json = gmc2Constants
        return if (json != null) {
            val value = json.optString(key)
            if (key.contains("gatewayUrl") && !value.isNullOrEmpty()) {
                if (isUrlAvailable(value)) {
                    Log.d(TAG, "\"$key\" received from GMC2 is returned : $value")
                } else {
                    Log.d(TAG, "\"$key\" received from GMC2 has invalid URL format : $value")
                    return ""
                }
            }
            value
        } else {
            null
        }
    }

    fun getCity(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_CITY, null)
    }

    fun getClientIP(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_CLIENT_IP, null)
    }

    fun getCountryCode(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_COUNTRYCODE, null)
    }

    val gateWayUrl: String
        get() {
            return getGatewayUrl()
        }

    fun getGatewayUrl(): String {
        return get("gatewayUrl").orEmpty().ifEmpty {
            defaultGatewayUrl
        }
    }

    /**
     * Falls back in order: "gatewayUrl_auth", then "gatewayUrl", then defaultGatewayUrl.
     */
    fun getGatewayUrlAuth(): String {
        return get("gatewayUrl_auth").orEmpty().ifEmpty {
            getGatewayUrl()
        }
    }

    private fun getGMC2Constants(context: Context,
                                 configuration: Configuration,
                                 action: (Result) -> Unit) {

        // The base URL is taken from the "gatewayUrl_gmc2" constant, then
        // Configuration.getGMC2Url(), then the general gateway, each used only if the one before
        // is null or empty.
        var baseUrl = get("gatewayUrl_gmc2")
        if (baseUrl.isNullOrEmpty()) {
            baseUrl = com.zalvovan.Configuration.getGMC2Url()
        }
        if (baseUrl.isNullOrEmpty()) {
            baseUrl = getGatewayUrl()
        }

        val checksum = getChecksum(context, configuration)

        GMC2Network.getConstants(baseUrl, configuration, checksum) { result, errorCode, errorMessage, json ->
            if (result.isSuccess) {
                // An empty body on a successful call is still counted as a failure and reported
                // with its own result instead of the call's result.
                if (json.length() == 0) {
                    val gmc2DataIsNullResult = Result(1048577, -100101, "GMC2 Data is null.")
                    gmc2Fail(context, configuration)
                    action(gmc2DataIsNullResult)
                    return@getConstants
                }

                val geoIp = json.optJSONObject("geoIp")
                if (geoIp != null) {
                    val city = geoIp.optString("isoCity")
                    if (!city.isNullOrEmpty()) {
                        Log.v(TAG, "isoCity : $city")
                        setCity(context, city)
                    }
                }

                val countryCode = json.optString("geolocation")
                if (!countryCode.isNullOrEmpty()) {
                    Log.v(TAG, "countryCode : $countryCode")
                    setCountryCode(context, countryCode)
                    // The country code cookie is set for each domain with and without a leading
                    // dot.
                    CookieHelper.setCookie(context, ".zalvovan.net", "countryCode", countryCode)
                    CookieHelper.setCookie(context, "zalvovan.net", "countryCode", countryCode)
                    CookieHelper.setCookie(context, ".zalvovan.com", "countryCode", countryCode)
                    CookieHelper.setCookie(context, "zalvovan.com", "countryCode", countryCode)
                    CookieHelper.setCookie(context, ".zalvovan.com.cn", "countryCode", countryCode)
                    CookieHelper.setCookie(context, "zalvovan.com.cn", "countryCode", countryCode)
                }

                val clientIp = json.optString("clientIp")
                if (!clientIp.isNullOrEmpty()) {
                    setClientIP(context, clientIp)
                }

                val strChecksum = json.optString("checksum")
                if (!strChecksum.isNullOrEmpty()) {
                    setChecksum(context, configuration, strChecksum)
                }

                // With error code 10002 the constants already stored are kept and nothing in
                // memory changes; otherwise a present "constants" object replaces both the stored
                // and the in-memory copy.
                if (errorCode == 10002) {
                    Log.d(TAG, "ZalvovanS constants is equals.")
                } else {
                    val constants = json.optJSONObject("constants")
                    if (constants != null) {
                        saveConstants(context, configuration, constants)
                        gmc2Constants = constants
                    }
                }
                // Any successful reply with data clears the failure counter.
                setGMC2FailCount(context, 0)

                action(result)
            } else {
                val returnResult: Result
                // Code 65538 with a nonzero server error code reports that code and message; every
                // other failure keeps the call's own codes and appends the HTTP status to the
                // message.
                if (result.code == 65538 && errorCode != 0) {
                    returnResult = Result(65538, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage")
                } else {
                    returnResult = Result(
                        result.code,
                        result.detailCode,
                        result.message + " : " + result.httpStatusCode
                    )
                }

                // For codes 65539 and 65540 a failure counts only while the network is connected.
                // For other codes it counts only if an HTTP status arrived; with no server error
                // code the counter is first set to 4, so gmc2Fail raises it to 5 and strips the
                // overrides on this single failure.
                if (result.code == 65539 || result.code == 65540) {
                    if (Utils.isNetworkConnected()) {
                        gmc2Fail(context, configuration)
                    }
                } else {
                    if (result.httpStatusCode != 0) {
                        if (errorCode == 0) {
                            setGMC2FailCount(context, 4)
                        }
                        gmc2Fail(context, configuration)
                    }
                }

                action(returnResult)
            }
        }
    }


    /**
     * With cached constants, listener.onGet fires right away with success and the network result
     * goes to onRefreshed; without them the network result goes to onGet.
     */
    fun initialize(context: Context, configuration: Configuration, listener: InitializeListener) {
        setGateWayUrl(configuration.sdkType, configuration.zone)

        val onGet: (Result) -> Unit

        val json = loadConstants(context, configuration)
        if (json != null && json.length() > 0) {
            Log.d(TAG, "Already ZalvovanS constants saved. return success")
            gmc2Constants = json
            listener.onGet(Result(0, "Success"))
            onGet = {
                listener.onRefreshed(it)
            }
        } else {
            onGet = {
                listener.onGet(it)
            }
        }
        getGMC2Constants(context, configuration, onGet)
    }

    /**
     * Reads only from preferences and makes no network call; does nothing if constants are already
     * in memory or nothing usable is stored.
     */
    fun onlyLoadConstant(context: Context, configuration: Configuration) {
        if (gmc2Constants == null) {
            val json = loadConstants(context, configuration)
            if (json != null && json.length() > 0) {
                gmc2Constants = json
            }
        }
    }

    /**
     * save gmc2 constants to sharedpreferences
     */
    fun saveConstants(context: Context,
                      configuration: Configuration,
                      constants: JSONObject) {
        // Uses the same key scheme as loadConstants; apply() writes in the background.
        getSharedPreferences(context)
            .edit()
            .putString("$KEY_PREFIX_CONSTANTS${configuration.serviceCode}${configuration.zone}${configuration.version}", constants.toString())
            .apply()
    }

    /**
     * Replace value of constants that have same key
     */
    @Throws(JSONException::class)
    operator fun set(key: String, value: String) {
        // Creates an empty object when none is loaded; values put here live only in memory and are
        // not written to preferences.
        if (gmc2Constants == null) {
            gmc2Constants = JSONObject()
        }
        gmc2Constants?.put(key, value)
    }

    /**
     * Replaces the default gateway until setGateWayUrl runs again in a later initialize call.
     */
    internal fun setGateWayUrlForTest(gatewayUrl: String) {
        defaultGatewayUrl = gatewayUrl
    }
}
