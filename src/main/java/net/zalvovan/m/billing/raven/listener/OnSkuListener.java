package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

/**
 * Sku 조회 결과 수신 리스너
 */
public interface OnSkuListener {
    /**
     * @param result 조회 결과 정보
     */
    void onSkuList(IAPResult result, List<IAPSku> skus);
}
