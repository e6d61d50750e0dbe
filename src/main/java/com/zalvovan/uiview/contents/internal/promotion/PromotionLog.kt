/*
 * Sends promotion show, click and close events to the platform log under one log ID, with a detail
 * ID per event. Each event carries the promotion's location, seq, contents type, tracking ID,
 * not-show-today option and 1-based position. One shared start time links the calls: sendShowLog
 * sets it, and sendCloseLog reports the time elapsed since it. This holds for whichever promotion
 * was shown last. A close with no earlier show therefore measures from time 0.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl

object PromotionLog {
    private val TAG: String = PromotionLog::class.java.name

    private const val LOG_ID_PROMOTION = 102 //promotion

    private const val LOG_ID_ATTRIBUTION = 104 //attribution

    private const val DETAIL_ID_ATTRIBUTION = 1
    private const val DETAIL_ID_CLOSE = 15
    private const val DETAIL_ID_CLICK = 16
    private const val DETAIL_ID_SHOW = 32

    /**
     * Values the caller passes as close_type; they are sent unchanged.
     */
    const val CLOSE_TYPE_DEFAULT = 1
    const val CLOSE_TYPE_NOT_SHOW_TODAY = 2
    const val CLOSE_TYPE_DEEPLINK = 3
    const val CLOSE_TYPE_RUN_GAME = 4

    /**
     * Values the caller passes as click_type; only purchase clicks are expected to come with a
     * productCode.
     */
    const val CLICK_TYPE_DEFAULT = 1
    const val CLICK_TYPE_SHOW = 2
    const val CLICK_TYPE_RUN_GAME = 3
    const val CLICK_TYPE_DEEPLINK = 4
    const val CLICK_TYPE_PURCHASE = 5
    const val CLICK_TYPE_ERROR_VIEW = 6

    /**
     * Wall-clock milliseconds of the most recent show; a show with a null promotion returns before
     * updating it.
     */
    private var promotionStartTime: Long = 0

    /**
     * Send promotion click log.
     *
     * @param promotion within response body
     * @param clickType click type
     */
    fun sendClickLog(promotion: PromotionData?, index: Int, clickType: Int, productCode: String = "") {
        // A null promotion sends nothing.
        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }

        // today_option is 1 when not-show-today is offered and 2 otherwise; view_order turns index
        // 0 into 1.
        val logData = hashMapOf<String, Any?>(
                "GameCode" to Configuration.getGameCode(),
                "Location" to promotion.location,
                "PopupKey" to promotion.seq,
                "today_option" to if (promotion.useNotShowToday) 1 else 2,
                "view_order" to index + 1,
                "contents_type" to promotion.contentsType,
                "trackingId" to promotion.trackingId,
                "click_type" to clickType, //click type
                "productCode" to productCode
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID_PROMOTION, DETAIL_ID_CLICK, logData)
    }

    /**
     * Send promotion close log.
     *
     * @param promotion within response body
     * @param closeType close type(click exit button, click not show today button, deeplink, run game)
     */
    fun sendCloseLog(promotion: PromotionData?, index: Int, closeType: Int) {
        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }
        // A show at 10,000 and a close at 13,500 give RemainTime 3,500.
        val remainTime = System.currentTimeMillis() - promotionStartTime

        val logData = hashMapOf<String, Any?>(
                "GameCode" to Configuration.getGameCode(),
                "Location" to promotion.location,
                "PopupKey" to promotion.seq,
                "today_option" to if (promotion.useNotShowToday) 1 else 2,
                "view_order" to index + 1,
                "contents_type" to promotion.contentsType,
                "trackingId" to promotion.trackingId,
                "close_type" to closeType, //close type
                "RemainTime" to remainTime
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID_PROMOTION, DETAIL_ID_CLOSE, logData)
    }

    /**
     * Send promotion show log.
     *
     * @param context application or activity context
     * @param promotion within response body
     */
    fun sendShowLog(context: Context, promotion: PromotionData?, index: Int) {
        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }
        // Overwritten on each show, so two open promotions share one start time.
        promotionStartTime = System.currentTimeMillis()

        val logData = hashMapOf<String, Any?>(
                "GameCode" to Configuration.getGameCode(),
                "Location" to promotion.location,
                "PopupKey" to promotion.seq,
                "today_option" to if (promotion.useNotShowToday) 1 else 2,
                "view_order" to index + 1,
                "contents_type" to promotion.contentsType,
                "trackingId" to promotion.trackingId
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID_PROMOTION, DETAIL_ID_SHOW, logData)
    }
}
