/*
 * Implements an in-process broadcast hub for web view events. Callers build a Bundle tagged with
 * an action string under EXTRA_ACTION, and each registered WebViewBroadcastReceiver gets its own
 * Intent carrying those extras. Every send overload ends in send(context, extras), which delivers
 * to a snapshot of the listener list while holding that list's lock. requestClose packs a
 * WebViewResult and an optional close id into an ACTION_CLOSE broadcast. Receivers join and leave
 * through registerReceiver and unregisterReceiver, which use the same lock.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.WebViewResult

object WebViewBroadcast {
    private val TAG = WebViewBroadcast::class.java.name

    @JvmStatic val EXTRA_ACTION = "action"
    @JvmStatic val EXTRA_CLOSE_ID = "closeId"
    @JvmStatic val EXTRA_ACTION_CODE = "actionCode"
    @JvmStatic val EXTRA_REQUEST_CODE = "requestCode"
    @JvmStatic val EXTRA_PERMISSIONS = "permissions"
    @JvmStatic val EXTRA_GRANT_RESULTS = "grantResults"
    @JvmStatic val EXTRA_RESULT_CODE = "resultCode"
    @JvmStatic val EXTRA_DATA = "data"
    @JvmStatic val EXTRA_EXTRAS = "extras"
    @JvmStatic val EXTRA_ORIENTATION = "orientation"
    @JvmStatic val EXTRA_MESSAGE = "message"

    @JvmStatic val ACTION_CALL_ON_CLOSED = "callOnClosed"
    @JvmStatic val ACTION_CALL_ON_REWARDED = "callOnRewarded"
    @JvmStatic val ACTION_CLOSE = "close"
    @JvmStatic val ACTION_ON_RESUME = "onResume"
    @JvmStatic val ACTION_ON_PAUSE = "onPause"
    @JvmStatic val ACTION_ON_STOP = "onStop"
    @JvmStatic val ACTION_ON_DESTROY = "onDestroy"
    @JvmStatic val ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChanged"
    @JvmStatic val ACTION_ON_ACTIVITY_RESULT = "onActivityResult"
    @JvmStatic val ACTION_ON_REQUEST_PERMISSIONS_RESULT = "onRequestPermissionsResult"
    @JvmStatic val ACTION_ON_INITIALIZED_SESSION = "onInitializedSession"
    @JvmStatic val ACTION_ON_SIGNED_SESSION = "onSignedSession"
    @JvmStatic val ACTION_ON_UPDATED_SESSION = "onUpdatedSession"

    /**
     * Receivers in registration order, without duplicates. Every access synchronizes on this list
     * itself.
     */
    private val mListeners = ArrayList<WebViewBroadcastReceiver>()

    @JvmStatic
    fun requestClose() {
        // With no arguments, the close request reports RESULT_OK.
        requestClose(WebViewResult.RESULT_OK)
    }

    @JvmStatic
    fun send(context: Context?, extras: Bundle) {
        // Delivery happens inside the lock. A receiver that unregisters on the same thread
        // re-enters the monitor, since JVM monitors are reentrant. A registration from another
        // thread waits until delivery ends.
        synchronized(mListeners) {
            if (mListeners.size > 0) {
                for (listener in ArrayList(mListeners)) { // a receiver may unregister itself
                    // Each listener gets a new Intent, so extras that one receiver changes are not
                    // seen by the next.
                    val intent = Intent().apply {
                        putExtras(extras)
                    }
                    listener.onReceive(context, intent)
                }
            }
        }
    }

    @JvmStatic
    fun sendWithMethodName(context: Context?) {
        // Depth 1 reads stack index 2, which skips getMethodName and sendWithMethodName. The
        // caller's method name, such as onResume, becomes the action.
        send(context, getMethodName(1), null)
    }

    @JvmStatic
    fun requestClose(result: WebViewResult?) {
        requestClose(result, null)
    }

    @JvmStatic
    fun send(context: Context?, action: String) {
        send(context, action, null)
    }

    @JvmStatic
    fun sendWithMethodName(context: Context?, bundle: Bundle?) {
        send(context, getMethodName(1), bundle)
    }

    @JvmStatic
    fun requestClose(result: WebViewResult?, id: String?) {
        val extras = Bundle()
        // The close id key is left out entirely when id is null.
        id?.let {
            extras.putString(EXTRA_CLOSE_ID, it)
        }

        result?.let {
            extras.apply {
                putInt(EXTRA_RESULT_CODE, it.resultCode)
                putString(EXTRA_MESSAGE, it.message)
                // Result data is stored as its toString() text, and only when it is non-null.
                it.data?.let {
                    putString(EXTRA_DATA, it.toString())
                }
            }
        }

        // The application context from ActivityManager is always used, because no caller context
        // is passed in.
        ActivityManager.getInstance().applicationContext.let {
            send(it, ACTION_CLOSE, extras)
        }
    }

    @JvmStatic
    fun send(context: Context?, action: String, bundle: Bundle?) {
        // The action is written before putAll, so a bundle carrying its own "action" key overrides
        // the given action.
        val extras = Bundle().apply {
            putString(EXTRA_ACTION, action)
            bundle?.let {
                putAll(it)
            }
        }
        send(context, extras)
    }

    // Name of the method methodDepth frames above the caller, or "unknown" if the stack is too shallow.
    private fun getMethodName(methodDepth: Int): String {
        val ste = Throwable().fillInStackTrace().stackTrace
        // Example: with depth 1, index 2 is needed. A stack of size 2 gives 2 <= 2, so the result
        // is "unknown".
        return if (ste.size <= methodDepth + 1) "unknown" else ste[methodDepth + 1].methodName
    }

    @JvmStatic
    fun registerReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(mListeners) {
            // Registering the same receiver twice is ignored.
            if (!mListeners.contains(receiver)) {
                mListeners.add(receiver)
            }
        }
    }

    @JvmStatic
    fun unregisterReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(mListeners) {
            // Unregistering a receiver that is not registered does nothing.
            if (mListeners.contains(receiver)) {
                mListeners.remove(receiver)
            }
        }
    }

    /**
     * Called synchronously on the sending thread, while the listener lock is held.
     */
    interface WebViewBroadcastReceiver {
        fun onReceive(context: Context?, intent: Intent)
    }
}
