package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.os.Bundle;

/**
 * 구매 진행 액티비티: 받은 상품 정보로 마켓 결제를 진행하고, 결과가 오면 종료된다.<br>
 * Purchase host activity: runs the market's billing flow for the item it was started with, and finishes with
 * the result.
 */
public class GooglePlayIAP extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlayIAPImpl.getInstance().purchaseInternal(this, getIntent().getStringExtra("itemInfo"));
    }
}
