package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CountDownLatch

internal object WebViewUtil {

    /** A context whose resources follow the SDK language (Locale.getDefault()). */
    fun getLocaleContext(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.getDefault())
        return context.createConfigurationContext(config)
    }

    fun getDimensionPx(context: Context, dimenResId: Int): Int {
        return context.resources.getDimensionPixelSize(dimenResId)
    }

    fun share(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_TEXT, url)
                type = "text/plain"
            })
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /** Runs an asynchronous request and waits on this (worker) thread for the value it submits. */
    fun <T> toSync(request: (Continuation<T>) -> Unit): T? {
        val queue = ArrayDeque<T>()
        val countDown = CountDownLatch(1)
        request(Continuation(queue, countDown))
        try {
            countDown.await()
        } catch (e: InterruptedException) {
            return null
        }
        return queue.poll()
    }
}
