/*
 * Provides promotion contents chosen by location, where Main, Event, Etc and Monitoring fix
 * locations 1, 2, 3 and 801. onLoadUrl validates the location and checks sign-in and the skip
 * count. It then waits for PromotionRequester and stores the returned list and config on the
 * instance. Those stored values then drive forcedConfig and isShowInvisibly. The view manager and
 * web view client use the promotion-specific classes when the controller is a PromotionController
 * and fall back to the generic ones otherwise. Purchase-result broadcasts are forwarded to the
 * controller.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.promotion.PromotionConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionData
import com.zalvovan.uiview.contents.internal.promotion.PromotionLog
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.contents.internal.promotion.PromotionViewManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionWebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

open class Promotion
constructor(location: Int) : LocationContents(location) {
    companion object {
        private val TAG = Promotion::class.java.name

        const val ACTION_PURCHASE_RESULT = "purchaseResult"
    }

    override val global: Contents.Global
        get() = PromotionGlobal

    // Dim is on and the title bar off by default, and the gmc2 dim and floating-back-button flags
    // override these values when present.
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("useDim") { config, value ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean("promotionFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    // promotion(공지의 광고형) 공통 설정값.
    private var promotionConfig: PromotionConfig? = null

    // This is rebuilt on each access from the promotionConfig stored by the last onLoadUrl; before
    // any load, both values passed in are null.
    override val forcedConfig: WebViewConfig?
        get() = WebViewConfig()
            .strokeColor(promotionConfig?.strokeColor)
            .useDim(promotionConfig?.useDim)

    // 광고형 스크린 광고 리스트
    internal var promotionList: List<PromotionData>? = null
        private set

    class Main : Promotion(1)
    class Event : Promotion(2)
    class Etc : Promotion(3)
    class Monitoring : Promotion(801)

    // True only when the list has at least one item and the first item's contentsType is 0.
    override val isShowInvisibly: Boolean
        get() {
            return !promotionList.isNullOrEmpty() && promotionList?.get(0)?.contentsType == 0
        }

    // If the controller is not a PromotionController, the cast throws and the generic ViewManager
    // is used instead.
    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return try {
            PromotionViewManager(controller as PromotionController, config)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            ViewManager(controller, config)
        }
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return try {
            PromotionWebViewClient(controller as PromotionController)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            NMWebViewClient(controller)
        }
    }

    // Only locations 1 through 1000 are accepted; for example, 0 or 1001 returns result code 7
    // with the location as its detail.
    override fun onLoadUrl(context: Context): Contents.URLResult {
        if (location < 1 || location > 1000) {
            return toUrlResult(resultFactory.create(7, detail = "$location"))
        }

        // 모니터링 광고 외에는 signIn 체크
        if (location !in 801..900) {
            checkSignIn()?.let { return it }
        }

        // Only Main (location 1) consults the skip count, and a non-null result ends loading
        // early.
        if (location == 1) {
            checkSkipCount(context)?.let { return it }
        }

        // Waits for the requester's callback and packs its three values into one
        // PromotionResponse.
        val response = WebViewUtil.toSync<PromotionResponse> { cont ->
            PromotionRequester.requestPromotion(this@Promotion.location, fromDeepLink, object : PromotionRequester.OnResponsePromotionListener {
                override fun onResponse(result: WebViewResult, list: List<PromotionData>?, config: PromotionConfig?) {
                    cont.submit(PromotionResponse(result, list, config))
                }
            })
        }

        // Both fields are overwritten on every load, including failed ones, so they may become
        // null.
        this.promotionList = response?.promotionList
        this.promotionConfig = response?.config

        // When no response was submitted, the result falls back to the factory's code 0.
        val result = response?.result ?: resultFactory.create(0)

        return if (result == WebViewResult.RESULT_OK) {
            // On success the first argument is the string form of the promotion list, with null as
            // the second.
            Contents.URLResult(response?.promotionList.toString(), null)
        } else {
            Contents.URLResult(result)
        }
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        (controller as? PromotionController).let {
            // This uses .let rather than ?.let, so the show log is sent even when the cast fails,
            // with a null promotion and index 0.
            PromotionLog.sendShowLog(activity.applicationContext, it?.currentPromotion, it?.promotionIndex ?: 0)
        }
    }

    // purchaseResult reports handled (true) even when the controller is not a PromotionController;
    // every other action is delegated to the superclass.
    override fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean {
        when (action) {
            ACTION_PURCHASE_RESULT ->
                (controller as? PromotionController)?.onReceivedPurchaseResult(
                    extras.getString("resultCode"),
                    extras.getString("resultMessage"),
                    extras.getString("productCode")
                )
            else ->
                return super.onReceivedBroadcast(activity, action, extras, controller)
        }

        return true
    }

    // Lets toSync carry the result, list and config of one callback as a single value.
    private data class PromotionResponse(
        val result: WebViewResult,
        val promotionList: List<PromotionData>?,
        val config: PromotionConfig?
    )
}
