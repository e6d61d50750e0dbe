package net.zalvovan.m.billing.raven;

/**
 * 구매 정보<br>
 * A purchase: the transaction of the game server and what the market returned for it.
 */
public interface Purchase {
    long getTransactionId();

    void setTransactionId(long transactionId);

    String getProductId();

    String getToken();

    /**
     * @return 마켓 원본 JSON (Base64)<br>The market's original JSON, Base64 encoded
     */
    String getPurchaseData();

    int getPurchaseState();

    String getTransactionIdOnMarket();

    String getStoreType();

    long getAmountMicrosOnMarket();

    String getCurrencyCodeOnMarket();

    String getApplicationId();

    String toJSONString();
}
