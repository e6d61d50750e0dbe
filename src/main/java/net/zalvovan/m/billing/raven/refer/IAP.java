package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.plugin.IRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;

/**
 * Raven IAP SDK 메인 클래스
 *
 * <p>Raven IAP SDK 를 이용한 모든 Billing Action 은 {@link IAP} 을 통해 이루어진다.</p>
 */
public class IAP implements IRequest {

    public static final String TAG = "IAP";

    private static class IAPImpl {
        static final IAP instance = new IAP();
    }

    /**
     * IAP SDK 싱글톤 인스턴스를 반환한다.<br>
     * Return the IAP SDK singleton instance.
     *
     * @return IAP 객체 / IAP object
     */
    public static IAP getInstance() {
        return IAPImpl.instance;
    }

    private IAP() {
        Log.i(TAG, "[Plug-in Version] IAP : 4.9.0.2.1");
        Logger.setMarketContext();
    }

    /**
     * IAP SDK 버전을 반환한다.<br>
     * Return the IAP SDK version.
     *
     * @return SDK 버전 / SDK version
     */
    public static String getVersion() {
        return "4.9.0.2.1";
    }

    /**
     * Raven IAP SDK 에서 지원하는 마켓종류를 반환한다.<br>
     * Return the market type supported by Raven IAP SDK ("googleplay").
     *
     * @return 마켓종류 market type
     */
    public static String getStoreType() {
        return "googleplay";
    }

    /**
     * No longer has any effect. (Deprecated)
     *
     * @param zone zone
     * @return always true
     */
    @Deprecated
    public static boolean setZone(String zone) {
        return true;
    }

    /**
     * Return the zone from the SDK configuration. (Deprecated)
     *
     * @return 존 정보<br>Zone
     */
    @Deprecated
    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    /**
     * Same as {@link #createIAP(String)}. (Deprecated)
     *
     * @param storeType store type
     * @return always true
     */
    @Deprecated
    public static boolean createIAP(String storeType, boolean enableGoogleOpenMarket) {
        return createIAP(storeType);
    }

    /**
     * Only records the API call; no longer needs to be called. (Deprecated)
     *
     * @param storeType store type
     * @return always true
     */
    @Deprecated
    public static boolean createIAP(String storeType) {
        com.zalvovan.Log.APICalled("boolean createIAP(String storeType)", "Parameters\nstoreType : " + storeType);
        return true;
    }

    /**
     * No longer has any effect. (Deprecated)
     *
     * @param context  사용자 액티비티 컨텍스트<br>Context
     * @param listener broadcast listener
     * @return always true
     */
    @Deprecated
    public static boolean registerGooglePromoListener(Context context, OnIabBroadcastListener listener) {
        return registerGooglePromoListener(listener);
    }

    /**
     * No longer has any effect. (Deprecated)
     *
     * @param listener broadcast listener
     * @return always true
     */
    @Deprecated
    public static boolean registerGooglePromoListener(OnIabBroadcastListener listener) {
        return true;
    }

    /**
     * No longer has any effect. (Deprecated)
     * @param context 사용자 액티비티 컨텍스트<br>Context
     */
    @Deprecated
    public static void unregisterGooglePromoListener(Context context) {
        unregisterGooglePromoListener();
    }

    /**
     * No longer has any effect. (Deprecated)
     * @return always true
     */
    @Deprecated
    public static boolean unregisterGooglePromoListener() {
        return true;
    }

    /**
     * 사용 가능한 SKU 리스트를 요청한다.<br>
     * Request the available Sku list.
     *
     * @param context  사용자 액티비티 컨텍스트<br>Context
     * @param skuData  Sku 정보 (사용되지 않음)<br>Sku informations (ignored)
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result.
     */
    @Deprecated
    public static void skuList(Context context, SkuData skuData, OnSkuListener listener) {
        skuList(skuData, listener);
    }

    /**
     * 사용 가능한 SKU 리스트를 요청한다.<br>
     * Request the available Sku list. The given skuData is ignored.
     *
     * @param skuData  Sku 정보 (사용되지 않음)<br>Sku informations (ignored)
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result.
     * @return 요청 결과를 반환한다.<br>Return request result.<br>
     * {@link IAPResult.IAPResponse#RESPONSE_OK RESPONSE_OK}<br>
     * {@link IAPResult.IAPResponse#PARAMETER_INVALIDATE PARAMETER_INVALIDATE}
     */
    @Deprecated
    public static int skuList(SkuData skuData, OnSkuListener listener) {
        return skuList(listener);
    }

