/*
 * Reads the forum server, API and web view URLs from the current session each time a property is
 * read, and turns a null, empty or invalid URL into an empty string.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.webkit.URLUtil

import com.zalvovan.core.SessionImpl

internal object ForumConfig {
    private fun verify(url: String?): String {
        return if (url.isNullOrEmpty() || !URLUtil.isValidUrl(url))
            ""
        else
            url!!
    }

    val forumServerUrl: String
        get() = verify(SessionImpl.getInstance()?.getUrl("forumServerUrl"))

    val forumApiUrl: String
        get() = verify(SessionImpl.getInstance()?.getUrl("forumApiUrl"))

    val forumWebViewUrl: String
        get() = verify(SessionImpl.getInstance()?.getUrl("forumWebViewUrl"))
}
