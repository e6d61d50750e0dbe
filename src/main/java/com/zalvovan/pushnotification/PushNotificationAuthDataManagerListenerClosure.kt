/*
 * Reacts to changes in the auth data: called with the set of changed keys plus the new and
 * previous value maps, it re-registers for remote push when the game token or world changes, and
 * clears the saved push character name when the player id changes. All of this work needs the
 * application context from ActivityManager, and when that context is null only the log lines run.
 * Registration always passes through PushNotification.checkRegisterPush first, so a change that
 * arrives while registration is not wanted sends nothing.
 */
package com.zalvovan.pushnotification

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.pushnotification.notification.NotificationChannelManager

internal object PushNotificationAuthDataManagerListenerClosure : (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit {
    override fun invoke(keys: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) {
        val context = ActivityManager.getInstance().applicationContext

        // A gameToken change wins over a worldID change in the same call, because the world branch
        // is an else-if; playerID is checked on its own afterwards.
        if (keys.contains("gameToken")) {
            PushNotificationLogger.d("GAME_TOKEN Changed")
            if (context != null)  {
                if (PushNotification.isNewVersion(context)) {
                    ConfigurationImpl.getInstance().gameCode?.let {
                        PushNotificationLog.sendNewVersion("PushNotification", "4.9.0.3.1", it)
                    }
                }
                if (PushNotification.checkRegisterPush(context)) {
                    PushNotification.registerForRemoteNotificationInternal(context)
                }
                // This flag lives on PushNotification, so the custom channels are rebuilt only on
                // the first game token change that finds it false.
                if (!PushNotification.isUpdateCustomChannels) {
                    NotificationChannelManager.updateCustomChannels(context)
                    PushNotification.isUpdateCustomChannels = true
                }
            }
        } else if (keys.contains("worldID")) {
            PushNotificationLogger.d("WORLD_ID Changed")
            context?.let {
                if (PushNotification.checkRegisterPush(it)) {
                    // A missing, null or non-String new world counts as a removal; for example,
                    // previous "w1" and new null re-registers with type "D" and "w1". If the
                    // previous world is not a String, nothing is sent.
                    if (changedMap["worldID"] !is String) {
                        PushNotificationLogger.d("WORLD REMOVED")
                        // the removed world is sent with update type "D"
                        (previousMap["worldID"] as? String)?.let {  worldIdStr ->
                            PushNotification.registerForRemoteNotificationInternal(it, "D", worldIdStr)
                        }
                    } else {
                        PushNotificationLogger.d("WORLD CHANGED")
                        PushNotification.registerForRemoteNotificationInternal(it)
                    }
                }
            }
        }
        if (keys.contains("playerID")) {
            PushNotificationLogger.d("PLAYER_ID Changed")
            context?.let {
                // Missing values default to "", so absent on both sides counts as no change, while
                // "p1" changing to absent clears the name.
                val removedId = previousMap["playerID"] ?: ""
                val changedId = changedMap["playerID"] ?: ""
                if (removedId != changedId) {
                    PushNotification.getPushDM(it).savePushCharacterName("")
                }
            }
        }
    }
}
