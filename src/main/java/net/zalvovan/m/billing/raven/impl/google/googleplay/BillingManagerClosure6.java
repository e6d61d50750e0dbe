/*
 * Queries the current in-app purchases through a BillingManager and reports them to one listener.
 * When the billing client is not ready, it reports MARKET_ERROR at once. Otherwise it wraps the
 * query as a ConcurrentWork that collects results into a shared list. It then waits for that work
 * through ConcurrentWorkHelper and reports RESPONSE_OK from the main thread. includePending passes
 * straight through to the query.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.refer.IAPResult;

class BillingManagerClosure6 implements Runnable {
    final BillingManager billingManager;
    final BillingManager.QueryPurchasesFinishedListener listener;
    final boolean includePending;

    BillingManagerClosure6(BillingManager billingManager, BillingManager.QueryPurchasesFinishedListener listener, boolean includePending) {
        this.billingManager = billingManager;
        this.listener = listener;
        this.includePending = includePending;
    }

    @Override
    public void run() {
        // Shared by the query callback and the final report; it stays empty if the query returns
        // nothing or never finishes.
        final List purchases = new ArrayList();
        if (!billingManager.billingClient.isReady()) {
            // The detail code is the manager's last billing response code, and the description is
            // the message derived from that code.
            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingManager.getErrorMessageFromGoogle(billingManager.billingResponseCode));
            result.setDetailCode(billingManager.billingResponseCode);
            Log.e("BillingManager", "Can not connect service.");
            listener.onQueryPurchasesFinished(result, null);
            return;
        }

        final List<ConcurrentWork> works = new ArrayList<>();

        // collects the queried in-app purchases into the shared list, then reports this work as finished
        works.add(new ConcurrentWork() {
            @Override
            public void run() {
                billingManager.queryInappPurchases(includePending, new BillingManager.QueryPurchasesFinishedListener() {
                    @Override
                    public void onQueryPurchasesFinished(IAPResult result, List<Purchase> list) {

                        // Null or empty results add nothing but still signal finish, so the wait
                        // ends without running out the timeout.
                        if (list != null && !list.isEmpty()) {
                            purchases.addAll(list);
                        }

                        notifyFinish();
                    }
                });
            }
        });
        // Waits up to 30 seconds; RESPONSE_OK is reported even after a timeout or a failed query,
        // with whatever the list holds at that point.
        ConcurrentWorkHelper.waitForAllDone(works, 30, new ConcurrentWorkHelper.FinishAllListener() {
            @Override
            public void onFinishAll() {
                Log.d("BillingManager", "queryPurchases subs/inapp done.");
                if (listener != null) {
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    listener.onQueryPurchasesFinished(result, purchases);
                }
            }
        });
    }
}
