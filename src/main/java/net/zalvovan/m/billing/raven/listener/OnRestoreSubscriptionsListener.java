package net.zalvovan.m.billing.raven.listener;

import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 구독 복원 결과 수신 리스너
 *
 */
public interface OnRestoreSubscriptionsListener {
    /**
     * 이전에 가입한 구독 정보를 검증 후 구독 정보를 전달
     * @param result 구독 나열 결과 정보
     * @param data 복원된 구독 정보 - optional
     */
    void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> data);
}
