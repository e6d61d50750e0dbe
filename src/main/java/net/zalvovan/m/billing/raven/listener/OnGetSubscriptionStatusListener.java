package net.zalvovan.m.billing.raven.listener;

import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 구독 상태 조회 결과 수신 리스너
 *
 */
public interface OnGetSubscriptionStatusListener {
    /**
     * 상점, 결재 API별 구독 상태를 전달 (구독하지 않은 상태 포함)
     * @param result 구독 결과 정보
     * @param data 상점, 결재 API별 구독 상태 - optional
     */
    void onGetSubscriptionStatus(IAPResult result, List<Map<String, Object>> data);
}
