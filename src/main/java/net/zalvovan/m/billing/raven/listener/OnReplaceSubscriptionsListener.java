package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 구독 변경 결과 수신 리스너
 *
 */
public interface OnReplaceSubscriptionsListener {
    /**
     * 구독 변경 요청 결과 시 호출
     * @param result 결과 정보
     * @param data 결제 정보 - optional
     */
    void onReplaceSubscriptions(IAPResult result, Purchase data);
}
