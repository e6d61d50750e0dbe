/*
 * Concrete FCM listener that shows in-game pushes as ordinary system notifications.
 */
package com.zalvovan.pushnotification.remote

import com.google.firebase.messaging.RemoteMessage

open class NMFcmListenerService : AbstractFcmListenerService() {
    override fun inGameNotification(message: RemoteMessage) {
        message.data.also {
            showNotification(applicationContext, it)
        }
    }
}
