package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 구매 결과 수신 리스너
 */
public interface OnPurchaseListener {
    /**
     * @param result 구매 결과 정보
     */
    void onPurchase(IAPResult result, Purchase purchase);
}
