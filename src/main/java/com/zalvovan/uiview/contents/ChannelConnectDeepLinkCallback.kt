package com.zalvovan.uiview.contents

import android.app.Activity
import android.webkit.WebView
import com.zalvovan.Session
import kotlin.jvm.internal.Ref

/** The connectToChannel answer of the /connect deep link: handled by [ChannelConnectDeepLinkListener]. */
internal class ChannelConnectDeepLinkCallback(
    channelConnectLocation: ChannelConnect,
    activity: Activity,
    channelCode: String,
    channelName: String?,
    session: Session,
    authMethod: String?,
    webView: WebView
) : Session.ConnectToChannelListener by ChannelConnectDeepLinkListener(
    channelConnectLocation, activity, channelCode, Ref.ObjectRef<String>().apply { element = channelName },
    session, Ref.ObjectRef<String?>().apply { element = authMethod }, webView
)
