/*
 * Coordinates Google Play in-app billing through a lazily created process-wide singleton that
 * wraps one BillingManager. createIAP builds the manager from the application context and must run
 * before purchase, which otherwise reports INITIALIZE_FAIL. A purchase takes two steps: purchase
 * queues a task that stores the caller's listener and starts the GooglePlayIAP activity with the
 * item as JSON, and purchaseInternal later drives BillingManager.purchase with that activity.
 * Every purchaseInternal path ends in finishPurchase, which clears the listener and releases the
 * next queued purchase. Purchases are therefore serialized through the busy flag and the
 * pendingTasks queue, with purchaseListener as the state the two steps share.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

public class GooglePlayIAPImpl {
    public static final String TAG = "GooglePlayIAPImpl";
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, ProductDetails> map);
    }
    public interface OnConsumeItemsListener {
        void onConsumeItems(IAPResult result, List<Purchase> list);
    }
    private BillingManager billingManager = null;
    /**
     * Holds purchase launches that arrive while busy is set; runNextTask drains them one at a
     * time.
     */
    private BlockingQueue<Runnable> pendingTasks = new LinkedBlockingQueue<>();
    /**
     * Stays true from the moment a purchase task runs until finishPurchase finds the queue empty.
     */
    private AtomicBoolean busy = new AtomicBoolean();
    /**
     * Listener of the purchase in flight; the launch task sets it, finishPurchase nulls it, and
     * each use checks for null.
     */
    private OnPurchaseListener purchaseListener = null;



    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and class
     * initialization guarantees that happens once.
     */
    private static class GooglePlayIAPImplHolder {
        static final GooglePlayIAPImpl INSTANCE = new GooglePlayIAPImpl();
    }

    public static GooglePlayIAPImpl getInstance() {
        return GooglePlayIAPImplHolder.INSTANCE;
    }

    private GooglePlayIAPImpl() {
    }

    /**
     * Leaves billingManager null when no application context is available, so a later call can
     * retry; until then the null checks in purchase, purchaseInternal and getRemainTransactions
     * report INITIALIZE_FAIL.
     */
    private BillingManager ensureBillingManager() {
        if(null == this.billingManager) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (null != context) {
                Log.d(TAG, "BillingManager is created");
                this.billingManager = new BillingManager(context);
            }
        }
        return this.billingManager;
    }

    public void createIAP() {
        ensureBillingManager();
    }

    public String getIapSdkVersion() {
        return "PlayBilling";
    }

    public void purchase(final @NonNull Activity activity, final PurchaseData data, long purchaseId, OnPurchaseListener listener) {
        Log.d(TAG, "GooglePlayIAP.purchase is called");

        // Kind type "P" is rejected with NO_SUPPORTED_API and a null purchase before any purchase
        // object is built.
        if(data.getKindType().equals("P")){
            IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), "Subscription purchasing is deprecated.");
            listener.onPurchase(result, null);
            return;
        }
        final Purchase purchase = new PurchaseImpl(purchaseId, data.getProductId());

        // Checks the field instead of calling ensureBillingManager, so createIAP must already have
        // succeeded; only this failure path hands the new PurchaseImpl to the listener.
        if (null == this.billingManager) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onPurchase(result, purchase);
        } else {
            launchPurchaseActivity(activity, data, listener);
        }
    }

    private void launchPurchaseActivity(final Activity activity, final PurchaseData data, final OnPurchaseListener listener) {

        // The task may run now or later from the previous purchase's finishPurchase, so the
        // listener is assigned inside it; this keeps a queued call from replacing the in-flight
        // purchase's listener.
        runSerialized(new Runnable() {
            @Override
            public void run() {
                purchaseListener = listener;

                Intent purchaseIntent = new Intent(activity, GooglePlayIAP.class);
                purchaseIntent.putExtra("itemInfo", data.toJSONString());
                activity.startActivity(purchaseIntent);

            }
        });
    }

    /**
     * Runs the task at once and marks busy when idle, otherwise queues it; busy is not cleared
     * here, so each started purchase must end in finishPurchase for the queue to advance.
     */
    private void runSerialized(Runnable task) {
        if (this.busy.get()) {
            try {
                this.pendingTasks.put(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        this.busy.set(true);
        task.run();
    }

    /**
     * Hands control to the next queued task while keeping busy set, or clears busy when the queue
     * is empty; size is checked first, so take is reached only with a task queued.
     */
    private void runNextTask() {
        if (this.pendingTasks.size() > 0) {
            try {
                this.pendingTasks.take().run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        this.busy.set(false);
    }

    /**
     * Second purchase step, given the purchase activity and an email; every exit, including both
     * validation failures, goes through finishPurchase so the activity closes and the queue moves
     * on.
     */
    public void purchaseInternal(final @NonNull Activity activity, String email) {
        if (this.billingManager == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            if(null != purchaseListener){
                purchaseListener.onPurchase(result, null);
            }
            finishPurchase(activity);
            return;
        }

        // A null or zero-length email is rejected with PARAMETER_INVALIDATE.
        if (TextUtils.isEmpty(email)) {
            IAPResult result2 = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            if(null != purchaseListener){
                purchaseListener.onPurchase(result2, null);
            }
            finishPurchase(activity);
            return;
        }

        this.billingManager.purchase(activity, email, new BillingManager.PurchaseListener(){
            @Override
            public void onPurchase(final IAPResult result, final Purchase purchase) {

                if(null != purchaseListener){
                    purchaseListener.onPurchase(result, purchase);
                }
                finishPurchase(activity);

            }
        });

    }
    /**
     * Closes the activity, resets the manager's purchase state, drops the listener and then starts
     * any queued purchase; the listener must be cleared before runNextTask, because the next task
     * assigns its own listener.
     */
    private void finishPurchase(Activity activity) {
        if(!activity.isFinishing() || !activity.isDestroyed()) {
            activity.finish();
        }
        if (null != billingManager) {
            billingManager.resetPurchase();
        }
        purchaseListener = null;
        runNextTask();
    }
    /**
     * Removes the consumed entries from the stored transactions and always reports RESPONSE_OK
     * with the list DataManager returns.
     */
    public void consumeItems(final Context context, ConsumeData data, OnConsumeItemsListener listener) {
        List<Purchase> modifiedPurchases = DataManager.removeTransactions(context, data.getConsumeData());

        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        listener.onConsumeItems(result, modifiedPurchases);
    }
    public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {
        if (null != billingManager) {
            // Boolean.parseBoolean yields true only for a case-insensitive "true", so null or any
            // other setting value turns pending results off.
            String strResult = SessionImpl.getInstance().getUrl("iapRemainPendingResult");
            boolean getPendingResult = Boolean.parseBoolean(strResult);

            this.billingManager.getRemainTransactions(getPendingResult, new BillingManager.QueryPurchasesFinishedListener() {
                @Override
                public void onQueryPurchasesFinished(IAPResult result, List<Purchase> purchases) {
                    List<Purchase> transactions = DataManager.loadTransactions(context);
                    // && binds tighter than ||, and the reply uses the stored transactions rather
                    // than the queried list: MARKET_ERROR with two stored entries returns
                    // RESPONSE_OK and those two, MARKET_ERROR with none forwards the error and
                    // null, and any other result returns RESPONSE_OK with the stored list.
                    if(transactions != null && transactions.size() > 0 || result.getResponse() != IAPResult.IAPResponse.MARKET_ERROR.getResponse()) {
                        IAPResult rst = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);

                        listener.onGetRemainTransactions(rst, transactions);
                    } else {
                        listener.onGetRemainTransactions(result, null);
                    }
                }
            });
        } else {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onGetRemainTransactions(result, null);
        }
    }

    /**
     * Relays BillingManager's result and product details map to the caller unchanged.
     */
    public void skuList(List<String> productIds, final SkuListener listener){
        billingManager.skuList(productIds, new BillingManager.SkuListener() {
            @Override
            public void onSku(IAPResult result, Map<String, ProductDetails> map) {
                listener.onSku(result, map);
            }
        });
    }
}
