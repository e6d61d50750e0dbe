/*
 * Shared string and character constants for the payment proxy: mode flags, leading characters for
 * transaction ids, the platform code, the deep-link scheme and query-parameter names, and one
 * metadata key name.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

/**
 * 공통상수 정의 클래스.
 */
public class ProxyConstants {

    public static final String MODE_FLAG__DEEPLINK = "DL";
    public static final String MODE_FLAG__NORMAL = "NM";
    public static final String MODE_FLAG__FRAUD = "FR";

    /**
     * Held as char, not String, so each is compared with a single character rather than with a
     * whole string.
     */
    public static final char PAY_TID_PREFIX__DEEPLINK = '6';
    public static final char PAY_TID_PREFIX__REFUND = '5';
    public static final String PAY_PLATFORM_CODE__NM = "zalvovan";

    /* DeepLink 관련 */
    public static final String DEEPLINK_PREFIX__NM_SCHEME = "nm";
    public static final String DEEPLINK_QSTR__CB_URI = "callbackUri";
    public static final String DEEPLINK_QSTR__GAME_CD = "gameCode";
    public static final String DEEPLINK_QSTR__RESULT = "resultCode";
    public static final String DEEPLINK_QSTR__RESULT_MSG = "resultMsg";

    /* Fraud Front 호스트 메타 키 */
    public static final String FRAUD_FRONT_HOME_META_KEY = "net.zalvovan.m.billing.raven.fraud.host";
}
