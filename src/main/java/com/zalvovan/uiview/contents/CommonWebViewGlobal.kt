/*
 * Global entry for the common web view, with code 0, its own preference key and set-config
 * disabled. A deep link must carry a "url" query parameter, which is decoded and wrapped in a
 * CommonWebView.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

object CommonWebViewGlobal : Contents.Global() {
    override val contentsName: String = "commonwebview"
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.CommonWebView")
    override val disableSetConfig = true
    override val contentsCode: Int = 0

    private val TAG = CommonWebViewGlobal::class.java.name

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val url = showPathUri.getQueryParameter("url")
        if (!url.isNullOrEmpty()) {
            return CommonWebView(Uri.decode(url))
        }

        // A missing or empty url produces result code 2 marked as coming from a deep link; it is
        // logged, shown in an error dialog, and null is returned.
        resultFactory.create(2, fromDeepLink = true).also {
            Log.w(TAG, it.message)
            DialogUtil.showErrorDialog(activity, it.resultCode)
        }
        return null
    }
}
