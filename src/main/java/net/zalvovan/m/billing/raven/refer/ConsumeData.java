/*
 * Turns a server's reply into a result code, a list of Result rows and a list of Purchase objects.
 * The constructor sets the purchase flag and then runs processResponse, which reads resCode first
 * and only then walks the results array; the flag decides which rows also become purchases.
 * Failures are kept as negative codes instead of being thrown: -9000 for an empty reply, -9999
 * when the reply is not a JSON object, and -999 when the results array can't be fully read.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeData {
    public static final String TAG = "ConsumeData";
    /**
     * parseResultCode gives -1 when resCode is absent or not a number; 0 means the server reported
     * success.
     */
    private int resultCode = -1;
    private boolean purchase;
    private List<Purchase> purchases;
    private List<Result> results;

    /**
     * One row of the results array; transactionId holds the origin id when present, else the plain
     * transaction id, and originalTransactionId is filled in after construction.
     */
    public class Result {
        public long transactionId;
        public long originalTransactionId;
        public int result;
        public String expiryDatetime;
        public int paymentState;

        public Result(long aTransactionId, int aResult, String aExpiryDatetime, int aPaymentState) {
            transactionId = aTransactionId;
            result = aResult;
            expiryDatetime = aExpiryDatetime;
            paymentState = aPaymentState;
        }
    }

    /**
     * A JSONException here comes from a reply that is not a JSON object; processResponse turns it
     * into -9999.
     */
    private int parseResultCode(String serverResponse) throws JSONException {
        int code = -1;
        if (serverResponse != null || serverResponse.length() > 0) {
            JSONObject jsonObject = new JSONObject(serverResponse);
            if (jsonObject.has("resCode")) {
                code = jsonObject.optInt("resCode", -1);
            }
        }
        return code;
    }

    /**
     * Builds one Result per element of the results array. Missing keys fall back to result -1,
     * expiry "0" and payment state -1, and an id that fails Long.parseLong is logged and left at
     * 0. If the array is missing or an element is not an object, the rows parsed so far are
     * returned and resultCode becomes -999, overwriting the code read earlier.
     */
    private List<Result> parseResults(String serverResponse) {
        List<Result> results = new ArrayList<Result>();
        JSONArray jsonResults = null;
        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            jsonResults = jsonObject.getJSONArray("results");
            for (int i = 0; i < jsonResults.length(); i++) {
                JSONObject jsonItem = jsonResults.getJSONObject(i);
                // 최초 거래번호가 있으면 우선 사용하고, 없으면 거래번호를 사용한다.
                long originalTransactionId = 0;
                if (jsonItem.has(IAPConsts.KEY_ORIGIN_TRANSACTION_ID)) {
                    try {
                        originalTransactionId = Long.parseLong(jsonItem.optString(IAPConsts.KEY_ORIGIN_TRANSACTION_ID, "0"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (jsonItem.has(IAPConsts.KEY_TRANSACTIONID)) {
                    try {
                        originalTransactionId = Long.parseLong(jsonItem.optString(IAPConsts.KEY_TRANSACTIONID, "0"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                int result = jsonItem.optInt("result", -1);
                String expiryDatetime = jsonItem.optString(IAPConsts.KEY_EXPIRYDATETIME, "0");
                int paymentState = jsonItem.optInt(IAPConsts.KEY_PAYMENTSTATE, -1);

                Result data = new Result(originalTransactionId, result, expiryDatetime, paymentState);

                // Reset so a row without originalTransactionId gets 0 rather than the id chosen
                // above.
                originalTransactionId = 0;
                if (jsonItem.has(IAPConsts.KEY_ORIGINAL_TRANSACTION_ID)) {
                    try {
                        originalTransactionId = Long.parseLong(jsonItem.optString(IAPConsts.KEY_ORIGINAL_TRANSACTION_ID, "0"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                data.originalTransactionId = originalTransactionId;

                results.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultCode = -999;
        }

        return results;
    }

    private void processResponse(String serverResponse) {
        if (TextUtils.isEmpty(serverResponse)) {
            resultCode = -9000;
        } else {
            try {
                resultCode = parseResultCode(serverResponse);

                // Success path: every row goes to results, but in purchase mode only rows whose
                // result is 0, 2, 8 or 800 to 810 also become purchases; result 805 becomes a
                // purchase while result 3 is only recorded. Outside purchase mode every row
                // becomes a purchase.
                if (resultCode == 0) {
                    List<Result> parsedResults = parseResults(serverResponse);
                    if (parsedResults.size() > 0) {
                        for (Result result : parsedResults) {
                            if (result.result == 0 ||
                                    result.result == 2 ||
                                    result.result == 8 ||
                                    (result.result >= 800 && result.result <= 810) ||
                                    !purchase) {
                                PurchaseImpl data = new PurchaseImpl();
                                data.setTransactionId(result.transactionId);
                                data.setPaymentState(result.paymentState);
                                purchases.add(data);
                            }
                            this.results.add(result);
                        }
                    }
                } else {
                    // Failure path: rows still become purchases and results when not in purchase
                    // mode; in purchase mode both lists stay empty.
                    if (!purchase && resultCode != 0) {
                        List<Result> parsedResults = parseResults(serverResponse);
                        if (parsedResults.size() > 0) {
                            for (Result result : parsedResults) {
                                PurchaseImpl data = new PurchaseImpl();
                                data.setTransactionId(result.transactionId);
                                data.setPaymentState(result.paymentState);
                                purchases.add(data);
                                this.results.add(result);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                resultCode = -9999;
            }
        }
    }

    /**
     * The lists are created before processResponse because it appends into them.
     */
    public ConsumeData(boolean isPurchase, String serverResponse) {
        Log.d(TAG, "isPurchase : " + isPurchase + "\nserverResponse : " + serverResponse);

        purchases = new ArrayList<>();
        results = new ArrayList<>();

        purchase = isPurchase;
        processResponse(serverResponse);
    }

    /**
     * Reads a wrapper object with isPurchased (false when absent) and serverResponse (empty when
     * absent, which yields -9000).
     */
    public static ConsumeData getObject(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        boolean isPurchase = jsonObject.optBoolean("isPurchased");
        String serverResponse = jsonObject.optString("serverResponse");
        ConsumeData data = new ConsumeData(isPurchase, serverResponse);

        return data;
    }

    /**
     * Returns the live list, not a copy; getResults does the same.
     */
    public List<Purchase> getConsumeData() {
        return purchases;
    }

    public int getResult() {
        return resultCode;
    }

    public List<Result> getResults() {
        return results;
    }

    public boolean isPurchase() {
        return purchase;
    }

    /**
     * Replaces the contents of the existing list in place, so a list obtained earlier from
     * getConsumeData shows the new entries.
     */
    public void setConsumeData(List<Purchase> purchases) {
        this.purchases.clear();
        this.purchases.addAll(purchases);
    }
}
