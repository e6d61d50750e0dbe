package com.zalvovan.util

import android.content.Context
import com.google.android.gms.appset.AppSet

/**
 * Asks Google Play services for the app set ID.
 */
object AppSetIdHelper {
    interface Callback {
        fun onReceived(uuid: String)
    }

    fun getId(context: Context, callback: Callback) {
        AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { callback.onReceived(it.id) }
    }
}
