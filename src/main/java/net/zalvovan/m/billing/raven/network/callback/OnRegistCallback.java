/*
 * Declares a callback that receives a registration request's result code and raw response body.
 */
package net.zalvovan.m.billing.raven.network.callback;

public interface OnRegistCallback {
    void onRegist(int resultCode, String responseBody);
}
