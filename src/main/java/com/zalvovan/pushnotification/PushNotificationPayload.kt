/*
 * Holds the content of one push notification and builds it from a JSON object. Constructor fields
 * carry the text, type and URLs, while the body properties have internal setters, so bitmaps, IDs,
 * grouping, per-character text, channel and send type are filled in after construction within the
 * module. fromJSONObject reads capitalized keys such as "Title", not the lowercase KEY_ constants
 * declared in the companion.
 */
package com.zalvovan.pushnotification

import android.graphics.Bitmap
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * Every parameter has a default, so PushNotificationPayload() gives an empty payload that
 * fromJSONObject then fills field by field.
 */
data class PushNotificationPayload(var message: String = "",
                                   var title: String = "",
                                   var type: Int = 0,
                                   var executeUrl: String = "",
                                   var fileUrl: String = "",
                                   var largeIconUrl: String = "",
                                   var bigTitle: String = "",
                                   var bigMessage: String = "",
                                   var extras: Map<String, Any>? = null) {

    var imageBitmap: Bitmap? = null
        internal set

    var largeIconBitmap: Bitmap? = null
        internal set

    var notificationID: Int = 0
        internal set

    /**
     * Starts in the default group; the companion also defines LOCAL_GROUP_ID and LOCAL_GROUP_KEY
     * as a separate group pair.
     */
    var groupID: Int = DEFAULT_GROUP_ID
        internal set

    var groupKey: String = DEFAULT_GROUP_KEY
        internal set

    var characterTitle: String = ""
        internal set

    var characterMessage: String = ""
        internal set

    var characterBigTitle: String = ""
        internal set

    var characterBigMessage: String = ""
        internal set

    var customChannelID: String = ""
        internal set

    /**
     * A payload counts as a remote push until module code sets it otherwise.
     */
    var pushSendType: SendType = SendType.TYPE_REMOTE_PUSH
        internal set

    /**
     * Public route to the channel ID, since the property's own setter is internal.
     */
    fun setCustomChannelId(channelId: String) {
        this.customChannelID = channelId
    }

    enum class SendType {
        TYPE_LOCAL_PUSH, TYPE_REMOTE_PUSH
    }

    companion object {
        const val DEFAULT_GROUP_ID = 200000000
        const val DEFAULT_GROUP_KEY = "Default"
        const val LOCAL_GROUP_ID = 300000000
        const val LOCAL_GROUP_KEY = "Local"

        const val TYPE_DEFAULT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_ANIMATION = 2
        const val TYPE_MOVIE = 3
        const val TYPE_EXPANDED = 10

        const val KEY_TYPE = "type"
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "alert"
        const val KEY_BIG_TITLE = "big-title"
        const val KEY_BIG_MESSAGE = "big-alert"
        const val KEY_EXECUTE_DATA_URL = "url"
        const val KEY_CONTENT_DATA_URL = "url"
        const val KEY_FILE_URL = "fileUrl"
        const val KEY_LARGE_ICON_URL = "large-icon"
        const val KEY_EXTRAS_KEYS = "extraKeys"
        const val KEY_EXTRAS_PREFIX = "extras_"
        const val KEY_GROUP_ID = "groupID"
        const val KEY_GROUP_KEY = "groupKey"
        const val KEY_NOTIFICATION_ID = "notificationID"
        const val KEY_CHARACTER_TITLE = "characterTitle"
        const val KEY_CHARACTER_MSG = "characterMSG"
        const val KEY_CHARACTER_BIG_TITLE = "characterBigTitle"
        const val KEY_CHARACTER_BIG_MSG = "characterBigMSG"
        const val KEY_CUSTOM_CHANNEL_ID = "channelId"

        /**
         * Uses only opt* lookups, so missing keys fall back to defaults instead of failing.
         */
        @Throws(JSONException::class)
        fun fromJSONObject(jsonObject: JSONObject): PushNotificationPayload {
            return PushNotificationPayload().also {
                // optString yields "" for an absent key, matching the constructor defaults.
                it.title = jsonObject.optString("Title")
                it.message = jsonObject.optString("Message")
                // optInt returns 0 when "Type" is absent or not numeric, which equals
                // TYPE_DEFAULT.
                it.type = jsonObject.optInt("Type", 0)
                it.executeUrl = jsonObject.optString("ExecuteUrl")
                it.fileUrl = jsonObject.optString("FileUrl")
                it.largeIconUrl = jsonObject.optString("LargeIconUrl")
                it.bigTitle = jsonObject.optString("BigTitle")
                // The big message comes from "BigContent", not a "BigMessage" key.
                it.bigMessage = jsonObject.optString("BigContent")
                // Assigned directly because the companion is inside the class and can use the
                // internal setter.
                it.customChannelID = jsonObject.optString("CustomChannelID")

                // Extras stay null when "Extras" is missing or not an object.
                jsonObject.optJSONObject("Extras")?.let { extrasObj ->
                    it.extras = Utils.toMap(extrasObj)
                }
            }
        }
    }
}
