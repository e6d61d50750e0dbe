/*
 * String keys used in billing JSON requests and replies, plus fixed code values for zones, the
 * store type, the item types and the subscription product type code.
 */
package net.zalvovan.m.billing.raven.refer;

public class IAPConsts {

    public static final String PROVIDE_TYPE_PUP = "PUP";

    /**
     * 상품 정보를 설명하기 위한 상수.
     */
    /* REQUEST & RESPONSE */
    public static final String PARAM_REQ_GAME_CD = "gameCode";
    public static final String PARAM_REQ_LIST = "param";
    public static final String PARAM_REQ_BODY = "body";

    /* DATA */
    public static final String KEY_ITEMID = "itemId";
    public static final String KEY_PRODUCTID = "productId";
    /**
     * ConsumeData reads this key for a row's transaction id only when originTransactionId is
     * absent.
     */
    public static final String KEY_TRANSACTIONID = "transactionId";
    public static final String KEY_TOKEN = "token";

    public static final String KEY_PLATFORM_ID = "platformId";      // 플랫폼아이디
    public static final String KEY_STORE_TYPE = "storeType";        // 스토어구분
    public static final String KEY_RECEIPT = "receiptData";         // 구매내역요약
    public static final String KEY_PURCHASEDATA = "purchaseData";    // JSON STRING
    public static final String KEY_SIGNATURE = "signature";          // 전자서명
    public static final String KEY_IS_PLAYBILLING = "isPlayBilling";   // PlayBilling 여부
    public static final String KEY_ORIGIN_SUBS_KEY = "originSubsKey";
    public static final String KEY_APPSET_ID = "appSetId";

    public static final String KEY_ITEM_TYPE = "itemType";          //	아이템구분자
    public static final String KEY_APPID = "applicationId";     // app ID
    public static final String KEY_NMDEVICE_KEY = "nmDeviceKey";
    public static final String KEY_IP_ADDR = "ipaddr";
    public static final String KEY_SDK_VER = "sdkVer";

    public static final String KEY_CURRENCY_CODE_ONMARKET = "currencyCodeOnMarket";        // 구매통화(결제화폐)
    public static final String KEY_AMOUNT_MICROS_ONMARKET = "amountMicrosOnMarket";        // 구매금액(결제금액)

    public static final String KEY_ORIGINAL_JSON_ONMARKET = "originalJsonOnMarket";        // 마켓 원본 JSON 데이터
    public static final String KEY_TRANSACTIONID_ONMARKET = "marketTID";        // 마켓별 트랜젝션 아이디

    public static final String KEY_KIND_TYPE = "kindType";

    /**
     * Differs from KEY_ORIGIN_TRANSACTION_ID only in spelling; ConsumeData reads this one into
     * Result.originalTransactionId and the other into Result.transactionId.
     */
    public static final String KEY_ORIGINAL_TRANSACTION_ID = "originalTransactionId";        // 원 구매시 생성된 거래번호.

    // Subscription
    public static final String KEY_ORIGIN_TRANSACTION_ID = "originTransactionId";           // 최초 구매 거래번호
    /**
     * ConsumeData keeps this value as a string and uses "0" when it is missing.
     */
    public static final String KEY_EXPIRYDATETIME = "expiryTimeMillis";                     // 상품 구독 만료.

    // Subscription Upgrade / Downgrade
    public static final String KEY_SUBSCRIPTION_GROUPID = "groupId";    // ProductId - SubsGroupId Matching.
    public static final String KEY_OLD_SKU = "oldSku";        //	변경 전 상품코드

    /* 결제 상태 */
    public static final String KEY_PAYMENTSTATE = "paymentState";

    /* 구매 상태 */
    public static final String KEY_PURCHASE_STATE = "purchaseState";

    /* 구독 상태값 */
    public static final String KEY_SUBSCRIPTION_STATE = "subscriptionState";

    public static final String KEY_ADID = "adid";

    public static final String ZONE_TYPE__DEV = "dev";
    public static final String ZONE_TYPE__REL = "real";

    public static final String STORE_TYPE_GOOGLEPLAY = "googleplay";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * IAPSku's JSON constructor maps this code, compared ignoring case, to ITEM_TYPE_SUBS and any
     * other code to ITEM_TYPE_INAPP.
     */
    public static final String PRODUCT_TYPE_CD_SUBS = "SSP";
}
