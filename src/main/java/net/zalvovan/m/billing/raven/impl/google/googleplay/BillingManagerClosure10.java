/*
 * Wraps one purchase acknowledgment as a ConcurrentWork: run asks billingManager to acknowledge
 * purchaseImpl and signals finish from the acknowledgment callback, so both fields must be set
 * before run.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

class BillingManagerClosure10 extends ConcurrentWork {
    PurchaseImpl purchaseImpl;
    BillingManager billingManager;

    @Override
    public void run() {
        billingManager.acknowledgePurchase(purchaseImpl, new BillingManager.AcknowledgeListener() {
            @Override
            public void onAcknowledged() {
                notifyFinish();
            }
        });
    }
}
