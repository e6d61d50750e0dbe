/*
 * Builds the game guide web view's address and default web view settings. onLoadUrl returns early
 * with any result from checkSignIn. It then reads the "gameGuideUrl" session URL and appends the
 * configured game code as a path segment, plus an optional menu fragment. Unless the view was
 * opened from a deep link, it runs the do-not-show-today check before returning the final URL.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig

/**
 * GameGuide class.<br>
 * Wrapper class for GameGuide view.
 */
class GameGuide @JvmOverloads internal constructor(private val menuId: String? = null) : Contents() {
    companion object {
        private val TAG = GameGuide::class.java.name
    }

    override val global: Contents.Global
        get() = GameGuideGlobal

    override val adjustResize: Boolean
        get() = false

    /**
     * The title bar is off. When gmc2 supplies the "gameGuideFloatingBackButton" boolean, that
     * value sets the floating back button and overrides any value set elsewhere.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("gameGuideFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    override fun onLoadUrl(context: Context): URLResult {
        val session = SessionImpl.getInstance()
        checkSignIn()?.let { return it }

        val url = session.getUrl("gameGuideUrl")
        if (url == null || url.isEmpty()) {
            // A missing or empty session URL returns result code 2 from resultFactory instead of a
            // URL.
            return toUrlResult(resultFactory.create(2))
        }

        var addUrl = Uri.parse(url).buildUpon().appendPath(ConfigurationImpl.getInstance().gameCode).build().toString()
        if (!menuId.isNullOrEmpty()) {
            addUrl += "#cont/$menuId"
        }

        Log.d(TAG, "GameGuideUrl : $addUrl")

        // Deep-link opens skip the do-not-show-today check and go straight to the URL.
        if (!fromDeepLink) {
            checkDoNotShowToday(context, addUrl)?.let { return it }
        }

        return URLResult(addUrl, null)
    }
}
