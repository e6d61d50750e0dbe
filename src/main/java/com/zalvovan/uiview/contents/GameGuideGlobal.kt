/*
 * Describes the game guide contents as a singleton: name "gameguide", code 3 and its preference
 * key. It turns a deep-link show URI into a GameGuide only when the URI's location equals
 * LOCATION_GAME_GUIDE, passing along the "menuid" query parameter, which may be null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object GameGuideGlobal : Contents.Global() {
    private val TAG = GameGuideGlobal::class.java.name

    override val contentsName: String
        get() = "gameguide"
    override val contentsCode: Int
        get() = 3

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.GameGuide")

    const val LOCATION_GAME_GUIDE = 19001

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)

        // Any other location is passed to onInvalidLocation and yields no contents.
        if (location != LOCATION_GAME_GUIDE) {
            onInvalidLocation(activity, location)
            return null
        }

        val menuId = showPathUri.getQueryParameter("menuid")

        return GameGuide(menuId)
    }
}
