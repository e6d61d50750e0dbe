/*
 * Registers the promotion content type with the web view framework by supplying its code, name and
 * preference settings. It builds the controller for a promotion page and turns a show deep link
 * into a Promotion for a location. It also rebroadcasts a purchase-result deep link to the app.
 * Deep links are checked for a valid location before a Promotion is built. Session start runs the
 * base handling and then migrates promotion history.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionHistoryManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference

object PromotionGlobal : Contents.Global() {
    const val LOCATION_MAIN = 1
    const val LOCATION_EVENT = 2
    const val LOCATION_ETC = 3

    /**
     * This value lies inside the 1 to 1000 range that getContentsForShowDeepLink accepts.
     */
    const val LOCATION_MONITORING = 801

    private val TAG = this::class.java.name

    override val contentsCode = 9
    override val contentsName = "promotion"
    override val preferenceConfig = WebViewPreference.Config("Promotion", "ZalvovanS.PromotionSkipCount")
    override val waitForGMC2Loaded: Boolean = true

    override fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController {
        // If contents is not a Promotion, the cast throws and the stack trace is printed. A plain
        // WebViewController is then returned in its place.
        try {
            return PromotionController(activity, dialog, contents as Promotion, listener, config)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return WebViewController(activity, dialog, contents, listener, config)
    }

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        // Only locations 1 through 1000 inclusive are accepted. For example, 0 or 1001 goes to
        // onInvalidLocation and yields null, while 801 builds a Promotion.
        if (location < LOCATION_MAIN || location > 1000) {
            onInvalidLocation(activity, location)
            return null
        }

        return Promotion(location)
    }

    override fun onInitializedSession() {
        super.onInitializedSession()
        PromotionHistoryManager.migrateHistory()
    }

    override fun onOtherDeepLink(activity: Activity, uri: Uri): Boolean {
        // Only the "/purchaseResult" path is handled here, and every other path falls through to
        // the base handler.
        when (uri.path) {
            "/purchaseResult" -> {
                val resultCode = uri.getQueryParameter("resultCode")
                val resultMessage = uri.getQueryParameter("resultMessage")
                val productCode = uri.getQueryParameter("productCode")
                Log.d(TAG, "/purchaseResult resultCode: $resultCode, resultMessage: $resultMessage, productCode: $productCode")

                // A query parameter missing from the URI comes back null and is stored in the
                // bundle as a null string. The application context is used so the broadcast does
                // not depend on this activity.
                WebViewBroadcast.send(activity.applicationContext, "purchaseResult", Bundle().apply {
                    putString("resultCode", resultCode)
                    putString("resultMessage", resultMessage)
                    putString("productCode", productCode)
                })

                // Returning true marks the deep link as consumed, so the base handler is not
                // reached.
                return true
            }
        }

        return super.onOtherDeepLink(activity, uri)
    }
}
