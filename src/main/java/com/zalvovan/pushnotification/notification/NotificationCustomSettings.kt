/*
 * Loads push notification channel settings from two sources and keeps them in memory on one shared
 * object: a bundled XML resource gives the local list, and a server response, cached through
 * PushNotificationDataManager, gives the remote list. loadCustomSettings runs the remote step
 * first and parses the local XML in its callback, then notifies the caller. The remote step uses
 * the cached copy while its saved timestamp is younger than the refresh interval, and fetches
 * again otherwise. Private loaded flags stop repeated loading within a process.
 * NotificationSettings maps importance strings to Android constants, resolves channel names and
 * descriptions by device language, and converts to and from JSON.
 */
package com.zalvovan.pushnotification.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object NotificationCustomSettings {
    private const val TAG : String = "CustomSettings"
    private const val XML_FILE_NAME : String = "custom_notification_settings"

    /**
     * These strings are matched case-insensitively against the importance field.
     * IMPORTANCE_DEFAULT also serves as the map key for the channel name and description that have
     * no language.
     */
    private const val IMPORTANCE_HIGH = "high"
    private const val IMPORTANCE_DEFAULT = "default"
    private const val IMPORTANCE_LOW = "low"
    private const val IMPORTANCE_MIN = "min"

    /**
     * 24 hours, which convertHourToMS turns into 86,400,000 ms when PlatformDetails gives no
     * usable value.
     */
    private const val DEFAULT_REMOTE_CUSTOM_SETTINGS_REFRESH_INTERVAL_HOUR = 24L

    /**
     * getLocalSettings fills the local list and loadRemoteSettings fills the remote one. Both only
     * add entries. Every entry they add has a non-empty channelId.
     */
    internal val localNotificationSettingsList : ArrayList<NotificationSettings> = ArrayList()
    internal val remoteNotificationSettingsList : ArrayList<NotificationSettings> = ArrayList()

    /**
     * Holds IDs that were stored by an earlier run and are missing from the newest ID set. Only
     * checkRemovedChannel adds to it.
     */
    val removedChannelIdList : ArrayList<String> = ArrayList()

    /**
     * Once a flag is set, the shown code never resets it. getLocalSettings leaves its flag false
     * when parsing throws, so a later call parses again.
     */
    private var isLocalSettingsLoaded = false
    private var isRemoteSettingsLoaded = false

    /**
     * Set only from a defaultNotification XML tag. Only its two icon color fields are ever filled
     * from that tag.
     */
    var defaultNotificationSettings : NotificationSettings? = null
        private set

    /**
     * Builds a new list on every read, local entries first and then remote ones. A channelId
     * present in both lists appears twice.
     */
    val allNotificationSettings : ArrayList<NotificationSettings>
        get() {
            val allSettings : ArrayList<NotificationSettings> = ArrayList()
            allSettings.addAll(localNotificationSettingsList)
            allSettings.addAll(remoteNotificationSettingsList)
            return allSettings
        }

    /**
     * Local pushes search the local list. Every other send type searches the remote list. The
     * first entry with an equal channelId wins, and the result is null when nothing matches or the
     * list has not loaded yet.
     */
    fun getNotificationSettingsFromChannelId(
        sendType: PushNotificationPayload.SendType, channelId: String
    ): NotificationSettings? {
        val list: ArrayList<NotificationSettings> = if (sendType == PushNotificationPayload.SendType.TYPE_LOCAL_PUSH) {
            localNotificationSettingsList
        } else {
            remoteNotificationSettingsList
        }
        for (notificationSettings in list) {
            if (notificationSettings.channelId == channelId) {
                return notificationSettings
            }
        }
        return null
    }

    /**
     * Returns true only when both loads have finished, both lists are non-empty and every entry
     * has a channelId. An empty remote list, for example after a failed fetch, makes it false.
     */
    fun useOnlyCustomChannels(): Boolean {
        if (!isRemoteSettingsLoaded || !isLocalSettingsLoaded) {
            return false
        }
        return localNotificationSettingsList.isNotEmpty() && localNotificationSettingsList.all {
            it.channelId.isNotEmpty()
        } && remoteNotificationSettingsList.isNotEmpty() && remoteNotificationSettingsList.all {
            it.channelId.isNotEmpty()
        }
    }

    /**
     * Takes one of three paths. If already loaded, it reports true at once. If the cache is fresh,
     * it reloads the stored JSON. Otherwise it calls the server. For example, with a last update
     * at 1,000,000 ms, a 24h interval and now at 50,000,000 ms, 1,000,000 + 86,400,000 is greater
     * than now, so the cache is used.
     */
    @Synchronized
    private fun getRemoteSettings(context: Context, listener: (Boolean) -> Unit) {
        Log.d(TAG, "getRemoteSettings : $isRemoteSettingsLoaded")
        if (isRemoteSettingsLoaded) {
            listener(true)
        } else {
            val lastUpdateTimeMS = PushNotificationDataManager(context).loadLastRemoteSettingUpdateTime()
            val currentTimeMS = System.currentTimeMillis()
            Log.d(TAG, "lastUpdateTimeMS / currentTimeMS : $lastUpdateTimeMS / $currentTimeMS")
            // A saved time of 0 means no remote settings were ever stored, so this forces a fetch.
            if (lastUpdateTimeMS != 0L && lastUpdateTimeMS + getCustomChannelRefreshIntervalMS() > currentTimeMS) {
                Log.d(TAG, "It is NOT time to remote custom settings update, Load the previous settings.")
                val loaded = loadRemoteSettings(context)
                isRemoteSettingsLoaded = true
                listener(loaded)
            } else {
                Log.d(TAG, "Try to update remote custom Settings.")

                // Uses the session's configured path and falls back to "/push/channels" when that
                // value is empty or null.
                val path = SessionImpl.getInstance().getUrl("pushCustomChannelPath").let {
                    if (TextUtils.isEmpty(it)) {
                        "/push/channels"
                    } else {
                        it
                    }
                }
                val url = NotificationUtils.getGatewayUrlWithPath(path)

                Log.d(TAG, url)
                val networkHelper = NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)

                // The game code is sent as a request parameter. The result and the parsed JSON
                // object arrive in the callback.
                networkHelper.execute(
                    mapOf(
                        "gameCode" to Configuration.getGameCode()
                    )
                ) { result, resultJSONObj ->
                    if (result.isSuccess) {
                        // An "rt" of "0" counts as success. The array is stored first and then
                        // read back through loadRemoteSettings, so the in-memory list is always
                        // built from the stored text.
                        if (resultJSONObj.optString("rt") == "0") {
                            saveRemoteSettings(context, resultJSONObj.getJSONArray("channelCustomSettings"))
                            if (loadRemoteSettings(context)) {
                                isRemoteSettingsLoaded = true
                                listener(true)
                                return@execute
                            }
                        }
                    }
                    // Failed requests and failed parsing still mark remote settings as loaded.
                    // Later calls therefore take the already-loaded branch instead of fetching
                    // again.
                    isRemoteSettingsLoaded = true
                    listener(false)
                }
            }
        }
    }

    /**
     * Local XML is parsed only after the remote step reports back, whatever its result. The
     * caller's listener receives no success flag, so it must check the lists itself.
     */
    fun loadCustomSettings(context: Context, listener: () -> Unit) {
        getRemoteSettings(context) {
            getLocalSettings(context)
            listener()
        }
    }

    /**
     * Compares the stored channel IDs with newIds. For example, stored {a, b} and new {b, c} adds
     * "a" to removedChannelIdList and saves {b, c}. An empty newIds set leaves the stored list
     * unchanged.
     */
    internal fun checkRemovedChannel( context: Context, newIds: HashSet<String> ) {
        val dataManager = PushNotificationDataManager(context)
        val prevChannel = PushNotificationDataManager(context).loadCustomChannelIdList()

        if (prevChannel.isNotEmpty()) {
            for ( id in prevChannel) {
                if (!newIds.contains(id)) {
                    removedChannelIdList.add(id)
                }
            }
        }

        if (newIds.size > 0) {
            dataManager.saveCustomChannelIdList(newIds)
        }
    }

    /**
     * Multiplies by 3,600,000. For example, 6 hours becomes 21,600,000 ms.
     */
    private fun convertHourToMS(hour: Long): Long = hour * 60 * 60 * 1000

    /**
     * Reads "pushChannelRefreshHour" from PlatformDetails. A missing, empty, non-numeric, zero or
     * negative value falls through to the 24-hour default. For example, "12" gives 43,200,000 ms.
     */
    private fun getCustomChannelRefreshIntervalMS(): Long = (PlatformDetails.get("pushChannelRefreshHour")
        ?.takeIf { it.isNotEmpty() }?.let {
            try {
                it.toLong().takeIf { h ->
                    h > 0L
                }?.also { h ->
                    Log.d(TAG, "pushChannelRefreshHour : $h hour")

                }?.let(::convertHourToMS)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } ?: convertHourToMS(DEFAULT_REMOTE_CUSTOM_SETTINGS_REFRESH_INTERVAL_HOUR).also {
            Log.d(TAG, "pushChannelRefreshHour : $DEFAULT_REMOTE_CUSTOM_SETTINGS_REFRESH_INTERVAL_HOUR hour (default)")
        })


    /**
     * Keeps the part before the first underscore and lowercases it, so "ko_KR" gives "ko". An
     * empty input returns "default", the key used for names that have no language.
     */
    internal fun getLanguageFromLocalStr(str: String): String {
        if (str.isNotEmpty()) {
            return str.split("_")[0].lowercase(Locale.getDefault())
        }
        return IMPORTANCE_DEFAULT
    }

    /**
     * Get custom_notification_settings.xml local custom setting
     * [example]
     * "channelId": This is identifier for user's notification group.
     * "channelDescription": "For User notification settings",
     * "channelDescription-ko": "For User notification settings in Korean",
     * "channelName": "User notification settings",
     * "channelName-en": "User notification settings in English",
     * "defaultLanguage": This is default language code.
     * "importance": This is channel importance value.{"min","low","default","high"}
     * "showBadge": This is true or false string value.
     */
    @SuppressLint("DiscouragedApi")
    @Synchronized
    internal fun getLocalSettings(context: Context) {

        Log.d(TAG, "getLocalSettings : $isLocalSettingsLoaded")

        // A missing resource still sets the loaded flag, so the lookup is not repeated. Only a
        // parse that reaches END_DOCUMENT without throwing sets the flag at the end.
        if (!isLocalSettingsLoaded) {
            // getIdentifier returns 0 when no resource has this name, which the check below treats
            // as "no local settings".
            val xmlResourceId = context.resources.getIdentifier(XML_FILE_NAME, "xml", context.packageName)
            if (xmlResourceId <= 0) {
                Log.e(TAG, "res/xml/$XML_FILE_NAME.xml file is not found.")
                isLocalSettingsLoaded = true
                return
            }
            try {
                val parser = context.resources.getXml(xmlResourceId)
                var eventType = parser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        val name: String = parser.name
                        // Each localNotification tag becomes one NotificationSettings. Attribute
                        // names are compared ignoring case.
                        if (name.equals("localNotification", true)) {
                            if (parser.attributeCount > 0) {
                                val notificationSettings = NotificationSettings()
                                for (i in 0 until parser.attributeCount) {
                                    val key = parser.getAttributeName(i)
                                    val value = parser.getAttributeValue(i)
                                    if (key.equals("channelId", true)) {
                                        notificationSettings.channelId = value
                                    } else if (key.equals("channelName", true)) {
                                        // The plain channelName is stored under the "default" key.
                                        // channelNameByDeviceLanguage returns that entry when the
                                        // map is not treated as localized.
                                        notificationSettings.channelNameMap[IMPORTANCE_DEFAULT] = value
                                    } else if (key.equals("channelDescription", true)) {
                                        notificationSettings.channelDescriptionMap[IMPORTANCE_DEFAULT] =
                                            value.lowercase(Locale.getDefault())
                                    } else if (key.startsWith("channelName-", true)) {
                                        // The prefix is stripped to form the language key, so
                                        // "channelName-en" is stored under "en".
                                        notificationSettings.channelNameMap[key.replace("channelName-", "")] =
                                            value.lowercase(Locale.getDefault())
                                    } else if (key.startsWith("channelDescription-", true)) {
                                        notificationSettings.channelDescriptionMap[key.replace("channelDescription-", "")] =
                                            value
                                    } else if (key.equals("defaultLanguage", true)) {
                                        notificationSettings.defaultLanguage = value
                                    } else if (key.equals("showBadge", true)) {
                                        // Only "false", in any case, turns the badge off. Any
                                        // other value keeps the default of true.
                                        if (parser.getAttributeValue(i).equals("false", true)) {
                                            notificationSettings.showBadge = false
                                        }
                                    } else if (key.equals("importance", true)) {
                                        notificationSettings.importance = value
                                    } else if (key.equals("notificationIconColor", true)) {
                                        notificationSettings.notificationIconColor = value
                                    } else if (key.equals("groupNotificationIconColor", true)) {
                                        notificationSettings.groupNotificationIconColor = value
                                    }
                                }

                                // A tag without channelId is parsed but dropped.
                                if (notificationSettings.channelId.isNotEmpty()) {
                                    localNotificationSettingsList.add(notificationSettings)
                                }
                            }
                        } else if (name.equals("defaultNotification", true)) {
                            if (parser.attributeCount > 0) {
                                // A later defaultNotification tag replaces the object built from
                                // an earlier one.
                                defaultNotificationSettings = NotificationSettings()

                                for (i in 0 until parser.attributeCount) {
                                    val key = parser.getAttributeName(i)
                                    val value = parser.getAttributeValue(i)
                                    if (key.equals("notificationIconColor", true)) {
                                        defaultNotificationSettings?.notificationIconColor = value
                                    } else if (key.equals("groupNotificationIconColor", true)) {
                                        defaultNotificationSettings?.groupNotificationIconColor = value
                                    }
                                }
                            }
                        }
                    }
                    // Advances to the next parser event. The loop ends at END_DOCUMENT.
                    eventType = parser.next()
                }

                isLocalSettingsLoaded = true
            } catch (e: Exception) {
                Log.w(TAG, "$XML_FILE_NAME.xml file parsing fail.")
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true when the stored text parses as an array, even one with zero usable entries. It
     * returns false when nothing is stored or parsing throws. Entries added before an exception
     * stay in the list.
     */
    internal fun loadRemoteSettings(context: Context): Boolean {
        var result = false

        val remoteCustomSettings = PushNotificationDataManager(context).loadRemoteCustomSettings()

        if (remoteCustomSettings.isNotEmpty()) {
            try {
                val remoteSettingJsonArray = JSONArray(remoteCustomSettings)
                for (i in 0 until remoteSettingJsonArray.length()) {
                    // Each element is read with getString and parsed again as an object, so an
                    // element may be stored either as JSON text or as a nested object.
                    val notificationSettings = NotificationSettings.getNotificationSettingsFromJsonObject(
                        JSONObject(remoteSettingJsonArray.getString(i))
                    )
                    // Skips elements that failed to convert or have an empty channelId.
                    if (notificationSettings?.channelId?.isNotEmpty() == true) {
                        remoteNotificationSettingsList.add(notificationSettings)
                    }
                }

                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * Stores the array text together with the current time. getRemoteSettings compares that time
     * with the refresh interval to decide whether to fetch again.
     */
    internal fun saveRemoteSettings( context: Context, jsonArray: JSONArray) {
        with(PushNotificationDataManager(context)) {
            saveRemoteCustomSettings(jsonArray.toString())
            saveLastRemoteSettingUpdateTime(System.currentTimeMillis())
        }
    }

    /**
     * Defaults: language "en", badge shown, importance "high", and empty color strings, which
     * convert to null colors.
     */
    data class NotificationSettings(
        var channelId: String = "",
        var channelNameMap: HashMap<String, String> = hashMapOf(),
        var channelDescriptionMap: HashMap<String, String> = hashMapOf(),
        var defaultLanguage: String = "en",
        var showBadge: Boolean = true,
        var importance: String = IMPORTANCE_HIGH,
        var notificationIconColor: String = "",
        var groupNotificationIconColor: String = ""
    ) {

        /**
         * Maps the importance string to a NotificationCompat priority for older notification APIs.
         * An unknown or empty string, such as a missing remote "importance", maps to PRIORITY_MAX.
         */
        val priority : Int
            get() = when {
                //PRIORITY_MAX(2)
                importance.equals(IMPORTANCE_HIGH, true) -> {
                    NotificationCompat.PRIORITY_MAX
                }

                importance.equals(IMPORTANCE_DEFAULT, true) -> {
                    NotificationCompat.PRIORITY_DEFAULT
                }

                importance.equals(IMPORTANCE_LOW, true) -> {
                    NotificationCompat.PRIORITY_LOW
                }

                //PRIORITY_MIN(-2)
                importance.equals(IMPORTANCE_MIN, true) -> {
                    NotificationCompat.PRIORITY_MIN
                }

                //default PRIORITY_MAX(2)
                else -> {
                    NotificationCompat.PRIORITY_MAX
                }
            }

        /**
         * Maps the same string to a NotificationManager channel importance. Unknown or empty
         * values give IMPORTANCE_HIGH, matching the priority fallback above.
         */
        @get:JvmName("getImportance")
        val importanceLevel : Int
            get() = when {
                //IMPORTANCE_HIGH(4)
                importance.equals(IMPORTANCE_HIGH, true) -> {
                    NotificationManager.IMPORTANCE_HIGH
                }

                importance.equals(IMPORTANCE_DEFAULT, true) -> {
                    NotificationManager.IMPORTANCE_DEFAULT
                }

                importance.equals(IMPORTANCE_LOW, true) -> {
                    NotificationManager.IMPORTANCE_LOW
                }

                //IMPORTANCE_MIN(1)
                importance.equals(IMPORTANCE_MIN, true) -> {
                    NotificationManager.IMPORTANCE_MIN
                }

                //default IMPORTANCE_HIGH(4)
                else -> {
                    NotificationManager.IMPORTANCE_HIGH
                }
            }

        /**
         * Gives null for an empty or unparseable string, so callers can skip setting a color.
         */
        @get:JvmName("getNotificationIconColor")
        val notificationIconColorInt: Int? get() = getColorInt(this.notificationIconColor)

        @get:JvmName("getGroupNotificationIconColor")
        val groupNotificationIconColorInt: Int? get() = getColorInt(this.groupNotificationIconColor)

        /**
         * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
         * IllegalArgumentException for anything it cannot read, which is caught here.
         */
        private fun getColorInt(hexColorString: String): Int? {
            if (hexColorString.isNotEmpty()) {
                try {
                    return Color.parseColor(hexColorString)
                } catch (e: IllegalArgumentException) {
                    return null
                }
            }
            return null
        }

        /**
         * For a localized map, the lookup order is device language, defaultLanguage, "en", the
         * first non-"default" entry, and finally "Channel". For example, with {default: "Alerts",
         * en: "Alerts EN", ko: "KoName"} and a device language of "ja", it returns "Alerts EN".
         */
        val channelNameByDeviceLanguage: String
            get() = if (useLocalizationInLocalChannelName) {
                channelNameMap[Locale.getDefault().language]
                    ?: (channelNameMap[defaultLanguage]
                        ?: (channelNameMap["en"] ?: (channelNameMap.entries.firstOrNull {
                            it.key != IMPORTANCE_DEFAULT
                        }?.value ?: "Channel")))
            } else {
                channelNameMap[IMPORTANCE_DEFAULT] ?: "Channel"
            }

        /**
         * The map is treated as localized when it has more than two entries, or any entries
         * without a "default" key. {default, ko} has only two entries and includes "default", so
         * it is not localized and the "ko" name is never used.
         */
        private val useLocalizationInLocalChannelName: Boolean
            get() = channelNameMap.size > 2 || (channelNameMap.isNotEmpty() && !channelNameMap.containsKey(
                IMPORTANCE_DEFAULT
            ))

        /**
         * Uses the same lookup order as channelNameByDeviceLanguage, but ends with an empty string
         * instead of "Channel".
         */
        val channelDescriptionByDeviceLanguage: String
            get() = if (useLocalizationInLocalChannelDescription) {
                channelDescriptionMap[Locale.getDefault().language]
                    ?: (channelDescriptionMap[defaultLanguage]
                        ?: (channelDescriptionMap["en"] ?: (channelDescriptionMap.entries.firstOrNull {
                            it.key != IMPORTANCE_DEFAULT
                        }?.value ?: "")))
            } else {
                channelDescriptionMap[IMPORTANCE_DEFAULT] ?: ""
            }

        private val useLocalizationInLocalChannelDescription : Boolean
            get() = channelDescriptionMap.size > 2 || (channelDescriptionMap.isNotEmpty() && !channelDescriptionMap.containsKey(
                IMPORTANCE_DEFAULT))
        companion object {
            // The two maps are read as nested JSON through optString and parsed again. A missing
            // map gives an empty string, whose parsing throws, so the whole result is null.
            // Missing scalar fields become "" or false, so showBadge defaults to false here,
            // unlike the class default of true.
            fun getNotificationSettingsFromJsonObject(jsonObj: JSONObject) : NotificationSettings? {
                return try {
                    NotificationSettings().apply {
                        channelId = jsonObj.optString(
                            "channelId"
                        )
                        channelNameMap.apply {
                            clear()
                            JSONObject(
                                jsonObj.optString(
                                    "channelNameMap"
                                )
                            ).also {
                                it.keys().forEach { language ->
                                    channelNameMap[language] = it.getString(
                                        language
                                    )
                                }
                            }
                        }
                        channelDescriptionMap.apply {
                            clear()
                            JSONObject(
                                jsonObj.optString(
                                    "channelDescriptionMap"
                                )
                            ).also {
                                it.keys().forEach { language ->
                                    channelDescriptionMap[language] = it.getString(
                                        language
                                    )
                                }
                            }
                        }
                        defaultLanguage =
                            jsonObj.optString(
                                "defaultLanguage"
                            )
                        showBadge = jsonObj.optBoolean(
                            "showBadge"
                        )
                        importance = jsonObj.optString(
                            "importance"
                        )
                        notificationIconColor =
                            jsonObj.optString(
                                "notificationIconColor"
                            )
                        groupNotificationIconColor =
                            jsonObj.optString("groupNotificationIconColor")

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

        /**
         * Writes the same keys that getNotificationSettingsFromJsonObject reads, with both maps as
         * nested objects, so each field survives a save and reload through loadRemoteSettings.
         */
        fun toJsonObject() : String {
            return JSONObject().apply {
                put("channelId", channelId)
                put("channelNameMap", JSONObject().apply {
                    channelNameMap.entries.forEach {
                        put(it.key, it.value)

                    }
                })
                put("channelDescriptionMap", JSONObject().apply {
                    channelDescriptionMap.entries.forEach {
                        put(it.key, it.value)

                    }
                })
                put("defaultLanguage", defaultLanguage)
                put("showBadge", showBadge)
                put("importance", importance)
                put("notificationIconColor", notificationIconColor)
                put("groupNotificationIconColor", groupNotificationIconColor)
            }.toString()
        }
    }
}
