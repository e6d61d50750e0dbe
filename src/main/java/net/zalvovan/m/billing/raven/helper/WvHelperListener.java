package net.zalvovan.m.billing.raven.helper;

import net.zalvovan.m.billing.raven.pay.WvHelperResponse;

/**
 * 결제 웹뷰 상태 리스너 (progressId 는 해당 페이지 URL)<br>
 * Listener of the payment web view states; the progress id is the page's URL.
 */
public interface WvHelperListener {
    void onInitialize(WvHelperResponse response, String progressId);

    void onPaymentFinish(WvHelperResponse response, String progressId);

    void onPaymentError(WvHelperResponse response, String progressId);

    void onPaymentComplete(WvHelperResponse response, String progressId);
}
