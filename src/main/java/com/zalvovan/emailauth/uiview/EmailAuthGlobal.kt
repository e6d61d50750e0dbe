package com.zalvovan.emailauth.uiview

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object EmailAuthGlobal : Contents.Global() {
    override val contentsName: String = "emailauth"
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.EmailAuthView")
    override val contentsCode: Int = 20
}
