/*
 * Wraps the Play Billing client for one-time in-app products: it connects the client, queries
 * product details into a shared cache, launches the purchase flow, and handles the purchase
 * results the library sends back. A purchase request stores its caller listener and request JSON
 * in shared fields before the flow starts. onPurchasesUpdated later reads those fields to match
 * the returned purchase to the request. Purchased items are first written to local transaction
 * storage through DataManager and only then consumed on the market. getRemainTransactions and
 * queryInappPurchases restore purchases left unconsumed, and callers are notified only after every
 * queued consume work has reported back. Purchases that match no pending request are stored and
 * consumed through saveExtraPurchase without notifying any caller.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in the constructor as the client's PurchasesUpdatedListener, so every result of
 * launchBillingFlow arrives at onPurchasesUpdated on this instance.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Product ID to ProductDetails cache, filled by cacheSkuDetails from both detail queries. A
     * later query for the same ID replaces the entry, and nothing here removes entries.
     * getSkuDetails reads it to attach market currency and micros to purchases.
     */
    private Map skuDetailsMap = new HashMap();
    /**
     * Package-private, so other classes in this package can reach the client directly.
     */
    BillingClient billingClient = null;
    /**
     * Caller of the one purchase request in flight. It is set together with pendingPurchaseJson
     * and cleared together with it; a second purchase call overwrites both.
     */
    private PurchaseListener purchaseListener = null;
    /**
     * Request JSON of the purchase in flight, read for "productId" and "transactionId". An empty
     * value means no request is pending, and onPurchasesUpdated then does not route ordered
     * purchases to responsePurchase.
     */
    private String pendingPurchaseJson = "";
    /**
     * Result code of the latest connection attempt, or -1 after a disconnect. It is used only to
     * build the error result when a runnable finds the client still not ready.
     */
    int billingResponseCode;

    /**
     * enablePendingPurchases lets the library deliver purchases in the PENDING state, which
     * responsePurchase and saveExtraPurchase handle separately. The connection started here has no
     * follow-up; later calls go through runWhenConnected.
     */
    public BillingManager(Context context) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        // Starts the first connection eagerly with no follow-up task, so a later call may find the
        // client already ready.
        if (!billingClient.isReady()) {
            startServiceConnection(null);
        }

    }

    /**
     * The runnable runs after setup finishes and also after a disconnect, so a waiting request
     * always gets a chance to respond. Because of this, each runnable re-checks isReady itself and
     * reports failure using billingResponseCode.
     */
    private void startServiceConnection(final Runnable runnable) {
        Log.d("BillingManager", "[BillingManager] startServiceConnection");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NotNull BillingResult billingResult) {
                // Stored before the runnable runs, so an error built inside the runnable describes
                // this attempt rather than an earlier one.
                billingResponseCode = billingResult.getResponseCode();
                Log.d("BillingManager", (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ?
                        "onBillingSetupFinished - Success" :
                        "onBillingSetupFinished - " + billingResult);
                if (null != runnable) {
                    runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // -1 is the library's SERVICE_DISCONNECTED code, so getErrorMessageFromGoogle
                // turns it into the "not connected" text when a runnable reports the failure.
                billingResponseCode = -1;
                if (null != runnable) {
                    runnable.run();
                }
            }
        });

    }

    /**
     * Maps a library response code to fixed English text. Codes not listed in the switch fall to
     * the generic default.
     */
    public String getErrorMessageFromGoogle(int resultCode) {
        String message;
        switch (resultCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message = "Play Store service is not connected now - potentially transient state.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "Requested feature is not supported by Play Store on the current device.";
                break;
            case BillingClient.BillingResponseCode.OK:
                message = "Success";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "User cancelled";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                message = "Service unavailable";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = "Billing API version is not supported for the type requested";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = "Requested product is not available for purchase";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "Invalid arguments provided to the API.";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                message = "Fatal error during the API action";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "Failure to purchase since item is already owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = "Failure to consume since item is not owned";
                break;
            // Any code without its own case, including codes the library may add, yields this
            // generic text.
            default:
                message = "Market error occurred";
        }
        return message;
    }

    /**
     * Prefers the library's debug message and falls back to the fixed text only when that message
     * is null or empty. For example, code 1 (USER_CANCELED) with an empty message returns "User
     * cancelled".
     */
    public String getErrorMessageFromGoogle(int resultCode, String resultMessage) {
        if (!TextUtils.isEmpty(resultMessage)) {
            return resultMessage;
        }
        return getErrorMessageFromGoogle(resultCode);
    }

    /**
     * Returns null for any product whose details were never cached by a query in this instance;
     * callers check for null before reading the price.
     */
    public ProductDetails getSkuDetails(String skuId) {
        Object skuDetails = skuDetailsMap.get(skuId);
        return (ProductDetails) skuDetails;
    }

    /**
     * After this, onPurchasesUpdated has no pending request, so failures are no longer reported
     * and ordered purchases are not routed to the previous caller.
     */
    public void resetPurchase() {
        Log.d("BillingManager", "resetPurchase");
        purchaseListener = null;
        pendingPurchaseJson = "";
    }

    /**
     * Called by the library with the outcome of a billing flow. On OK, each purchase goes either
     * to saveExtraPurchase or to responsePurchase. On any other code, the pending request is
     * reported as a market error and then cleared.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        Log.d("BillingManager", "onPurchasesUpdated : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An OK result without purchases is reported with a fixed code, but the pending
            // request state is kept.
            if (purchases == null || purchases.size() == 0) {
                if (purchaseListener != null) {
                    IAPResult result = new IAPResult(-8610104, "PurchaseResult is null.");
                    purchaseListener.onPurchase(result, null);
                }
                return;
            }

            Log.d("BillingManager", "purchases.size : " + purchases.size());

            // Each purchase is handled on its own, so a single update can both store extra
            // purchases and answer the pending request.
            for (Purchase purchase : purchases) {
                // Google Promo + Buy Product 시 구매 후
                if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && TextUtils.isEmpty(purchase.getOrderId())) {
                    // A purchased item without an order ID bypasses the caller: it is stored and
                    // consumed by saveExtraPurchase even if a request is pending.
                    Log.d("BillingManager", "Google Promo - There is no orderId with purchased state");
                    saveExtraPurchase(purchase);
                }
                else if (purchaseListener != null && !TextUtils.isEmpty(pendingPurchaseJson)) {
                    // Reached only when a caller and request JSON are both present. Other
                    // purchases with an order ID are only logged, and so are PENDING purchases
                    // without one when no request is pending.
                    responsePurchase(billingResult.getResponseCode(), purchase);
                }
            }

        } else {
            Log.d("BillingManager", "purchases.size : null");

            // The transaction and product IDs reported back come from the request JSON, because a
            // failed flow returns no purchase.
            JSONObject job;
            try {
                // With no pending request the string is empty, so parsing throws, the catch prints
                // the stack trace, and no listener is called.
                job = new JSONObject(pendingPurchaseJson);
                PurchaseImpl purchaseImpl = new PurchaseImpl(
                        job.optLong("transactionId"),
                        job.optString("productId"));

                // A user cancel is still reported to the caller below, but it is not sent to the
                // error logger.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    Map<String, Object> attribute = new HashMap<>();
                    attribute.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    attribute.put("resultMessage", billingResult.getDebugMessage());
                    attribute.put("transactionId", Long.toString(purchaseImpl.getTransactionId()));
                    attribute.put("productId", purchaseImpl.getProductId());
                    Logger.INSTANCE.e("[purchase] launchBillingFlow fail - " + billingResult.getResponseCode(), "IAP_PURCHASE_MARKET_ERROR", attribute);
                }
                // The result carries the MARKET_ERROR response together with the raw library code
                // and message, so callers can tell a cancel from other failures.
                if (purchaseListener != null) {
                    Log.d("BillingManager", "purchase product - fail");
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            billingResult.getResponseCode(),
                            getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    purchaseListener.onPurchase(result, purchaseImpl);
                    // Clearing both fields stops a late update from reaching this caller a second
                    // time.
                    purchaseListener = null;
                    pendingPurchaseJson = "";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Receives this module's own Purchase type built from the library purchase. The purchase
     * argument is null when the request JSON could not be parsed.
     */
    public interface PurchaseListener {
        void onPurchase(IAPResult result, net.zalvovan.m.billing.raven.Purchase purchase);
    }

    /**
     * Matches a library purchase against the pending request, then saves and consumes it, or
     * records it as pending, and notifies the caller. Returns the built PurchaseImpl, or null when
     * the product differs or the JSON fails to parse.
     */
    private PurchaseImpl responsePurchase(int resultCode, Purchase purchase) {
        JSONObject job;
        PurchaseImpl purchaseImpl = null;
        try {
            job = new JSONObject(pendingPurchaseJson);

            String productId = "";
            // Only the first product of the purchase is compared and priced. An empty product list
            // gives "", which matches no requested product.
            if (purchase.getProducts().size() > 0) {
                productId = (String) purchase.getProducts().get(0);
            }

            // For example, a request for "gem_100" that returns a purchase of "gem_500" stores the
            // purchase as extra and returns null. The caller is not notified, and the pending
            // state is kept so the requested purchase can still match later.
            if (!job.optString("productId").equals(productId)) {
                Log.d("BillingManager", "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
                return purchaseImpl;
            }

            Log.d("BillingManager", "purchase product");

            purchaseImpl = new PurchaseImpl(purchase);
            // The transaction ID from the request replaces whatever the PurchaseImpl constructor
            // set, which ties the market purchase to the caller's transaction.
            purchaseImpl.setTransactionId(job.optLong("transactionId"));
            purchaseImpl.setItemType(BillingClient.SkuType.INAPP);

            // purchase() caches details before it launches the flow, so the price is normally
            // present. It stays unset only if the cache lacks the product or it has no one-time
            // offer.
            ProductDetails skuDetails = getSkuDetails(productId);
            if (skuDetails != null) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    purchaseImpl.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
                    purchaseImpl.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
                }
            }

            Logger.INSTANCE.d("responsePurchase: " + purchaseImpl.toJSONString());

            // The library's purchase state chooses among saving and consuming, recording as
            // pending, and reporting an error.
            switch (purchase.getPurchaseState()) {

                case Purchase.PurchaseState.PURCHASED:
                    final PurchaseImpl purchaseSuccess = purchaseImpl;
                    List<ConcurrentWork> consumeWorks = new ArrayList<>();

                    // Consumption is queued only after the transaction was saved locally, so a
                    // consumed item always has a local record. saveTransaction returns false only
                    // when there is no application context.
                    if (saveTransaction(purchaseSuccess)) { // 구매 성공 시 로컬에 저장
                        consumeWorks.add(createConsumeWork(purchaseSuccess));
                    }

                    // Each consume work finishes even when the consume fails, so the caller gets
                    // RESPONSE_OK once all work is done, or at once when nothing was queued.
                    // purchaseListener is not cleared here.
                    ConcurrentWorkHelper.waitForAllDone(consumeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d("BillingManager", "purchase consumes/acknowledge done.");
                            if (purchaseListener != null) {
                                IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                purchaseListener.onPurchase(result, purchaseSuccess);
                            }
                        }
                    });
                    break;

                // A pending purchase is neither saved nor consumed. It is reported as
                // RESPONSE_PENDING so the caller can wait for the state to change.
                case Purchase.PurchaseState.PENDING:
                    long transactionId = purchaseImpl.getTransactionId();
                    // For example, ID 1234 is recorded, while 0 or 9123 is not, because its
                    // decimal form starts with "9". queryInappPurchases later finds a recorded ID
                    // by purchase token.
                    if (transactionId != 0L && !Long.toString(transactionId).startsWith("9")) {
                        DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseImpl);
                    }
                    IAPResult resultPending = new IAPResult(IAPResult.IAPResponse.RESPONSE_PENDING);
                    purchaseListener.onPurchase(resultPending, purchaseImpl);

                    break;
                // Any other state, such as UNSPECIFIED_STATE, is reported to the caller as a
                // market error without saving or consuming.
                default:
                    IAPResult resultOther = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
                    purchaseListener.onPurchase(resultOther, purchaseImpl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return purchaseImpl;
    }

    /**
     * The request JSON must contain "productId"; "transactionId" is optional and reads as 0 when
     * absent. The product's details are fetched and cached, then the flow is launched on the
     * activity. The final result arrives later through onPurchasesUpdated.
     */
    public void purchase(final Activity activity, final String json, final PurchaseListener listener) {
        Log.d("BillingManager", "[BillingManager] purchase");

        // Runs either immediately or after a connection attempt, through runWhenConnected.
        Runnable purchaseRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("BillingManager", "run purchaseRunnable");

                // runWhenConnected also runs this after a failed setup or a disconnect, so
                // readiness is checked again here.
                if (!billingClient.isReady()) {
                    Log.e("BillingManager", "Can not connect service.");
                    try {
                        JSONObject job = new JSONObject(json);
                        final PurchaseImpl purchaseImpl = new PurchaseImpl(
                                job.optLong("transactionId"),
                                job.optString("productId"));

                        // The request's own IDs are echoed back so the caller can match the
                        // failure. If the JSON cannot be parsed, the purchase argument is null
                        // instead.
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResponseCode, getErrorMessageFromGoogle(billingResponseCode));
                        listener.onPurchase(result, purchaseImpl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResponseCode, getErrorMessageFromGoogle(billingResponseCode));
                        listener.onPurchase(result, null);
                    }
                    return;
                }
                try {
                    // The listener and JSON are stored before the details query, so
                    // onPurchasesUpdated can match the flow's result whenever it arrives.
                    final JSONObject job = new JSONObject(json);
                    purchaseListener = listener;
                    pendingPurchaseJson = json;

                    // getString throws when "productId" is missing, which leads to the
                    // EXCEPTION_OCCURE result with a null purchase.
                    final String productId = job.getString("productId");

                    List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
                    skuList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.SkuType.INAPP)
                                    .build()
                    );
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(skuList)
                            .build();
                    // The details query also fills the cache, so responsePurchase can attach the
                    // price after the flow completes.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                            PurchaseImpl purchaseImpl = new PurchaseImpl(job.optLong("transactionId"), job.optString("productId"));
                            int resultCode = billingResult.getResponseCode();
                            // A failed query is logged with the product and type, and reported to
                            // this call's listener directly rather than through
                            // onPurchasesUpdated.
                            if (resultCode != BillingClient.BillingResponseCode.OK) {
                                Log.e("BillingManager", "querySkuDetailsAsync fail");
                                Map<String, Object> attribute = new HashMap<>();
                                attribute.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                                attribute.put("resultMessage", billingResult.getDebugMessage());
                                attribute.put("skuType", BillingClient.SkuType.INAPP);
                                attribute.put("skus", productId);
                                Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", attribute);

                                IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), resultCode, getErrorMessageFromGoogle(resultCode));
                                listener.onPurchase(result, purchaseImpl);
                                return;
                            }

                            // Every returned detail is cached, but only the one whose ID equals
                            // the request launches the flow.
                            if (list.size() > 0) {
                                for (ProductDetails skuDetail : list) {
                                    Log.d("BillingManager", "[purchase] " + skuDetail.toString());
                                    cacheSkuDetails(skuDetail);

                                    // The loop exits at the first matching product, so at most one
                                    // flow is launched per call.
                                    if (skuDetail.getProductId().equals(productId)) {

                                        BillingFlowParams.ProductDetailsParams productDetailsParams =
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(skuDetail)
                                                        .build();
                                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                        productDetailsParamsList.add(productDetailsParams);

                                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productDetailsParamsList);


                                        // obfuscatedAccountId 가 64byte 를 넘지 않아야함
                                        String obfuscatedAccountId = encryptAes(SessionImpl.getInstance().getPlayerID());
                                        // AES-CBC with PKCS5 padding gives 16*(floor(n/16)+1)
                                        // bytes for an n-byte ID. A 47-byte ID gives 48 bytes,
                                        // which is 64 Base64 characters and is accepted. A 48-byte
                                        // ID gives 64 bytes, which is 88 characters, and is
                                        // skipped. A null value from encryptAes also skips the
                                        // field.
                                        if (!TextUtils.isEmpty(obfuscatedAccountId) && obfuscatedAccountId.length() < 65) {
                                            builder.setObfuscatedAccountId(obfuscatedAccountId);
                                        }
                                        // The character ID is hashed with SHA-256 into 64 hex
                                        // characters, so a non-empty ID always passes the length
                                        // check.
                                        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                        if (!TextUtils.isEmpty(characterId)) {
                                            String obfuscatedProfileId = sha256(characterId);
                                            if (!TextUtils.isEmpty(obfuscatedProfileId) && obfuscatedProfileId.length() < 65) {
                                                builder.setObfuscatedProfileId(obfuscatedProfileId);
                                            }
                                        }

                                        final BillingFlowParams.Builder flowBuilder = builder;
                                        // launchBillingFlow is posted to the activity's UI thread,
                                        // as the library expects, because this query callback is
                                        // not bound to that thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                billingClient.launchBillingFlow(activity, flowBuilder.build());
                                            }
                                        });
                                        // Returning here skips the invalid-product report below.
                                        return;
                                    }
                                }
                            }

                            // Reached when the query succeeded but returned no details for the
                            // requested ID, for example an ID unknown to the store.
                            Map<String, Object> attribute = new HashMap<>();
                            attribute.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                            attribute.put("resultMessage", billingResult.getDebugMessage());
                            attribute.put("transactionId", Long.toString(purchaseImpl.getTransactionId()));
                            attribute.put("productId", purchaseImpl.getProductId());
                            Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_PURCHASE_INVALID_PRODUCT_ERROR", attribute);

                            // Reported with ITEM_INVALIDATE so callers can tell a bad product ID
                            // from a market failure.
                            IAPResult result = new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                            listener.onPurchase(result, purchaseImpl);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();

                    IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    listener.onPurchase(result, null);
                }
            }
        };

        // All work above runs inside the runnable, so even a ready client reaches the caller only
        // through asynchronous callbacks.
        runWhenConnected(purchaseRunnable);
    }


    /**
     * Runs the task now when ready. Otherwise it runs after the connection attempt finishes,
     * whether that attempt succeeded or not.
     */
    private void runWhenConnected(Runnable runnable) {
        if (billingClient.isReady()) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * The map is null when the query fails or the client cannot connect.
     */
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, ProductDetails> skuDetailsMap);
    }

    /**
     * Queries INAPP details for the given IDs and returns them keyed by product ID. IDs the store
     * does not return are simply absent from the map, and the result is still RESPONSE_OK.
     */
    public void skuList(final List<String> skuIdList, final SkuListener listener) {

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // Needed because runWhenConnected runs this even when connecting failed.
                if (!billingClient.isReady()) {
                    Log.e("BillingManager", "Can not connect service.");
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            billingResponseCode,
                            getErrorMessageFromGoogle(billingResponseCode));
                    listener.onSku(result, null);
                    return;
                }

                // Every ID is queried as an INAPP product; other product types are not requested
                // here.
                List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();

                for (String skuId : skuIdList) {
                    skuList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(skuId)
                                    .setProductType(BillingClient.SkuType.INAPP)
                                    .build()
                    );
                }

                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build();


                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {

                        IAPResult result;
                        // Stays null on failure, so listeners must check it before use.
                        Map<String, ProductDetails> skuDetailsMap = null;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            skuDetailsMap = new HashMap<>();

                            for (ProductDetails sku : list) {
                                Log.d("BillingManager", "[skuList] " + sku.toString());
                                // Cached for later purchase pricing as well as returned in the
                                // local map.
                                cacheSkuDetails(sku);

                                skuDetailsMap.put(sku.getProductId(), sku);
                            }

                        } else {
                            Log.e("BillingManager", "onProductDetailsResponse fail");
                            result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
                            Map<String, Object> attribute = new HashMap<>();
                            attribute.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                            attribute.put("resultMessage", billingResult.getDebugMessage());
                            attribute.put("skuType", BillingClient.SkuType.INAPP);
                            attribute.put("skus", TextUtils.join(",", skuIdList));
                            Logger.INSTANCE.e("[skuList] onProductDetailsResponse fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", attribute);
                        }

                        final IAPResult finalResult = result;
                        final Map<String, ProductDetails> finalSkuDetailsMap = skuDetailsMap;
                        // The listener is called once per query, from the library's callback.
                        listener.onSku(finalResult, finalSkuDetailsMap);
                    }

                });
            }
        });
    }

    /**
     * On success the list contains only the purchases saved and queued for consumption. It may be
     * empty, and it is null when the market query fails or finds no purchases.
     */
    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IAPResult result, List<net.zalvovan.m.billing.raven.Purchase> purchaseList);
    }

    /**
     * Its single method is called once on every path of acknowledgePurchase, including skips and
     * failures.
     */
    interface AcknowledgeListener {
        void onAcknowledged();
    }

    /**
     * Its single method is called once on every path of consumePurchase, so consume works can
     * always finish.
     */
    private interface ConsumeListener {
        void onConsumed();
    }

    /**
     * pendingTransactionConsume decides whether purchases that are not PURCHASED are also saved
     * and returned, or only logged and skipped.
     */
    public void getRemainTransactions(final boolean pendingTransactionConsume, final QueryPurchasesFinishedListener listener) {

        // The runnable gets this manager, the listener and the flag, and runs once a connection
        // attempt completes.
        runWhenConnected(new BillingManagerClosure6(this, listener, pendingTransactionConsume));

    }

    /**
     * Lists unconsumed INAPP purchases from the market, saves each eligible one locally, queues
     * its consumption, and reports the saved list after all consumes finish. The elapsed time from
     * startTime is logged to track query latency.
     */
    final void queryInappPurchases(final boolean pendingTransactionConsume, final QueryPurchasesFinishedListener listener) {
        final long startTime = System.currentTimeMillis();
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.INAPP)
                .build();

        // The query runs asynchronously; the caller is answered from this callback.
        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

                        Log.i("BillingManager", "Querying purchases (type:INAPP) elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                        // A failed query is reported with the library code and raw debug message,
                        // and a null list.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e("BillingManager", "queryPurchasesAsync(type:INAPP) fail");

                            Map<String, Object> attribute = new HashMap<>();
                            attribute.put("resultCode", billingResult.getResponseCode());
                            attribute.put("resultMessage", billingResult.getDebugMessage());
                            attribute.put("skuType", BillingClient.SkuType.INAPP);
                            Logger.INSTANCE.e("market queryPurchasesAsync(type:INAPP) fail - " + billingResult.getResponseCode(), "IAP_REMAIN_MARKET_ERROR", attribute);

                            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                            listener.onQueryPurchasesFinished(result, null);
                            return;
                        }

                        // No purchases yields RESPONSE_OK with a null list rather than an empty
                        // one.
                        if (list.isEmpty()) {
                            Log.d("BillingManager", "purchaseList is null or empty.");
                            IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            listener.onQueryPurchasesFinished(result, null);
                            return;
                        }

                        Log.d("BillingManager", "purchaseList size : " + list.size());

                        // The same application context is used for the pending lookups, the logs
                        // and saving the pending map.
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        List<net.zalvovan.m.billing.raven.Purchase> successPurchases = new ArrayList<>();
                        List<ConcurrentWork> consumeWorks = new ArrayList<>();
                        // Purchase token to transaction ID for non-purchased items found in the
                        // pending store. It is passed to DataManager.saveInappPendingPurchases
                        // once, after the loop.
                        Map<String, Long> pendingTxIds = new HashMap<>();
                        PurchaseImpl purchaseSuccess;
                        // Each purchase follows at most one path: it is skipped as pending,
                        // handled as a kind "Y" item, or saved and consumed.
                        for (Purchase purchase : list) {
                            Log.d("BillingManager", purchase.getOriginalJson());
                            purchaseSuccess = new PurchaseImpl(purchase);
                            purchaseSuccess.setItemType(BillingClient.SkuType.INAPP);

                            String productId = "";
                            // Only the first product is used for pricing and kind lookup; an empty
                            // product list gives "", which matches nothing.
                            if (purchase.getProducts().size() > 0) {
                                productId = (String) purchase.getProducts().get(0);
                            }

                            // The price is attached only if an earlier query in this instance
                            // cached the product.
                            ProductDetails skuDetails = getSkuDetails(productId);
                            if (skuDetails != null) {
                                ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
                                if (offerDetails != null) {
                                    purchaseSuccess.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
                                    purchaseSuccess.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
                                }
                            }
                            IAPResult result;
                            // For a purchase that is not PURCHASED, the stored transaction ID is
                            // kept in pendingTxIds. With the flag true it then goes on to be saved
                            // and returned, but consumePurchase skips it, so its work finishes at
                            // once.
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                Log.d("BillingManager", "purchaseState is not PURCHASED. state: " + purchase.getPurchaseState());

                                // A token that is not in the pending store returns 0 and is left
                                // out of the map.
                                long transactionId = DataManager.findInappPendingPurchase(context, purchaseSuccess.getToken());
                                if (transactionId != 0L) {
                                    pendingTxIds.put(purchaseSuccess.getToken(), transactionId);
                                }

                                // With the flag false, the pending purchase is only logged and is
                                // not saved, consumed or returned.
                                if (!pendingTransactionConsume) {
                                    Log.d("BillingManager", "Pending transaction is skipped.");
                                    result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    List<net.zalvovan.m.billing.raven.Purchase> purchaseResultList = new ArrayList<>();
                                    purchaseResultList.add(purchaseSuccess);
                                    LogManager.sendGetRemainLog(context, result, purchaseResultList);
                                    continue;
                                }
                            }

                            // getSkuKindMap reloads the cached SKU list on each call, so this
                            // lookup repeats once per purchase. Items of kind "Y" are never saved
                            // or returned here.
                            String skuKind = (String) getSkuKindMap().get(productId);
                            if (skuKind != null && skuKind.equals("Y")) {
                                Log.d("BillingManager", "YoutubeReward item is skipped.");
                                // A kind "Y" item is consumed only when it is already
                                // acknowledged; otherwise it is left on the market.
                                if (purchase.isAcknowledged()) {
                                    Log.d("BillingManager", "YoutubeReward item market consume.");
                                    consumeWorks.add(createConsumeWork(purchaseSuccess));
                                }
                                result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                List<net.zalvovan.m.billing.raven.Purchase> purchaseResultList = new ArrayList<>();
                                purchaseResultList.add(purchaseSuccess);
                                LogManager.sendGetRemainLog(context, result, purchaseResultList);
                                continue;
                            }

                            // A purchase whose constructor found no transaction ID gets one from
                            // the payload, the pending store or a newly generated value, in that
                            // order.
                            if (purchaseSuccess.getTransactionId() == 0L) {
                                purchaseSuccess.setTransactionId(resolveTransactionId(purchaseSuccess));
                            }


                            Logger.INSTANCE.d("queryPurchasesInapp: " + purchaseSuccess.toJSONString());

                            // saveTransaction may replace the ID with one stored earlier for the
                            // same token before the purchase is added.
                            if (saveTransaction(purchaseSuccess)) {
                                successPurchases.add(purchaseSuccess);

                                consumeWorks.add(createConsumeWork(purchaseSuccess));
                            }
                        }

                        // Called even when no pending purchases were found, in which case it
                        // receives an empty map.
                        DataManager.saveInappPendingPurchases(context, pendingTxIds);

                        // The listener fires after every consume work has finished, or at once if
                        // none were queued. Consume failures are logged but do not change the OK
                        // result.
                        ConcurrentWorkHelper.waitForAllDone(consumeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                            @Override
                            public void onFinishAll() {
                                Log.d("BillingManager", "queryPurchases:inapp consumes done.");
                                if (null != listener) {
                                    IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    listener.onQueryPurchasesFinished(result, successPurchases);
                                }
                            }
                        });

                    }
                }
        );
    }

    /**
     * Acknowledges a purchased, unacknowledged item. Pending and already-acknowledged items skip
     * the market call, but the listener is still called once on every path.
     */
    final void acknowledgePurchase(final PurchaseImpl purchase, final AcknowledgeListener listener) {

        // Pending purchases cannot be acknowledged yet, so the skip still counts as done.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d("BillingManager", "pending transaction. skip market acknowledge.");

            listener.onAcknowledged();
            return;
        }

        // Avoids a second market call for an item acknowledged earlier.
        if (purchase.isAcknowledged()) {
            Log.d("BillingManager", "already acknowledged.");

            listener.onAcknowledged();
            return;
        }

        Log.d("BillingManager", "market acknowledge - " + purchase.getToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getToken())
                .build();

        // A failure is logged with the transaction ID and token, and the listener is still called,
        // so the outcome is not passed on to the caller.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingManager", "market acknowledge success");
                } else {
                    Log.d("BillingManager", "market acknowledge fail - " + billingResult.getResponseCode());
                    Map<String, Object> attribute = new HashMap<>();
                    attribute.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    attribute.put("resultMessage", billingResult.getDebugMessage());
                    attribute.put("transactionId", Long.toString(purchase.getTransactionId()));
                    attribute.put("purchaseToken", purchase.getToken());
                    Logger.INSTANCE.e("market acknowledge fail - " + billingResult.getResponseCode(), "IAP_ACKNOWLEDGE_MARKET_ERROR", attribute);
                }

                // Called after both success and failure so any wait on this listener always ends.
                listener.onAcknowledged();
            }
        });
    }

    /**
     * Consumes a purchased item on the market. Non-purchased items skip the call, and the listener
     * runs once on every path.
     */
    private void consumePurchase(final PurchaseImpl purchase, final ConsumeListener listener) {

        // Pending items cannot be consumed, so they finish at once; this keeps a PENDING item from
        // blocking waitForAllDone.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d("BillingManager", "pending transaction. skip market consume.");

            listener.onConsumed();
            return;
        }

        Log.d("BillingManager", "market consume - " + purchase.getToken());
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getToken())
                .build();

        // A failure is only logged, and the item stays owned on the market until a later query
        // consumes it.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NotNull BillingResult billingResult, @NotNull String token) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingManager", "market consume success");
                } else {
                    Log.d("BillingManager", "market consume fail - " + billingResult);
                    Map<String, Object> attribute = new HashMap<>();
                    attribute.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    attribute.put("resultMessage", billingResult.getDebugMessage());
                    attribute.put("transactionId", Long.toString(purchase.getTransactionId()));
                    attribute.put("purchaseToken", purchase.getToken());
                    Logger.INSTANCE.e("market consume fail - " + billingResult.getResponseCode(), "IAP_CONSUME_MARKET_ERROR", attribute);
                }

                // Runs after success and failure alike, which is what lets createConsumeWork
                // finish every work.
                listener.onConsumed();
            }
        });
    }

    /**
     * Wraps consumePurchase in a ConcurrentWork for waitForAllDone. notifyFinish runs once the
     * consume callback or a skip has fired.
     */
    private ConcurrentWork createConsumeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                consumePurchase(purchase, new ConsumeListener() {
                    @Override
                    public void onConsumed() {
                        notifyFinish();
                    }
                });
            }
        };
    }

    /**
     * Stores the purchase locally and removes any stored entry with the same token. An older
     * non-zero transaction ID whose digits do not start with "9" is carried over to the new
     * purchase. Returns false only when the context or the purchase is null.
     */
    private boolean saveTransaction(net.zalvovan.m.billing.raven.Purchase purchase) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Without a context nothing can be stored, so callers do not queue consumption for this
        // purchase.
        if (context == null || purchase == null) {
            Log.d("BillingManager", "fail to save transaction");
            return false;
        }

        // A null or empty stored list skips straight to saving.
        List<net.zalvovan.m.billing.raven.Purchase> purchaseList = DataManager.loadTransactions(context);
        if (purchaseList != null && purchaseList.size() > 0) {
            List<net.zalvovan.m.billing.raven.Purchase> mustDeletePurchases = new ArrayList<>();

            for (net.zalvovan.m.billing.raven.Purchase item : purchaseList) {
                String token = item.getToken();

                // Stored entries without a token field get it from the "purchaseToken" key of
                // their Base64-encoded purchase JSON.
                if (TextUtils.isEmpty(token)) {
                    token = "";
                    try {
                        // Bad Base64 or JSON is ignored, and the token stays empty for this entry.
                        String json = new String(Base64.decode(item.getPurchaseData(), Base64.NO_WRAP));
                        JSONObject job = new JSONObject(json);
                        token = job.optString("purchaseToken");
                    } catch (IllegalArgumentException | JSONException e) {
                        // do not handle the exception
                    }
                }

                // Every stored entry with the same token is collected, so duplicates are all
                // removed before the new save.
                if (token.equals(purchase.getToken())) {
                    Log.d("BillingManager", "already saved token: " + token);

                    long savedTransactionId = item.getTransactionId();
                    // For example, a stored entry with ID 5001 gives its ID to a new purchase with
                    // the same token, whatever its own ID was. A stored ID of 0 or 9876 is not
                    // copied.
                    if (savedTransactionId != 0L && !Long.toString(savedTransactionId).startsWith("9")) {
                        Log.d("BillingManager", "update transactionId from saved purchase transactionId: " + savedTransactionId);
                        purchase.setTransactionId(savedTransactionId);
                    }

                    // The old entry is removed below and the new purchase is saved in its place,
                    // so one entry remains per token.
                    mustDeletePurchases.add(item);
                }
            }

            if (mustDeletePurchases.size() > 0) {
                DataManager.removeTransactions(context, mustDeletePurchases);
            }
        }
        // A NullPointerException from storage is only printed, and the method still returns true.
        try {
            DataManager.saveTransaction(context, purchase);
        } catch (java.lang.NullPointerException npe) {
            npe.printStackTrace();
        }
        Log.d("BillingManager", "save transaction");
        // A true result makes callers queue consumption and, in queryInappPurchases, return the
        // purchase.
        return true;
    }

    /**
     * A later call for the same product ID replaces the cached details.
     */
    void cacheSkuDetails(ProductDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
    }

    /**
     * Chooses a transaction ID in a fixed order: a numeric developer payload, then the pending
     * store by token, then a newly generated ID. A null purchase gives 0.
     */
    private long resolveTransactionId(PurchaseImpl purchase) {
        if (purchase == null) {
            return 0L;
        }

        // developerPayload에 transactionId를 저장한 경우 가져옴
        String developerPayload = purchase.getDeveloperPayload();
        // For example, payload "12345" returns 12345. Payload "abc" throws NumberFormatException,
        // which is printed, and the lookup continues.
        if (!TextUtils.isEmpty(developerPayload)) {
            try {
                return Long.parseLong(developerPayload);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Pending 트랜잭션 캐시에 있는지 확인
        long txId = DataManager.findInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchase.getToken());
        // Zero means the token was not recorded as pending, so a new ID is generated.
        if (txId == 0L) {
            // 없으면 생성해서 리턴
            txId = Utility.generateTransactionId(9);
        }

        // The result is non-zero unless the generator returns 0.
        return txId;
    }

    /**
     * Handles purchases that answer no pending request. Purchased items are saved and consumed,
     * and pending ones may be recorded, but no caller is notified.
     */
    private void saveExtraPurchase(Purchase purchase) {

        final String productId;
        // Only the first product is used; an empty product list gives "", which has no cached
        // details.
        if (purchase.getProducts().size() > 0) {
            productId = (String) purchase.getProducts().get(0);
        } else {
            productId = "";
        }

        Log.d("BillingManager", productId);

        ProductDetails skuDetails = getSkuDetails(productId);
        // Without cached details the purchase is neither saved nor consumed, so it stays owned on
        // the market and appears in a later queryInappPurchases.
        if (skuDetails == null) {
            return;
        }

        PurchaseImpl purchaseSuccess = new PurchaseImpl(purchase);
        // The ID is resolved before the switch so a PENDING item can be recorded under it.
        if (purchaseSuccess.getTransactionId() == 0L) {
            purchaseSuccess.setTransactionId(resolveTransactionId(purchaseSuccess));
        }

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
        if (offerDetails != null) {
            purchaseSuccess.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
            purchaseSuccess.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
        }
        purchaseSuccess.setItemType(BillingClient.SkuType.INAPP);

        Logger.INSTANCE.d("saveExtraPurchase: " + purchaseSuccess.toJSONString());

        // States other than PURCHASED and PENDING are ignored.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                List<ConcurrentWork> consumeWorks = new ArrayList<>();

                // Kind "Y" items are consumed only when already acknowledged, are not stored, and
                // are logged with transaction ID 0.
                String skuKind = (String) getSkuKindMap().get(productId);
                if (skuKind != null && skuKind.equals("Y")) {
                    Log.d("BillingManager", "YoutubeReward item is skipped.");

                    // An unacknowledged kind "Y" item is left on the market untouched.
                    if (purchase.isAcknowledged()) {
                        Log.d("BillingManager", "YoutubeReward item market consume.");
                        consumeWorks.add(createConsumeWork(purchaseSuccess));
                    }
                    purchaseSuccess.setTransactionId(0L); // YoutubeReward 는 트랜잭션 사용안함
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchaseSuccess, null);
                } else {
                    // Consumption is queued only after a successful local save.
                    if (saveTransaction(purchaseSuccess)) { // 구매 성공 시 로컬에 저장
                        consumeWorks.add(createConsumeWork(purchaseSuccess));
                    }
                }
                // No caller waits on this, so the completion only logs.
                ConcurrentWorkHelper.waitForAllDone(consumeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                    @Override
                    public void onFinishAll() {
                        Log.d("BillingManager", "saveExtraPurchase consume/acknowledge done.");
                    }
                });

                break;

            // For example, resolved ID 1234 is recorded in the pending store, while 0 or an ID
            // starting with "9" is not.
            case Purchase.PurchaseState.PENDING:
                long transactionId = purchaseSuccess.getTransactionId();
                if (transactionId != 0L && !Long.toString(transactionId).startsWith("9")) {
                    DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseSuccess);
                }

                break;
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 text: 32 bytes become 64 characters. Empty
     * input or an exception returns null.
     */
    private String sha256(String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            Log.d("BillingManager", "plainText is Empty.");
            return null;
        }

        try {
            // SHA-256 is a standard algorithm on the platform, so the catch is a defensive
            // fallback.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(plainText.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Adding 0x100 keeps two hex digits per byte. Byte -1 becomes 0x1ff, then "1ff", then
            // "ff"; byte 10 becomes 0x10a, then "10a", then "0a".
            for (byte b : hash) {
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encrypts the text with AES-CBC and PKCS5 padding, using a key and IV read as Base64 session
     * values, and returns unwrapped Base64. Empty input, a missing key or IV, or any crypto error
     * returns null, and purchase() then skips the account ID.
     */
    private String encryptAes(String plainText) {

        if (TextUtils.isEmpty(plainText)) {
            Log.d("BillingManager", "plainText is Empty.");
            return null;
        }

        // Both values come from the session's URL settings; without both of them no account ID is
        // produced.
        final String key = SessionImpl.getInstance().getUrl("iapKey");
        final String iv = SessionImpl.getInstance().getUrl("iapIv");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            Log.d("BillingManager", "Check GMC2 ( iapKey or iapIv )");
            return null;
        }

        try {
            // The decoded key must be 16, 24 or 32 bytes and the IV 16 bytes. Otherwise
            // cipher.init throws, and the catch returns null.
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            // PKCS5 padding makes the ciphertext a multiple of 16 bytes, and that length decides
            // whether purchase() accepts the result.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            // getBytes() without an argument uses the platform default charset, so the byte count
            // of the ID depends on that charset.
            byte[] cipherText = cipher.doFinal(plainText.getBytes());

            // NO_WRAP keeps the output on one line, so the length check in purchase() counts only
            // Base64 characters.
            String encodedText = Base64.encodeToString(cipherText, Base64.NO_WRAP);

            return encodedText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a product ID to kind-type map from the cached SKU list for the current zone. It is
     * rebuilt on every call, and it is empty when nothing is cached.
     */
    private Map getSkuKindMap() {
        Map kindMap = new HashMap();
        // The list is loaded for the "googleplay" market with the "ALL" filter.
        List<IAPSku> skuList = CacheManager.loadSkuList(
                ActivityManager.getInstance().getApplicationContext(),
                ConfigurationImpl.getInstance().getZone(),
                "googleplay",
                "ALL");

        // A null or empty list leaves the map empty, so every kind lookup returns null and no item
        // is treated as kind "Y".
        if (skuList != null && skuList.size() > 0) {
            for (IAPSku sku : skuList) {
                kindMap.put(sku.getProductId(), sku.getKindType());
            }
        }
        return kindMap;
    }
}
