package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 해킹 탐지 후 전송받는 리스너
 */
public interface OnFraudListener {
    /**
     * 해킹 탐지 전송 요청시 수신
     * @param result 탐지 결과
     */
    void onFraud(IAPResult result);
}
