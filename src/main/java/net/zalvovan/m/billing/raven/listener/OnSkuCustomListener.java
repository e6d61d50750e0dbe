package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSkuCustom;

/**
 * 사용자 정의 정보를 포함한 Sku 조회 결과 수신 리스너
 *
 */
@Deprecated
public interface OnSkuCustomListener {
    /**
     * 사용자 정의 정보를 포함한 Sku 정보 전달
     * @param result 조회 결과 정보
     * @param skus 사용자 정의 정보를 포함한 Sku 정보, 성공 시 Sku 객체를 전달
     */
    void onSkuListCustom(IAPResult result, List<IAPSkuCustom> skus);
}