    /**
     * 사용 가능한 SKU 리스트를 요청한다.<br>
     * Request the available Sku list.
     *
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result.
     * @return 요청 결과를 반환한다.<br>Return request result.<br>
     * {@link IAPResult.IAPResponse#RESPONSE_OK RESPONSE_OK}<br>
     * {@link IAPResult.IAPResponse#PARAMETER_INVALIDATE PARAMETER_INVALIDATE}
     */
    public static int skuList(final OnSkuListener listener) {
        com.zalvovan.Log.APICalled("int skuList(OnSkuListener listener)",
                "Parameters\nlistener : " + listener);
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG, "skuList_callback " + result);
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        if (applicationContext == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG, "skuList_callback " + result);
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());
            listener.onSkuList(result, null);
            return result.getResponse();
        }

        SkuData skuData = new SkuData();
        Logger.INSTANCE.d("[skuList] querySkuList: " + skuData.toJSONString());

        SkuManager skuManager = new SkuManager(applicationContext);
        skuManager.querySkuList(skuData, new OnSkuListener() {
            @Override
            public void onSkuList(final IAPResult result, final List<IAPSku> skus) {
                Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "skuList_callback " + result.toString());
                            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)",result.toString());
                            Logger.INSTANCE.d("[skuList] result: " + result);
                            listener.onSkuList(result, skus);
                        }
                    });
                }
            }
        });
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * 아이템을 요청한다. 결과는 리스너를 통해 통보된다.<br>
     * Purchase the item. The result is reported by the listener.
     *
     * @param activity     아이템 구매를 요청하는 액티비티 (사용되지 않음)<br>Activity (ignored)
     * @param purchaseData 구매 정보<br>Purchase informations
     * @param listener     요청 결과 처리를 위한 리스너<br>Listener for handling result
     */
    @Deprecated
    public static void purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) {
        purchase(purchaseData, listener);
    }

    /**
     * 아이템을 요청한다. 결과는 리스너를 통해 통보된다.<br>
     * Purchase the item. The result is reported by the listener.
     * @param purchaseData 구매 정보<br>Purchase informations
     * @param listener     요청 결과 처리를 위한 리스너<br>Listener for handling result
     * @return 요청 결과를 반환한다.<br>Return request result.<br>
     * {@link IAPResult.IAPResponse#RESPONSE_OK RESPONSE_OK}<br>
     * {@link IAPResult.IAPResponse#PARAMETER_INVALIDATE PARAMETER_INVALIDATE}<br>
     * {@link IAPResult.IAPResponse#NO_SUPPORTED_API NO_SUPPORTED_API}
     */
    public static int purchase(final PurchaseData purchaseData, final OnPurchaseListener listener) {
        com.zalvovan.Log.APICalled("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                "Parameters\nlistener : " + listener);
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + result);
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", result.toString());
            return result.getResponse();
        }

        final Activity activity = ActivityManager.getInstance().getActivity();

        IAPResult result = null;
        if (activity == null) {
            String msg = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.";
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), msg);
        } else if (purchaseData == null) {
            String msg = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.";
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), msg);
        } else if (purchaseData.getKindType().equals("P")) {
            // Subscription purchases are no longer supported
            result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), "Subscription purchases are deprecated as of v4.9.0.1.");
        }
        else {
            if (purchaseData.getResult() != 0) {
                // Error codes set while parsing the server response
                switch (purchaseData.getResult()) {
                    case -9999:
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (PurchaseData.serverResponse).");
                        break;
                    case -9003:
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid.");
                        break;
                    case -9006:
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - group info is empty.");
                        break;
                    case -9005:
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid.");
                        break;
                    case -9001:
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null.");
                        break;
                    case -9000:
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null.");
                        break;
                    default:
                        result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                        break;
                }
            } else if (purchaseData.getTransactionId() == 0) {
                String message = " - transactionId is empty(0).";
                String msg = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + message;
                result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), msg);
            }
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + result);
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", result.toString());
            listener.onPurchase(result, null);
            return result.getResponse();
        }

        LogManager.sendPurchaseRequestLog(activity, purchaseData, "purchase");

        com.zalvovan.Log.d(TAG, "purchase : " + purchaseData.toJSONString());
        Logger.INSTANCE.d("[purchase] purchaseJson: " + purchaseData.toJSONString());
        GooglePlayIAPImpl.getInstance().purchase(activity, purchaseData, purchaseData.getTransactionId(), new OnPurchaseListener() {
            @Override
            public void onPurchase(final IAPResult iapResult, final Purchase purchase) {
                final Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "purchase_callback " + iapResult.toString());
                            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", iapResult.toString());
                            Logger.INSTANCE.d("[purchase] result: " + iapResult);
                            if (purchase != null) {
                                com.zalvovan.Log.i(TAG, Long.toString(purchase.getTransactionId()));
                                LogManager.sendPurchaseResponseLog(activity, iapResult, purchase, purchaseData);
                            }

                            listener.onPurchase(iapResult, purchase);
                        }
                    });
                }
            }
        });
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * No longer has any effect. (Deprecated)
     *
     * @param useSkuAlert ignored
     */
    @Deprecated
    public static void setUseSkuAlert(boolean useSkuAlert) {
    }

    /**
     * 아이템 소모 요청을 한다. 결과는 유저 리스너를 통해 통보된다.<br>
     * Request the consumption of items. The result is reported by the user listener.
     *
     * @param activity    요청 컨텍스트 (사용되지 않음)<br>Context (ignored)
     * @param consumeData 소모 정보<br>Consume informations
     * @param listener    소모 결과 처리를 위한 리스너<br>Listener for handling result
     */
     @Deprecated
     public static void consumeItems(Context activity, ConsumeData consumeData, OnConsumeItemsListener listener) {
         consumeItems(consumeData, listener);
     }

    /**
     * 아이템 소모 요청을 한다. 결과는 유저 리스너를 통해 통보된다.<br>
     * Request the consumption of items. The result is reported by the user listener.
     *
     * @param consumeData 소모 정보<br>Consume informations
     * @param listener    소모 결과 처리를 위한 리스너<br>Listener for handling result
     * @return 요청 결과를 반환한다.<br>Return request result.<br>
     * {@link IAPResult.IAPResponse#RESPONSE_OK RESPONSE_OK}<br>
     * {@link IAPResult.IAPResponse#PARAMETER_INVALIDATE PARAMETER_INVALIDATE}
     */
    public static int consumeItems(final ConsumeData consumeData, final OnConsumeItemsListener listener) {
        com.zalvovan.Log.APICalled("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                "Parameters\nlistener : " + listener);
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result);
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", result.toString());
            return result.getResponse();
        }

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();

        IAPResult result = null;
        if (applicationContext == null) {
            String msg = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.";
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), msg);
        } else if (consumeData == null) {
            String msg = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null.";
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), msg);
        } else if (consumeData.isPurchase() && consumeData.getResult() != 0) {
            // Error codes set while parsing the server response
            switch (consumeData.getResult()) {
                case -9999:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (ConsumeData.serverResponse).");
                    break;
                case -8:
                case -7:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume");
                    break;
                case -9000:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null.");
                    break;
                default:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result);
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", result.toString());
            listener.onConsumeItems(result);
            return result.getResponse();
        }
        com.zalvovan.Log.d(TAG, "consumeItems");
        GooglePlayIAPImpl.getInstance().consumeItems(applicationContext, consumeData, new GooglePlayIAPImpl.OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(final IAPResult result, final List<Purchase> purchases) {
                com.zalvovan.Log.d(TAG, "consumeItems_callback " + result.toString());
                com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", result.toString());
                LogManager.sendConsumeLog(ActivityManager.getInstance().getApplicationContext(), result, purchases, consumeData);
                listener.onConsumeItems(result);
            }
        });
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * 부정 사용 확인 화면을 띄운다.<br>
     * Launch the fraud check view.
     *
     * @param activity        요청 액티비티 (사용되지 않음)<br>Activity (ignored)
     * @param transactionData 거래 정보 (사용되지 않음)<br>Transaction data (ignored)
     * @param listener        요청 결과 처리를 위한 리스너<br>Listener for handling result
     */
    @Deprecated
    public static void antiFraud(Activity activity, TransactionData transactionData, OnFraudListener listener) {
        antiFraud(transactionData, listener);
    }

    /**
     * 부정 사용 확인 화면을 띄운다.<br>
     * Launch the fraud check view.
     *
     * @param transactionData 거래 정보 (사용되지 않음)<br>Transaction data (ignored)
     * @param listener        요청 결과 처리를 위한 리스너<br>Listener for handling result
     * @return 요청 결과를 반환한다.<br>Return request result.<br>
     * {@link IAPResult.IAPResponse#RESPONSE_OK RESPONSE_OK}<br>
     * {@link IAPResult.IAPResponse#PARAMETER_INVALIDATE PARAMETER_INVALIDATE}
     */
    @Deprecated
    public static int antiFraud(TransactionData transactionData, final OnFraudListener listener) {
        return antiFraud(listener);
    }

    /**
     * 부정 사용 확인 화면을 띄운다.<br>
     * Launch the fraud check view.
     *
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result
     * @return 요청 결과를 반환한다.<br>Return request result.<br>
     * {@link IAPResult.IAPResponse#RESPONSE_OK RESPONSE_OK}<br>
     * {@link IAPResult.IAPResponse#PARAMETER_INVALIDATE PARAMETER_INVALIDATE}
     */
    public static int antiFraud(final OnFraudListener listener) {
        com.zalvovan.Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                "Parameters\nlistener : " + listener);
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result);
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", result.toString());
            return result.getResponse();
        }

        Activity activity = ActivityManager.getInstance().getActivity();

        IAPResult result = null;
        if (activity == null) {
            String msg = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.";
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), msg);
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result);
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", result.toString());
            listener.onFraud(result);
            return result.getResponse();
        }

        TransactionData transactionData = new TransactionData();
        FraudProxy.newInstance().launchFraudView(activity, transactionData, new OnFraudListener() {
            @Override
            public void onFraud(IAPResult result) {
                String answerValue = result.toString();
                com.zalvovan.Log.d(TAG, "antiFraud_callback " + answerValue);
                com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", answerValue);
                listener.onFraud(result);
            }
        });
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Subscription 교체는 더 이상 지원하지 않는다. (Deprecated)<br>
     * Subscription replacement is no longer supported.
     *
     * @param skus     교체할 Subscription 정보<br>Subscriptions to replace
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result
     * @return {@link IAPResult.IAPResponse#NO_SUPPORTED_API NO_SUPPORTED_API}
     */
    @Deprecated
    public static int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener) {
        com.zalvovan.Log.APICalled("int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener)",
                "Parameters\nskus : " + skus + ", listener : " + listener);
        IAPResult.IAPResponse response = IAPResult.IAPResponse.NO_SUPPORTED_API;
        IAPResult result = new IAPResult(response);
        if (listener != null) {
            listener.onReplaceSubscriptions(result, null);
        }
        return response.getResponse();
    }

    /**
     * Subscription 교체는 더 이상 지원하지 않는다. (Deprecated)<br>
     * Subscription replacement is no longer supported.
     *
     * @param purchaseData 구매 정보<br>Purchase informations
     * @param listener     요청 결과 처리를 위한 리스너<br>Listener for handling result
     */
    @Deprecated
    public static void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) {
        com.zalvovan.Log.APICalled("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                "Parameters\nlistener : " + listener);
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result);
            com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", result.toString());
            return;
        }
        com.zalvovan.Log.w(TAG, "Subscription replace is deprecated as of v4.9.0.1.");
        listener.onReplaceSubscriptions(new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse(), "Subscription replace is deprecated as of v4.9.0.1."), null);
    }

    /**
     * Subscription 복원은 더 이상 지원하지 않는다. (Deprecated)<br>
     * Subscription restore is no longer supported.
     *
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result
     * @return 요청 결과를 반환한다.(API에서 지원하지 않을시 {@link IAPResult.IAPResponse#NO_SUPPORTED_API NO_SUPPORTED_API} 반환)
     */
    @Deprecated
    public static int restoreSubscriptions(final OnRestoreSubscriptionsListener listener) {
        com.zalvovan.Log.APICalled("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                "Parameters\nlistener : " + listener);
        IAPResult.IAPResponse response = IAPResult.IAPResponse.NO_SUPPORTED_API;
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            response = IAPResult.IAPResponse.PARAMETER_INVALIDATE;
            com.zalvovan.Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result);
            com.zalvovan.Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", result.toString());
        } else {
            com.zalvovan.Log.w(TAG, "Subscription restore is deprecated as of v4.9.0.1.");
            listener.onRestoreSubscriptions(new IAPResult(response.getResponse(), "Subscription restore is deprecated as of v4.9.0.1."), new ArrayList<>());
        }

        return response.getResponse();
    }

    /**
     * Subscription 상태 조회는 더 이상 지원하지 않으며 빈 목록을 전달한다. (Deprecated)<br>
     * Subscription status is no longer supported; an empty list is delivered.
     *
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result
     * @return 요청 결과를 반환한다.<br>Return request result.
     */
    @Deprecated
    public static int getSubscriptionStatus(final OnGetSubscriptionStatusListener listener) {
        com.zalvovan.Log.APICalled("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                "Parameters\nlistener : " + listener);
        IAPResult.IAPResponse response;
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            response = IAPResult.IAPResponse.PARAMETER_INVALIDATE;
            com.zalvovan.Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result);
            com.zalvovan.Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", result.toString());
        } else {
            com.zalvovan.Log.w(TAG, "Subscription status get is is deprecated as of v4.9.0.1.");
            IAPResult result = null;
            response = IAPResult.IAPResponse.RESPONSE_OK;
            result = new IAPResult(response.getResponse());
            com.zalvovan.Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", result.toString());
            listener.onGetSubscriptionStatus(result, new ArrayList<>());
        }
        return response.getResponse();
    }

    /**
     * 남아 있는 거래 목록을 요청한다. (Deprecated)<br>
     * Request the remaining transactions.
     *
     * @param activity 요청 컨텍스트 (사용되지 않음)<br>Context (ignored)
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result
     */
    @Deprecated
    public static void getRemainTransactions(Context activity, OnGetRemainTransactionsListener listener) {
        getRemainTransactions(listener);
    }

    /**
     * 남아 있는 거래 목록을 요청한다.<br>
     * Request the remaining transactions.
     *
     * @param listener 요청 결과 처리를 위한 리스너<br>Listener for handling result
     * @return 요청 결과를 반환한다.<br>Return request result.<br>
     * {@link IAPResult.IAPResponse#RESPONSE_OK RESPONSE_OK}<br>
     * {@link IAPResult.IAPResponse#PARAMETER_INVALIDATE PARAMETER_INVALIDATE}
     */
    public static int getRemainTransactions(final OnGetRemainTransactionsListener listener) {
        com.zalvovan.Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                "Parameters\nlistener : " + listener);
        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result);
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", result.toString());
            return result.getResponse();
        }

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();

        if (applicationContext == null) {
            String msg = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.";
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), msg);
            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result);
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", result.toString());
            listener.onGetRemainTransactions(result, null);
            return result.getResponse();
        }

        GooglePlayIAPImpl.getInstance().getRemainTransactions(applicationContext, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(final IAPResult result, final List<Purchase> purchases) {
                Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result.toString());
                            com.zalvovan.Log.d(TAG, "purchases: " + (purchases == null ? "null" : purchases.size()));
                            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", result.toString());
                            LogManager.sendGetRemainLog(ActivityManager.getInstance().getApplicationContext(), result, purchases);
                            listener.onGetRemainTransactions(result, purchases);
                        }
                    });
                }
            }
        });
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onCreatedSession() {
        GooglePlayIAPImpl.getInstance().createIAP();
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            Utility.initADID(activity);
            Utility.initAppSetId(activity);
            LogManager.sendVersionLog(activity, "IAP", getVersion(), ConfigurationImpl.getInstance().getGameCode());
            LogManager.sendVersionLog(activity, "IAP_googleplay", GooglePlayIAPImpl.getInstance().getIapSdkVersion(),
                    ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onUpdatedSession(int state) {
    }

}
