package com.android.billingclient.api;

/** Stand-in for Google Play Billing's listener of the same name (see BillingClient). */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
