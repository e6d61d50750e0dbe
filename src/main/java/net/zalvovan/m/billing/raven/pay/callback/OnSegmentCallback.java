package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * 딥링크 세그먼트 실행 결과 콜백<br>
 * Result of a deep link segment.
 */
public interface OnSegmentCallback {
    void onSegment(IAPResult result, Object data);
}
