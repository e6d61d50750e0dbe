package net.zalvovan.m.billing.raven.logger

import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import net.zalvovan.m.billing.raven.refer.IAP

/**
 * IAP 모니터링 로거<br>
 * Monitoring logger of the IAP kit.
 */
object Logger : com.zalvovan.logger.Logger("IAP", LogContext("IAP", IAP.getVersion())) {

    /**
     * 로그에 마켓을 표시한다 (Google Play: GGL).<br>
     * Labels the logs with the market (Google Play: GGL).
     */
    @JvmStatic
    fun setMarketContext() {
        commonParams[LogConst.contextKey("market")] = "GGL"
    }

    fun e(message: String, errorCode: String, attributes: Map<String, Any?>) =
        super.e(message, errorCode, HashMap(attributes))
}
