/*
 * Receives the outcome of a registration-id request as a pair of error value and id. Without an
 * id, it posts a failure carrying the error value to the optional listener through
 * PushNotification.handler. Otherwise it saves the id and passes it, along with the update type
 * and saved world, to the server update.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result

@Suppress("SameParameterValue", "ClassName")
internal class PushNotificationRegisterForRemoteNotificationInternalClosure(private val context: Context,
    private val updateType: String, private val savedWorld: String?,
    private val listener: ((Result) -> Unit)?) : (Pair<Any?, String?>) -> Unit {

    override fun invoke(it: Pair<Any?, String?>) {
        val registrationID = it.second
        if (registrationID == null) {
            PushNotification.handler.post { listener?.let { lis -> lis(Result("GOOGLE_DOMAIN",
                1048578, -1, it.first as String?)) } }
            return
        }

        PushNotification.getPushDM(context).saveRegistrationId(registrationID)
        // without a caller listener the server update reports to a no-op callback
        PushNotification.updatePushToServer(context, registrationID, updateType, savedWorld,
                listener ?: {})
    }
}
