/*
 * Stores key-value data in one SharedPreferences file per config, plus a companion ".NotShowToday"
 * file that holds the yyyyMMdd date on which a key was dismissed. Instances are cached by file
 * name, so callers passing the same fileName share one object. Getters convert stored values
 * through strings and fall back to the default when a value is absent or unparsable. Dismissals
 * dated before today are pruned each time a new one is saved.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.SharedPreferences

import com.zalvovan.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebViewPreference private constructor(
  context: Context,
  private val config: Config
) {
  companion object {
    private const val FILE_NAME = "ZalvovanS.WebView"
    private const val KEY_VERSION = "${FILE_NAME}Version"

    private val TAG = WebViewPreference::class.java.name
    private val instanceMap: HashMap<String, WebViewPreference> = HashMap()

    fun getKitVersion(context: Context): String {
      return with(context, Config(FILE_NAME)).get(KEY_VERSION, "1.0.0")
    }

    fun saveKitVersion(context: Context, version: String) {
      with(context, Config(FILE_NAME)).apply {
        if (version.isEmpty()) remove(KEY_VERSION) else put(KEY_VERSION, version)
      }
    }

    /**
     * Only the context from the first call for a file name builds the instance; later calls return
     * the cached one and ignore their context.
     */
    fun with(context: Context, preferenceConfig: Config): WebViewPreference {
      if (instanceMap[preferenceConfig.fileName] == null) {
        instanceMap[preferenceConfig.fileName] = WebViewPreference(context, preferenceConfig)
      }
      return instanceMap[preferenceConfig.fileName]!!
    }

    private val today: String
      get() = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
  }

  private val pref: SharedPreferences =
    context.applicationContext.getSharedPreferences(config.fileName, Context.MODE_PRIVATE)
  private val notShowTodayPref: SharedPreferences =
    context.applicationContext.getSharedPreferences(config.fileName + ".NotShowToday", Context.MODE_PRIVATE)

  operator fun get(key: String, defValue: String): String {
    // Reads through pref.all, so a value stored as Int or Long is still returned as a string; for
    // example, putInt 5 reads back as "5".
    return (pref.all[key] ?: return defValue).toString()
  }

  fun put(key: String, value: String) {
    pref.edit().putString(key, value).apply()
  }

  /**
   * Goes through the string getter, so a stored "abc" yields defValue rather than throwing.
   */
  operator fun get(key: String, defValue: Int) = try
  {
    get(key, defValue.toString()).toInt()
  }
  catch (e: NumberFormatException)
  {
    defValue
  }

  fun put(key: String, value: Int) = pref.edit().putInt(key, value).apply()

  fun getLong(key: String, defValue: Long) = try
  {
    get(key, defValue.toString()).toLong()
  }
  catch (e: NumberFormatException)
  {
    defValue
  }

  fun putLong(key: String, value: Long) = pref.edit().putLong(key, value).apply()

  fun getSkipCount(playerId: String?): Long {
    if (config.skipCountKey.isNullOrEmpty()) {
      Log.w(TAG, "skipCountKey is empty")
      return 0
    }

    if (playerId.isNullOrEmpty()) {
      Log.w(TAG, "playerId is empty")
      return 0
    }

    // Counts are kept per player; for example, skipCountKey "skip" and player "p1" use the key
    // "skip_p1".
    return pref.getLong("${config.skipCountKey}_${playerId}", 0)
  }

  fun setSkipCount(playerId: String?, value: Long) {
    if (config.skipCountKey.isNullOrEmpty()) {
      Log.w(TAG, "skipCountKey is empty")
      return
    }

    if (playerId.isNullOrEmpty()) {
      Log.w(TAG, "playerId is empty")
      return
    }

    pref.edit().apply {
      if (playerId.isEmpty()) remove("${config.skipCountKey}_${playerId}")
      else putLong("${config.skipCountKey}_${playerId}", value)
    }.apply()
  }

  fun remove(key: String) {
    pref.edit().remove(key).apply()
  }

  private fun removeNotUse() {
    // Drops each String entry whose saved date differs from today, so the store keeps only the
    // current day's dismissals.
    notShowTodayPref.all.forEach { entry ->
      val key = entry.key
      val value = entry.value
      if (value is String && value != today) {
        println("Delete not use data")
        notShowTodayPref.edit().remove(key).apply()
      }
    }
  }

  fun saveNotShowToday(key: String?) {
    removeNotUse()
    key?.let {
      notShowTodayPref.edit().putString(it, today).apply()
    }
  }

  fun isNotShowToday(key: String): Boolean {
    // A missing key reads as an empty string, which never matches today's date.
    val saved: String? = notShowTodayPref.getString(key, "")
    return today == saved
  }

  data class Config(val fileName: String, val skipCountKey: String? = null)
}
