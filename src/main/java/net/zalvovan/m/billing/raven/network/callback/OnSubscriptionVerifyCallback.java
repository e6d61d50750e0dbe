package net.zalvovan.m.billing.raven.network.callback;

public interface OnSubscriptionVerifyCallback {
    void onSubscriptionVerify(int status, String errorMessage, String responseBody);
}
