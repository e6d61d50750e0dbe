/*
 * Connects the host SDK's session, lifecycle and deep-link callbacks to the web view contents.
 * Session callbacks hand the event to Contents and then, except on creation, post a broadcast
 * through WebViewBroadcast. Activity lifecycle, configuration, permission and activity-result
 * callbacks only broadcast, packing their arguments into a Bundle. Every path takes its context
 * from the activity currently held by ActivityManager, so with no activity the helpers receive
 * null. Deep links go to Contents together with that activity.
 */
package com.zalvovan.uiview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.zalvovan.UIView
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewLog
import com.zalvovan.uiview.internal.util.WebViewPreference

class WebViewPlugin : IUIView, IDeepLink {

    init {
        Log.i(TAG, "[Plug-in Version] WebView : 4.7.1.2.1")
    }

    companion object {
        private val TAG = WebViewPlugin::class.java.name

        var onDeepLinkListener: OnWebViewEventListener? = null

        @JvmStatic
        val instance: WebViewPlugin by lazy { WebViewPlugin() }
    }

    override fun onCreatedSession() {
        com.zalvovan.Log.d(TAG, "onCreatedSession")
        // isNewVersion also stores the new version, so the report goes out only on the first
        // session after the stored version differs; a null context skips it.
        if (isNewVersion(getAppContext())) {
            WebViewLog.sendNewVersion("WebView", "4.7.1.2.1", ConfigurationImpl.getInstance().getGameCode())
        }
        Contents.onCreatedSession()
    }

    override fun onInitializedSession() {
        com.zalvovan.Log.d(TAG, "onInitializedSession")
        Contents.onInitializedSession()
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onSignedSession() {
        com.zalvovan.Log.d(TAG, "onSignedSession")
        Contents.onSignedSession()
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onUpdatedSession(actionCode: Int) {
        com.zalvovan.Log.d(TAG, "onUpdatedSession : $actionCode")
        Contents.onUpdatedSession(actionCode)
        WebViewBroadcast.sendWithMethodName(getAppContext(), Bundle().apply {
            putInt(WebViewBroadcast.EXTRA_ACTION_CODE, actionCode)
        })
    }

    override fun onResume() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onPause() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onStop() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onDestroy() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        WebViewBroadcast.sendWithMethodName(getAppContext(), Bundle().apply {
            // A null configuration is reported as orientation 0, Android's undefined orientation
            // value.
            putInt(WebViewBroadcast.EXTRA_ORIENTATION, newConfig?.orientation ?: 0)
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        WebViewBroadcast.sendWithMethodName(getAppContext(), Bundle().apply {
            putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
            putStringArray(WebViewBroadcast.EXTRA_PERMISSIONS, permissions)
            putIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS, grantResults)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        WebViewBroadcast.sendWithMethodName(getAppContext(), Bundle().apply {
            putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
            putInt(WebViewBroadcast.EXTRA_RESULT_CODE, resultCode)
            // The result URI is sent as a string, empty when there is no intent or no URI; extras
            // go as a nested Bundle, which may be null.
            putString(WebViewBroadcast.EXTRA_DATA, data?.data?.toString() ?: "")
            putBundle(WebViewBroadcast.EXTRA_EXTRAS, data?.extras)
        })
    }

    override fun onDeepLink(uri: Uri?) {
        com.zalvovan.Log.d(TAG, "onDeepLink: $uri")
        Contents.onDeepLink(getActivity(), uri)
    }

    override fun show(type: Int, listener: UIView.UIViewListener?) {
        // No URL can be derived from the type alone, so this entry point always reports failure;
        // content is shown through the contents API instead.
        com.zalvovan.Log.w(TAG, "Cannot know url to load")
        com.zalvovan.Log.w(TAG, "Use this API: WebView.contents().show()")
        listener?.onFailed()
    }

    override fun close() {
        // Nothing to do
    }

    override fun setLocation(page: Int, location: Int) {
        // Nothing to do
    }

    private fun getActivity(): Activity? {
        return ActivityManager.getInstance().getActivity()
    }

    /**
     * Null when ActivityManager holds no activity; callers pass that null straight on to the
     * broadcast and preference helpers.
     */
    private fun getAppContext(): Context? = getActivity()?.applicationContext

    /**
     * Compares the stored kit version with the constant and overwrites it on mismatch, so it
     * returns true once per change; a null context returns false without touching storage.
     */
    private fun isNewVersion(context: Context?): Boolean {
        context?.apply {
            if (WebViewPreference.getKitVersion(this) != "4.7.1.2.1") {
                WebViewPreference.saveKitVersion(this, "4.7.1.2.1")
                return true
            }
        }
        return false
    }
}
