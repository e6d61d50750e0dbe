/*
 * Turns a purchase-verification server response into a checked record and re-serialises it for the
 * next request. The constructor stamps the session player ID and platform code, then parseResponse
 * fills the fields and sets result. Zero in result means the response passed every check, and a
 * negative value names the failed step. toJSONString only produces output for a result of zero, so
 * callers must check getResult or handle a null string.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    public static final String TAG = "PurchaseData";
    private String applicationId = "";
    private String applicationKey = "";
    private String productId = "";
    private String accessToken = "";
    private String platformId = "";
    private String platformCode = "";
    private String accountSeq = "";
    /**
     * Defaults to "KR" and is sent as "CountryCD" unless setCountryCode replaces it.
     */
    private String countryCode = "KR";
    private String urlInfo = "";
    private String productTypeCd = "";
    private String provideTypeCd = "";
    private String currencyUnit = "";
    private String itemId = "";
    /**
     * "D" unless the response supplies kindType; "P" requires subscription group fields.
     */
    private String kindType = "D";
    private long transactionId = 0L;
    private int amount = 0;
    /**
     * -1 before parsing; parseResponse sets it on every path, to 0 on success or to one of the
     * negative codes below.
     */
    private int result = -1;
    private String subscriptionGroupId = "";
    private int subscriptionGroupLevel = -1;

    @Deprecated
    public PurchaseData(String strPlatformId, String strPlatformCode, String serverResponse) {
        this(serverResponse);
    }

    public PurchaseData(String serverResponse) {
        // accountSeq and platformId both start as the session player ID and are sent as
        // accountSeq, userId and platformId.
        this.accountSeq = this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "NM";
        Log.d("PurchaseData", "serverResponse : " + serverResponse);
        parseResponse(serverResponse);
    }

    private void parseResponse(String serverResponse) {
        // An empty or null response gives -9000 without attempting to parse.
        if (TextUtils.isEmpty(serverResponse)) {
            this.result = -9000;
            return;
        }

        try {
            JSONObject json = new JSONObject(serverResponse);
            // A missing resCode counts as -9001; any non-zero code stops parsing, leaving the
            // other fields at their defaults.
            if ((this.result = json.optInt("resCode", -9001)) != 0) {
                return;
            }

            try {
                // A non-numeric transactionId leaves it at 0 and parsing continues.
                this.transactionId = Long.parseLong(json.optString("transactionId", "0"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            this.applicationId = json.optString("applicationId");
            this.productId = json.optString("productId");
            // A top-level amount is read first but Etc01, when present, replaces it.
            this.amount = json.optInt("amount");
            this.currencyUnit = json.optString("currencyUnit");
            this.applicationKey = json.optString("applicationKey");
            this.urlInfo = json.optString("urlInfo");
            this.productTypeCd = json.optString("productTypeCd");
            this.provideTypeCd = json.optString("provideTypeCd");
            // A non-object Etc01 throws JSONException and ends in -9999.
            if (json.has("Etc01")) {
                JSONObject Etc01 = json.getJSONObject("Etc01");
                // strMac wins over token when both keys exist.
                if (Etc01.has("strMac")) {
                    this.accessToken = Etc01.optString("strMac");
                } else if (Etc01.has("token")) {
                    this.accessToken = Etc01.optString("token");
                }
                try {
                    // Etc01 without an amount key yields "0", so amount becomes 0 even if the top
                    // level had one.
                    this.amount = Integer.parseInt(Etc01.optString("amount", "0"));
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            this.itemId = json.optString("itemId");
            if(json.has("kindType")) {
                this.kindType = json.optString("kindType");
                // Subscription purchases need both group keys; a non-integer level throws
                // JSONException and ends in -9999.
                if(this.kindType.equals("P")) {
                    if(json.has("subscriptionGroupId") && json.has("subscriptionGroupLevel")) {
                        this.subscriptionGroupId = json.getString("subscriptionGroupId");
                        this.subscriptionGroupLevel = json.getInt("subscriptionGroupLevel");
                    } else {
                        this.result = -9006;
                        return;
                    }
                }
            }

            // This check follows the kindType check, so a "P" response missing group data reports
            // -9006 even when applicationId is also empty.
            if (TextUtils.isEmpty(this.applicationId)) {
                this.result = -9003;
                return;
            }
            // Last check, so no return is needed; a response that reaches past here with both IDs
            // keeps result 0.
            if (TextUtils.isEmpty(this.productId)) {
                this.result = -9005;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.result = -9999;
        }
    }

    /**
     * Unwraps the "serverResponse" string field; if it is absent the empty string leads to result
     * -9000.
     */
    public static PurchaseData getObject(String data) throws JSONException {
        JSONObject obj = new JSONObject(data);

        String serverResponse = obj.optString("serverResponse");

        return new PurchaseData(serverResponse);
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getKindType() {
        return this.kindType;
    }

    public String getPlatformCode() {
        return this.platformCode;
    }

    public String getPlatformId() {
        return this.platformId;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getProvideTypeCd() {
        return this.provideTypeCd;
    }

    public int getResult() {
        return this.result;
    }

    public String getSubscriptionGroupId() {
        return this.subscriptionGroupId;
    }

    public int getSubscriptionGroupLevel() {
        return this.subscriptionGroupLevel;
    }

    public long getTransactionId() {
        return this.transactionId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountSeq(String accountSeq) {
        this.accountSeq = accountSeq;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Returns null for any non-zero result or a put failure; userId and platformId carry the same
     * value.
     */
    public String toJSONString() {
        JSONObject json;
        if (this.result != 0) {
            return null;
        }
        json = new JSONObject();
        try {
            json.put("transactionId", this.transactionId);
            json.put("applicationId", this.applicationId);
            json.put("productId", this.productId);
            json.put("itemId", this.itemId);
            json.put("accountSeq", this.accountSeq);
            json.put("userId", this.platformId);
            json.put("amount", this.amount);
            json.put("applicationKey", this.applicationKey);
            json.put("accessToken", this.accessToken);
            json.put("platformCode", this.platformCode);
            json.put("platformId", this.platformId);
            json.put("CountryCD", this.countryCode);
            json.put("urlInfo", this.urlInfo);
            json.put("productTypeCd", this.productTypeCd);
            json.put("currencyUnit", this.currencyUnit);
            json.put("kindType", this.kindType);
            json.put("subscriptionGroupId", this.subscriptionGroupId);
            json.put("subscriptionGroupLevel", this.subscriptionGroupLevel);
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json.toString();
    }
}
