package net.zalvovan.m.billing.raven.network.callback;

public interface OnSubscriptionStatusCallback {
    void onSubscriptionStatus(int status, String errorMessage, String responseBody);
}
