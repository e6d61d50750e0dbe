/*
 * Drives two payment flows and reports every outcome through one OnPayCallback. The pay flow
 * registers the transaction with the server, makes the purchase through IAP, then sends the
 * purchase to the server for verification. The remain flow asks IAP for pending transactions and
 * sends them for verification. A static busy flag lets only one remain query run at a time across
 * all instances. Both flows end in the shared verifyCallback. It keeps only purchases whose ids
 * start with prefixFilter and consumes them on the UI thread. verifyType, set just before each
 * verify request, decides how that callback reads the server result. The start methods overwrite
 * the shared fields, so one instance carries one flow at a time.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransaction {

    /**
     * Records which flow sent the pending verify request so verifyCallback can apply that flow's
     * success rule.
     */
    private enum VerifyType {
        Purchase, Remain
    }

    private VerifyType verifyType;
    /**
     * A purchase is consumed only if its transaction id or original transaction id, as a decimal
     * string, begins with this character.
     */
    private char prefixFilter = '0';

    private Activity activity;
    private TransactionData transactionData;
    private OnPayCallback payCallback;

    /**
     * Both are static, so the busy flag is shared by every PayTransaction instance. It is changed
     * only inside compareAndSetBusy.
     */
    private static final Object lock = new Object();
    private static boolean busy;

    private Network network;

    /**
     * Runs after IAP.purchase. On success it wraps the single purchase in a one-element JSON
     * array, the same shape the remain flow sends, and asks the server to verify it. Otherwise it
     * passes IAP's own result to the caller.
     */
    private OnPurchaseListener purchaseListener = new OnPurchaseListener() {

        @Override
        public void onPurchase(IAPResult iapResult, Purchase purchaseData) {
            try {
                if (iapResult.isSuccess() && purchaseData != null) {
                    Log.d("PayTransaction", "Server verify purchases data : " + purchaseData.toJSONString());
                    // Must be set before sendVerify because verifyCallback reads it to choose the
                    // success rule.
                    verifyType = VerifyType.Purchase;
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchaseData);
                    String data = toJsonArrayString(purchases);
                    network.sendVerify(purchaseData.getApplicationId(), transactionData, data, verifyCallback);
                } else {
                    if (payCallback != null) {
                        payCallback.onPay(iapResult, iapResult.getResponse(), null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (payCallback != null) {
                    IAPResult.IAPResponse response = IAPResult.IAPResponse.EXCEPTION_OCCURE;
                    payCallback.onPay(new IAPResult(response),
                            response.getResponse(), null);
                }
            }
        }
    };

    /**
     * Handles the server's registration reply. Code 0 means the body is parsed as PurchaseData,
     * and a purchase result of 0 starts the IAP purchase. Codes 300 to 309 are reported as
     * RESPONSE_OK with no purchase made. Any other code is reported with that code and the
     * registration error message.
     */
    private OnRegistCallback registCallback = new OnRegistCallback() {

        @Override
        public void onRegist(int resultCode, String responseBody) {
            // A nonzero purchase result inside a code-0 reply is reported as BILL_SERVER_ERROR,
            // and the IAP purchase is not started.
            if (resultCode == 0) {
                try {
                    PurchaseData purchaseData = new PurchaseData(responseBody);
                    int purchaseResult = purchaseData.getResult();

                    if (purchaseResult == 0) {
                        IAP.purchase(purchaseData, purchaseListener);
                    } else {
                        if (payCallback != null) {
                            IAPResult.IAPResponse response = IAPResult.IAPResponse.BILL_SERVER_ERROR;
                            payCallback.onPay(new IAPResult(response),
                                    response.getResponse(), null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (payCallback != null) {
                        IAPResult.IAPResponse response = IAPResult.IAPResponse.EXCEPTION_OCCURE;
                        payCallback.onPay(new IAPResult(response),
                                response.getResponse(), null);
                    }
                }
            } else if (resultCode >= 300 && resultCode < 310) {
                if (payCallback != null) {
                    IAPResult.IAPResponse response = IAPResult.IAPResponse.RESPONSE_OK;
                    payCallback.onPay(new IAPResult(response.getResponse(), response.getMessage()),
                            response.getResponse(), null);
                }
            } else {
                if (payCallback != null) {
                    payCallback.onPay(new IAPResult(resultCode, IAPResult.IAPResponse.BILL_REGIST_ERROR.getMessage()),
                            resultCode, null);
                }
            }
        }
    };

    /**
     * Handles the server's verify reply for both flows. The reply is parsed as ConsumeData, which
     * is filtered by prefix and consumed. The result goes to payCallback, or an error is reported
     * when the reply is rejected or nothing is left to consume.
     */
    private OnVerifyCallback verifyCallback = new OnVerifyCallback() {
        @Override
        public void onVerify(int resultCode, String responseBody) {
            // Purchase replies need code exactly 0. Remain replies pass with any code except -999,
            // the code RegistRequest-style parsing uses for an unreadable body. For example,
            // Remain with code 5 goes on to consume, and Purchase with code 5 goes to the final
            // else.
            if (verifyType == VerifyType.Purchase && resultCode == 0
                    || verifyType == VerifyType.Remain && resultCode != -999) {

                try {
                    final ConsumeData consumeData = new ConsumeData(false, responseBody);
                    List<ConsumeData.Result> results = consumeData.getResults();
                    // Maps each server result's transaction id to its original id, so either id
                    // can be checked against the prefix below.
                    Map<Long, Long> consumeResult = new HashMap<>();
                    if (results != null && results.size() > 0) {
                        for (ConsumeData.Result item : results) {
                            consumeResult.put(item.transactionId, item.originalTransactionId);
                        }
                    }

                    List<Purchase> temp = new ArrayList<>();
                    List<Purchase> purchases = consumeData.getConsumeData();
                    for (Purchase purchase : purchases) {
                        long transactionId = purchase.getTransactionId();
                        long originalTransactionId = consumeResult.get(purchase.getTransactionId());
                        String transactionIdString = Long.toString(transactionId);
                        String originalTransactionIdString = Long.toString(originalTransactionId);
                        // Example with prefixFilter '2': ids 2001/1000 and 1001/2000 are kept, and
                        // 1001/1000 is dropped.
                        if (transactionIdString.charAt(0) == prefixFilter
                                || originalTransactionIdString.charAt(0) == prefixFilter) {
                            Log.d("PayTransaction", "add consumeData - " + transactionId + "(" + originalTransactionId + ")");
                            temp.add(purchase);
                        }
                    }
                    // Replaces the purchase list so only the matching purchases are consumed.
                    consumeData.setConsumeData(temp);

                    if (consumeData.getConsumeData().size() > 0) {
                        // Consumption is started on the UI thread of the activity saved by the
                        // start method.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The Purchase flow reports RESPONSE_OK once consumption finishes,
                                // whatever iapResult the consume step returned.
                                OnConsumeItemsListener consumeListener = new OnConsumeItemsListener() {

                                    @Override
                                    public void onConsumeItems(IAPResult iapResult) {
                                        if (payCallback != null) {
                                            IAPResult.IAPResponse response = IAPResult.IAPResponse.RESPONSE_OK;
                                            payCallback.onPay(new IAPResult(response),
                                                    response.getResponse(), null);
                                        }
                                    }
                                };

                                if (verifyType == VerifyType.Remain) {
                                    // The Remain flow starts from the verify reply code. If that
                                    // code equals RESPONSE_OK's code, the first server result's
                                    // code replaces it. A final OK code reports RESPONSE_OK; any
                                    // other code is reported with the verify error message. The
                                    // consume iapResult is not read.
                                    consumeListener = new OnConsumeItemsListener() {

                                        @Override
                                        public void onConsumeItems(IAPResult iapResult) {
                                            if (payCallback == null) return;
                                            int response = resultCode;

                                            IAPResult.IAPResponse result = IAPResult.IAPResponse.RESPONSE_OK;
                                            if (response == result.getResponse()) {
                                                List<ConsumeData.Result> resultList = consumeData.getResults();
                                                if (resultList != null && resultList.size() > 0) {
                                                    ConsumeData.Result consumeResult = resultList.get(0);
                                                    response = consumeResult.result;
                                                }
                                            }

                                            if (response == result.getResponse()) {
                                                payCallback.onPay(new IAPResult(response),
                                                        result.getResponse(), null);
                                            } else {
                                                payCallback.onPay(new IAPResult(response, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()),
                                                        response, null);
                                            }
                                        }
                                    };
                                }

                                IAP.consumeItems(consumeData, consumeListener);
                            }
                        });
                    } else {
                        // Nothing matched the prefix. The Purchase flow reports the first server
                        // result's code if there is one, and the Remain flow reports
                        // BILL_VERIFY_ERROR's code. In both, the second argument is
                        // BILL_VERIFY_ERROR's code.
                        IAPResult.IAPResponse iapResponse = IAPResult.IAPResponse.BILL_VERIFY_ERROR;
                        int response = iapResponse.getResponse();

                        if (verifyType == VerifyType.Purchase) {
                            List<ConsumeData.Result> resultList = consumeData.getResults();
                            if (resultList != null && resultList.size() > 0) {
                                ConsumeData.Result firstResult = resultList.get(0);
                                response = firstResult.result;
                            }
                        }

                        if (payCallback != null) {
                            payCallback.onPay(new IAPResult(response, iapResponse.getMessage()), iapResponse.getResponse(), null);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (payCallback != null) {
                        IAPResult.IAPResponse response = IAPResult.IAPResponse.EXCEPTION_OCCURE;
                        payCallback.onPay(new IAPResult(response),
                                response.getResponse(), null);
                    }
                }

            } else {
                // A rejected reply carries the server's code in the IAPResult with the verify
                // error message.
                if (payCallback != null) {
                    IAPResult.IAPResponse response = IAPResult.IAPResponse.BILL_VERIFY_ERROR;
                    payCallback.onPay(new IAPResult(resultCode, response.getMessage()),
                            response.getResponse(), null);
                }
            }
        }
    };

    /**
     * Called with false, it takes the flag: if busy is free, it sets it and returns true, and if
     * busy is held, it returns false. Called with true, it releases the flag: if busy is held, it
     * clears it and returns true. The return value is whether busy already equalled the argument.
     */
    private boolean compareAndSetBusy(boolean value) {
        synchronized (lock) {
            boolean current = busy;
            boolean result = current == value;

            if (!current && !value) {
                busy = true;
            } else if (current && value) {
                busy = false;
            }

            return result;
        }
    }

    private boolean isReady() {
        boolean ready = true;
        return ready;
    }

    /**
     * Each purchase's JSON string is parsed back into a JSONObject. Entries that fail to parse are
     * skipped, so the array can be shorter than the list, and an empty list gives "[]".
     */
    private String toJsonArrayString(List<Purchase> remainData) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < remainData.size(); i++) {
            try {
                Purchase purchaseData = remainData.get(i);
                JSONObject jsonObject = new JSONObject(purchaseData.toJSONString());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    private void requestRemainTransactions() {
        // A false return means another remain query still holds the flag; that case is reported as
        // INITIALIZE_FAIL.
        if (compareAndSetBusy(false)) {
            if (isReady()) {
                IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
                    @Override
                    public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchaseList) {
                        try {
                            Log.d("PayTransaction", "onGetRemainTransactions: " + iapResult.getResponse());
                            Log.d("PayTransaction", "message: " + iapResult.getMessage());

                            // The flag is released as soon as IAP answers, before verification, so
                            // a new query may start while this batch is still being verified.
                            compareAndSetBusy(true);

                            if (iapResult.isSuccess() && purchaseList != null
                                    && purchaseList.size() > 0) {
                                // Only the list RemainData returns is verified; it can be smaller
                                // than purchaseList or empty.
                                RemainData remainData = new RemainData(activity, purchaseList);
                                List<Purchase> purchases = remainData.getRemainData();

                                if (purchases != null && purchases.size() > 0) {
                                    String data = toJsonArrayString(purchases);

                                    verifyType = VerifyType.Remain;
                                    // The whole batch is sent under the first purchase's
                                    // application id.
                                    network.sendVerify(purchases.get(0).getApplicationId(), transactionData, data, verifyCallback);
                                    // This return skips the report below, because verifyCallback
                                    // reports the outcome.
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached when the query failed, returned nothing, or left nothing to
                        // verify, or when an exception was caught. IAP's result is passed on with
                        // "0" as the third argument.
                        if (payCallback != null) {
                            payCallback.onPay(iapResult, iapResult.getResponse(), "0");
                        }
                    }
                });
            } else {
                if (payCallback != null) {
                    IAPResult.IAPResponse response = IAPResult.IAPResponse.INITIALIZE_FAIL;
                    payCallback.onPay(new IAPResult(response),
                            response.getResponse(), null);
                }
            }
        } else {
            if (payCallback != null) {
                IAPResult.IAPResponse response = IAPResult.IAPResponse.INITIALIZE_FAIL;
                payCallback.onPay(new IAPResult(response),
                        response.getResponse(), null);
            }
        }
    }

    /**
     * Starts the pay flow by sending the registration. If sendRegist throws right away, the error
     * is reported as EXCEPTION_OCCURE; later outcomes come through registCallback.
     */
    private void requestRegist() {
        try {
            if (isReady()) {
                network.sendRegist(transactionData, registCallback);
            } else {
                if (payCallback != null) {
                    IAPResult.IAPResponse response = IAPResult.IAPResponse.INITIALIZE_FAIL;
                    payCallback.onPay(new IAPResult(response),
                            response.getResponse(), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (payCallback != null) {
                IAPResult.IAPResponse response = IAPResult.IAPResponse.EXCEPTION_OCCURE;
                payCallback.onPay(new IAPResult(response),
                        response.getResponse(), null);
            }
        }
    }

    public PayTransaction() {
        network = new Network();
    }

    public static PayTransaction newInstance() {
        return new PayTransaction();
    }

    /**
     * Only logs. It does not release the busy flag or clear any state.
     */
    @Override
    public void finalize() {
        Log.d("PayTransaction", "calling finalize()");
    }

    /**
     * A null activity or transactionData is reported as PARAMETER_INVALIDATE, and no field is
     * changed. Otherwise the fields are overwritten for this run. A null payCallback means
     * outcomes are silently dropped.
     */
    public void startPayFlow(Activity activity, TransactionData transactionData,
                             char prefixFilter, OnPayCallback payCallback) {
        if (activity == null || transactionData == null) {
            if (payCallback != null) {
                IAPResult.IAPResponse response = IAPResult.IAPResponse.PARAMETER_INVALIDATE;
                payCallback.onPay(new IAPResult(response),
                        response.getResponse(), null);
            }
            return;
        }

        this.activity = activity;
        this.transactionData = transactionData;
        this.prefixFilter = prefixFilter;
        this.payCallback = payCallback;

        requestRegist();
    }

    /**
     * Same checks and field updates as startPayFlow, but it starts with the remain query, which is
     * subject to the shared busy flag.
     */
    public void startRemainFlow(Activity activity, TransactionData transactionData,
                                char prefixFilter, OnPayCallback payCallback) {
        if (activity == null || transactionData == null) {
            if (payCallback != null) {
                IAPResult.IAPResponse response = IAPResult.IAPResponse.PARAMETER_INVALIDATE;
                payCallback.onPay(new IAPResult(response),
                        response.getResponse(), null);
            }
            return;
        }

        this.activity = activity;
        this.transactionData = transactionData;
        this.prefixFilter = prefixFilter;
        this.payCallback = payCallback;

        requestRemainTransactions();
    }

}
