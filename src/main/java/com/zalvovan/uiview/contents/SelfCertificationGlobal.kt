/*
 * Registers self-certification content under code 6 and the name "selfcertification", with its own
 * preference key. It adds nothing else to the base Global.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

object SelfCertificationGlobal : Contents.Global() {
    private val TAG = this::class.java.name

    override val contentsCode = 6
    override val contentsName = "selfcertification"
    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.SelfCertification")
}
