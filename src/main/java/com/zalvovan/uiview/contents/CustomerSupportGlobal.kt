/*
 * Acts as the single shared descriptor for customer support contents, supplying contents code 2,
 * the name "customersupport" and its own preference store. It turns a deep-link path into the
 * matching CustomerSupport subclass. The five location constants key both that dispatch and
 * LOCATION_NAMES, which CustomerSupport sends as "urlparam".
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

object CustomerSupportGlobal : Contents.Global() {
    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.CustomerSupport")

    override fun getContentsCode() = 2
    override fun getContentsName() = "customersupport"
    override fun getPreferenceConfig() = preferenceConfig

    /**
     * A location with no matching branch is reported through onInvalidLocation and gives null, so
     * nothing is opened.
     */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? = when (val location = getLocation(showPathUri)) {
        LOCATION_HOME -> CustomerSupport.Home()
        LOCATION_FAQ -> CustomerSupport.Faq()
        LOCATION_INQUIRY -> CustomerSupport.Inquiry()
        LOCATION_GUIDE -> CustomerSupport.Guide()
        LOCATION_INQUIRY_HISTORY -> CustomerSupport.InquiryHistory()
        else -> {
            onInvalidLocation(activity, location)
            null
        }
    }

    /**
     * Keys must match the location constants, and the inquiry location is sent as "consult" and
     * the history location as "myList".
     */
    internal val LOCATION_NAMES: HashMap<Int, String> = HashMap<Int, String>().apply {
        put(CustomerSupportGlobal.LOCATION_HOME, "home")
        put(CustomerSupportGlobal.LOCATION_FAQ, "faq")
        put(CustomerSupportGlobal.LOCATION_INQUIRY, "consult")
        put(CustomerSupportGlobal.LOCATION_GUIDE, "guide")
        put(CustomerSupportGlobal.LOCATION_INQUIRY_HISTORY, "myList")
    }

    private val TAG = CustomerSupportGlobal::class.java.name

    /**
     * Each new location needs a branch in getContentsForShowDeepLink and an entry in
     * LOCATION_NAMES.
     */
    const val LOCATION_HOME: Int = 12001
    const val LOCATION_FAQ: Int = 12002
    const val LOCATION_INQUIRY: Int = 12003
    const val LOCATION_GUIDE: Int = 12004
    const val LOCATION_INQUIRY_HISTORY: Int = 12005
}
