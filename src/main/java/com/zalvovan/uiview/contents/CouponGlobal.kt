/*
 * Global entry for coupon contents, with code 8 and its own preference key. A deep link opens a
 * Coupon only for location 21001; any other location is reported through onInvalidLocation and
 * returns null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

object CouponGlobal : Contents.Global() {
    override val contentsName: String = "coupon"
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Coupon")
    override val contentsCode: Int = 8

    private val TAG = CouponGlobal::class.java.name

    private const val LOCATION_COUPON = 21001

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        return when (val location = getLocation(showPathUri)) {
            LOCATION_COUPON -> {
                Coupon()
            }
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }

}
