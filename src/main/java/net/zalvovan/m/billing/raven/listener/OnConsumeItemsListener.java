package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 아이템 소모 결과 수신 리스너
 */
public interface OnConsumeItemsListener {
    /**
     * @param result 소모 결과 정보
     */
    void onConsumeItems(IAPResult result);
}
