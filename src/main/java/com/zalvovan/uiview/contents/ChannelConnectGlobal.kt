/*
 * Registers channel connect as a global contents entry with code 5 and its preference config, and
 * resolves deep links to it. It also empties the shared set of channels connected through channel
 * connect whenever a session is initialized or signed, so that keys from an earlier session do not
 * carry over.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.util.WebViewPreference

object ChannelConnectGlobal : Contents.Global() {
    override val contentsName: String = "channelconnect"
    override val preferenceConfig: WebViewPreference.Config = ChannelConnectPreference.CONFIG
    override val contentsCode: Int = 5

    const val LOCATION_DEFAULT = 22001
    const val LOCATION_GUEST = 22002
    const val LOCATION_LINK = 22003

    private val TAG = ChannelConnectGlobal::class.java.name

    override fun onInitializedSession() {
        ChannelConnectChannelManager.connectedChannelsByChannelConnect.clear()
    }

    override fun onSignedSession() {
        super.onSignedSession()
        ChannelConnectChannelManager.connectedChannelsByChannelConnect.clear()
    }

    /**
     * Only LOCATION_LINK yields contents; every other location, including LOCATION_DEFAULT and
     * LOCATION_GUEST, goes to onInvalidLocation and returns null.
     */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        return when (val location = getLocation(showPathUri)) {
            LOCATION_LINK -> {
                ChannelConnect.Link()
            }
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }
}
