package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 결제 결과의 콜백 함수를 정의한 인터페이스 입니다.
 */
public interface OnPayCallback {

    /**
     * 결제가 종료되면 호출 됩니다.
     *
     * @param iapResult 상품 구매 결과
     * @param provideType   컨텐츠 제공 구분
     * @param tid   트랜잭션 아이디
     */
    void onPay(IAPResult iapResult, int provideType, String tid);
}
