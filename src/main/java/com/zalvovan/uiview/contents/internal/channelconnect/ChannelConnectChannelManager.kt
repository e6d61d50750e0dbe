/*
 * Tracks which login channels a player has connected. It merges a list filled during channel
 * connect with the channel keys the auth server reports in the session as a JSON object. Each
 * query re-reads and re-parses the session JSON, and the merged list keeps duplicates.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Log
import com.zalvovan.core.SessionImpl

import org.json.JSONException
import org.json.JSONObject

internal object ChannelConnectChannelManager {
    private val TAG = this::class.java.name

    /**
     * The list is public and mutable, and nothing in this object clears it.
     */
    val connectedChannelsByChannelConnect = ArrayList<String>()

    fun isConnectedAnyChannel(): Boolean {
        return connectedChannelsByChannelConnect.isNotEmpty() ||
                getConnectedChannelsByServer().isNotEmpty()
    }

    fun getConnectedChannels(): String {
        val connectedChannels = ArrayList<String>().apply {
            addAll(connectedChannelsByChannelConnect)
            addAll(getConnectedChannelsByServer())
        }
        // Duplicates are kept. A local list of x plus server keys x and y gives a string with x
        // twice and y once.
        return connectedChannels.joinToString(",")
    }

    private fun getConnectedChannelsByServer(): java.util.ArrayList<String> {
        val resultList = ArrayList<String>()
        // A null session or missing value is treated as an empty object. JSON that fails to parse
        // logs a warning and leaves the list empty.
        val json = SessionImpl.getInstance()?.connectedChannelsByAuthServer ?: "{}"
        val jsonObj = try {
            JSONObject(json)
        } catch (e: JSONException) {
            Log.w(TAG, "connectedChannelsByServer : Failed json parsing")

            null
        }

        jsonObj?.run {
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Empty keys are skipped, so they never add a blank entry to the joined string.
                if (!key.isNullOrEmpty()) {
                    resultList.add(key)
                }
            }
        }

        return resultList
    }
}
