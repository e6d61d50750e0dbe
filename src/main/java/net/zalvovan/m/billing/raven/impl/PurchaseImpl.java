package net.zalvovan.m.billing.raven.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구매 정보 구현: 게임 서버의 거래번호와 마켓 구매 정보를 담고 JSON 으로 저장/복원된다.<br>
 * A purchase: the game server's transaction and the market's purchase, stored and restored as JSON.
 */
public class PurchaseImpl implements Purchase {
    private long transactionId = 0L;
    private String productId = "";
    private String token = "";
    private String itemType = "";
    private String applicationId = "";
    private String transactionIdOnMarket = "";
    private String purchaseData = "";
    private String signature = "";
    private String currencyCodeOnMarket = "";
    private long amountMicrosOnMarket = 0L;
    private int purchaseState = 0;
    private int paymentState = -1;
    private String adid = Utility.getADID();
    private String appSetId = Utility.getAppSetId();
    private boolean acknowledged = false;
    private String developerPayload = "";

    public PurchaseImpl() {
    }

    public PurchaseImpl(long transactionId, String productId) {
        this.transactionId = transactionId;
        this.productId = productId;
    }

    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) {
        List<String> products = purchase.getProducts();
        this.productId = products.isEmpty() ? "" : products.get(0);
        this.token = purchase.getPurchaseToken();
        this.applicationId = purchase.getPackageName();
        this.transactionIdOnMarket = purchase.getOrderId() == null ? "" : purchase.getOrderId();
        this.purchaseData = Base64.encodeToString(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        this.signature = purchase.getSignature();
        this.purchaseState = purchase.getPurchaseState();
        this.acknowledged = purchase.isAcknowledged();
        this.developerPayload = purchase.getDeveloperPayload();
    }

    public PurchaseImpl(JSONObject json) {
        this.transactionId = json.optLong(IAPConsts.KEY_TRANSACTIONID);
        this.productId = json.optString(IAPConsts.KEY_PRODUCTID);
        this.token = json.optString(IAPConsts.KEY_TOKEN);
        this.itemType = json.optString(IAPConsts.KEY_ITEM_TYPE);
        this.applicationId = json.optString(IAPConsts.KEY_APPID);
        this.transactionIdOnMarket = json.optString(IAPConsts.KEY_TRANSACTIONID_ONMARKET);
        this.purchaseData = json.optString(IAPConsts.KEY_PURCHASEDATA);
        this.signature = json.optString(IAPConsts.KEY_SIGNATURE);
        this.currencyCodeOnMarket = json.optString(IAPConsts.KEY_CURRENCY_CODE_ONMARKET);
        this.amountMicrosOnMarket = json.optLong(IAPConsts.KEY_AMOUNT_MICROS_ONMARKET);
        this.purchaseState = json.optInt(IAPConsts.KEY_PURCHASE_STATE);
        this.paymentState = json.optInt(IAPConsts.KEY_PAYMENTSTATE, -1);
        this.adid = json.optString(IAPConsts.KEY_ADID);
        this.appSetId = json.optString(IAPConsts.KEY_APPSET_ID);
    }

    public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
        return new JSONObject(purchase.toJSONString());
    }

    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put(IAPConsts.KEY_TRANSACTIONID, transactionId);
            json.put(IAPConsts.KEY_PRODUCTID, productId);
            json.put(IAPConsts.KEY_TOKEN, token);
            json.put(IAPConsts.KEY_STORE_TYPE, getStoreType());
            json.put(IAPConsts.KEY_ITEM_TYPE, itemType);
            json.put(IAPConsts.KEY_APPID, applicationId);
            json.put(IAPConsts.KEY_TRANSACTIONID_ONMARKET, transactionIdOnMarket);
            json.put(IAPConsts.KEY_PURCHASEDATA, purchaseData);
            json.put(IAPConsts.KEY_SIGNATURE, signature);
            json.put(IAPConsts.KEY_CURRENCY_CODE_ONMARKET, currencyCodeOnMarket);
            json.put(IAPConsts.KEY_AMOUNT_MICROS_ONMARKET, amountMicrosOnMarket);
            json.put(IAPConsts.KEY_PURCHASE_STATE, purchaseState);
            json.put(IAPConsts.KEY_PAYMENTSTATE, paymentState);
            json.put(IAPConsts.KEY_ADID, adid);
            json.put(IAPConsts.KEY_APPSET_ID, appSetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getPurchaseData() {
        return purchaseData;
    }

    @Override
    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String getTransactionIdOnMarket() {
        return transactionIdOnMarket;
    }

    @Override
    public String getStoreType() {
        return IAP.getStoreType();
    }

    @Override
    public long getAmountMicrosOnMarket() {
        return amountMicrosOnMarket;
    }

    @Override
    public String getCurrencyCodeOnMarket() {
        return currencyCodeOnMarket;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setCurrencyCodeOnMarket(String currencyCodeOnMarket) {
        this.currencyCodeOnMarket = currencyCodeOnMarket;
    }

    public void setAmountMicrosOnMarket(long amountMicrosOnMarket) {
        this.amountMicrosOnMarket = amountMicrosOnMarket;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }
}
