/*
 * Stores, per player, how many times the channel-connect view has been shown and the date it was
 * last shown. Both values live in the "ZalvovanS.ChannelConnect" preference store. Each key
 * appends the player ID to a fixed prefix, so every player keeps separate values.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import android.content.Context

import com.zalvovan.uiview.internal.util.WebViewPreference

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object ChannelConnectPreference {
    internal val CONFIG = WebViewPreference.Config("ZalvovanS.ChannelConnect")

    private const val KEY_EXPOSED_DATE = "ZalvovanS.ChannelConnect.ExposedDate"
    private const val KEY_EXPOSED_COUNT = "ZalvovanS.ChannelConnect.ExposedCount"

    fun getExposedCount(context: Context, playerID: String): Int {
        return get(context).get("$KEY_EXPOSED_COUNT.$playerID", 0)
    }

    fun addExposedCount(context: Context, playerID: String) {
        // The count starts at 0 when nothing is stored, so the first call saves 1.
        saveExposedCount(context, playerID, (getExposedCount(context, playerID) + 1))
    }

    fun saveExposedCount(context: Context, playerID: String, count: Int) {
        get(context).put("$KEY_EXPOSED_COUNT.$playerID", count)
    }

    fun getExposedDate(context: Context, playerID: String): String {
        // An empty string means no exposure date has been saved for this player.
        return get(context).get("$KEY_EXPOSED_DATE.$playerID", "")
    }

    fun saveExposeDate(context: Context, playerID: String) {
        // The date is eight digits in year, month, day order, in the device's default time zone.
        // Locale.US keeps the digits ASCII so the stored strings compare consistently.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        get(context).put("$KEY_EXPOSED_DATE.$playerID", today)
    }

    fun get(context: Context): WebViewPreference {
        return WebViewPreference.with(context, CONFIG)
    }
}
