package net.zalvovan.m.billing.raven.network.callback;

public interface OnVerifyCallback {
    void onVerify(int resultCode, String responseBody);
}
