package com.zalvovan.uiview.tos.toast

import android.app.Activity
import android.widget.Toast

/**
 * Toast of the terms of service messages (agreed / disagreed notices).
 */
internal object NMToast {
    fun makeText(activity: Activity, text: CharSequence, duration: Int): Toast = Toast.makeText(activity, text, duration)
}
