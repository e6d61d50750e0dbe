/*
 * Creates a new Handler bound to the main looper on each call.
 */
package com.zalvovan.pushnotification

import android.os.Handler
import android.os.Looper

internal object PushNotificationHandlerClosure2 : () -> Handler {
    override operator fun invoke(): Handler { return Handler(Looper.getMainLooper()) }
}
