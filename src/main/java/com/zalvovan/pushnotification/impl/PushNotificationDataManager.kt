/*
 * Persists push notification settings and state in three private SharedPreferences files. The main
 * file holds the registration id, enable flags, push info, allow flag, remote settings and channel
 * ids; the second holds a version string and the third a notification id counter. Every setter
 * writes with apply(), which updates the in-memory value at once and writes to disk later. Getters
 * supply a default when a key is absent.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.content.SharedPreferences

class PushNotificationDataManager constructor(context: Context) {
    private val preference: SharedPreferences =
        context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
    private val versionPreference: SharedPreferences =
        context.getSharedPreferences("ZalvovanS.PN", Context.MODE_PRIVATE)
    private val notificationPreference =
        context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE)

    /**
     * Passing null removes the key, so loadRegistrationId then returns null again.
     */
    fun saveRegistrationId(registrationId: String?) {
        preference.edit().putString("gcmRegistrationId", registrationId).apply()
    }

    fun loadRegistrationId(): String? = preference.getString("gcmRegistrationId", null)

    fun setAutoEnabled(enable: Boolean) {
        preference.edit().putBoolean("autoEnabled", enable).apply()
    }

    /**
     * Defaults to true when never set, unlike callRegister and the foreground flags, which default
     * to false.
     */
    fun autoEnabled(): Boolean {
        return preference.getBoolean("autoEnabled", true)
    }

    fun setCallRegister(enable: Boolean) {
        preference.edit().putBoolean("callRegister", enable).apply()
    }

    fun callRegister(): Boolean {
        return preference.getBoolean("callRegister", false)
    }

    fun setEnabledForegroundNoticeNotification(isForegroundNoticeNotification: Boolean) {
        preference.edit()
            .putBoolean("enabledForegroundNoticeNotification", isForegroundNoticeNotification).apply()
    }

    fun enabledForegroundNoticeNotification(): Boolean {
        return preference.getBoolean("enabledForegroundNoticeNotification", false)
    }

    fun setEnabledForegroundLocalNotification(isForegroundLocalNotification: Boolean) {
        preference.edit()
            .putBoolean("enabledForegroundLocalNotification", isForegroundLocalNotification)
            .apply()
    }

    fun enabledForegroundLocalNotification(): Boolean {
        return preference.getBoolean("enabledForegroundLocalNotification", false)
    }

    fun setEnabledForegroundGameNotification(isForegroundGameNotification: Boolean) {
        preference.edit()
            .putBoolean("enabledForegroundGameNotification", isForegroundGameNotification)
            .apply()
    }

    fun enabledForegroundGameNotification(): Boolean {
        return preference.getBoolean("enabledForegroundGameNotification", false)
    }

    fun savePushInfo(pushInfo: String) {
        preference.edit().putString("pushInfo", pushInfo).apply()
    }

    fun loadPushInfo(): String? = preference.getString("pushInfo", null)

    fun savePushCharacterName(pushCharacterName: String) {
        preference.edit().putString("pushCharacterName", pushCharacterName).apply()
    }

    /**
     * The elvis fallback keeps the result non-null, so a missing key yields an empty string.
     */
    fun loadPushCharacterName(): String = preference.getString("pushCharacterName", "") ?: ""

    /**
     * Returns 0 until setNextNotificationID has stored a value.
     */
    fun getNotificationID(): Int {
        return notificationPreference.getInt("notificationId", 0)
    }

    fun setNextNotificationID(id: Int) {
        notificationPreference.edit().putInt("notificationId", id).apply()
    }

    /**
     * Falls back to "1.0.0.4000" when no version has been stored.
     */
    fun getVersion(): String {
        return versionPreference.getString("ZalvovanS.PNVersion", "1.0.0.4000") ?: "1.0.0.4000"
    }

    fun setVersion(version: String?) {
        versionPreference.edit().putString("ZalvovanS.PNVersion", version).apply()
    }

    fun savePushAllowFlag(flag: Int) {
        preference.edit().putInt("pushAllowFlag", flag).apply()
    }

    /**
     * Resolves the app-wide allow flag and migrates a legacy per-player value once. Example: with
     * no "pushAllowFlag" key and "pushAllowFlag_p1" = 3, loadPushAllowFlag("p1", 0) returns 3 and
     * saves 3 as the common flag. With neither key present it returns 0 and saves nothing. Because
     * -1 marks "not found", a stored flag of -1 counts as absent.
     */
    fun loadPushAllowFlag(playerID: String, defaultFlag: Int): Int {
        // 이전에 게임별로 불러오던 방식을 앱 공통의 flag 값으로 사용함
        var pushAllowFlag = preference.getInt("pushAllowFlag", -1)

        if (pushAllowFlag == -1) {
            // 이전 방식으로 pushAllowFlag를 사용하고 있는 경우
            // playerID를 통해 기존 값을 불러와서, 공통 변수에 할당함
            val playerPushAllowFlag =
                preference.getInt("pushAllowFlag_" + playerID, -1)
            if (playerPushAllowFlag != -1) {
                // 마이그레이션 완료
                pushAllowFlag = playerPushAllowFlag
                savePushAllowFlag(playerPushAllowFlag)
            } else {
                pushAllowFlag = defaultFlag
            }
        }

        return pushAllowFlag
    }

    fun loadRemoteCustomSettings(): String {
        return preference.getString("remoteCustomSettings", "") ?: ""
    }

    /**
     * Stores the string as given; no JSON validation happens here.
     */
    fun saveRemoteCustomSettings(customSettingSJsonArrayStr: String) {
        preference.edit().putString("remoteCustomSettings", customSettingSJsonArrayStr).apply()
    }

    /**
     * Returns 0 when no update time has been recorded.
     */
    fun loadLastRemoteSettingUpdateTime(): Long {
        return preference.getLong("lastRemoteSettingUpdateTime", 0)
    }

    fun saveLastRemoteSettingUpdateTime(time: Long) {
        preference.edit().putLong("lastRemoteSettingUpdateTime", time).apply()
    }

    /**
     * Returns an empty set when nothing is saved. Callers must not modify the returned set,
     * because SharedPreferences may hand back its own instance.
     */
    fun loadCustomChannelIdList(): Set<String> {
        return preference.getStringSet("customChannelIdList", setOf<String>())!!
    }

    fun saveCustomChannelIdList(set: Set<String>) {
        preference.edit().putStringSet("customChannelIdList", set).apply()
    }
}
