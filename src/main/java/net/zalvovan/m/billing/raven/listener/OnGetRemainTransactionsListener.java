package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 남아 있는 거래 목록 수신 리스너
 */
public interface OnGetRemainTransactionsListener {
    /**
     * @param result 조회 결과 정보
     */
    void onGetRemainTransactions(IAPResult result, List<Purchase> purchases);
}
