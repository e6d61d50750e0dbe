package net.zalvovan.m.billing.raven.network.callback;

public interface OnSkuListCallback {
    void onSkuList(int responseCode, String response);
}
