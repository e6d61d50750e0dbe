package net.zalvovan.m.billing.raven.pay;

public class PayConstants {

	/**
	 * JS Function Name
	 */
	public static final String JS_RESP_FUNCTION__RES_PAY = "responsePay";
	
	/**
	 * JS Function Name
	 */
	public static final String JS_RESP_FUNCTION__SHOW_MSG = "showMessage";
	
	/**
	 * HTTP Key : storeType
	 */
	public static final String HTTP_KEY__STORE_TYPE = "storeType";
	
	/**
	 * HTTP Key  : userAccount
	 */
	public static final String HTTP_KEY__USER_ACCOUNT = "userAccount";
	
	/**
	 * HTTP Key  : gameCd
	 */
	public static final String HTTP_KEY__GAME_CD = "gameCd";
	
	/**
	 * HTTP Key  : osCd
	 */
	public static final String HTTP_KEY__OS_CD = "osCd";
	
	/**
	 * HTTP Key  : orientaion
	 */
	public static final String HTTP_KEY__ORIENTATION = "orientaion";
	
	/**
	 * HTTP Key  : languageCd
	 */
	public static final String HTTP_KEY__LANG_CD = "languageCd";
	
	/**
	 * JSONString Key : fraudTid
	 */
	public static final String IAP_REGIST_KEY__FTID = "fraudTid";
	
	/**
	 * DEVICE ORIENTATION CODE : landscape
	 */
	public static final String DEVICE_ORIENTATION__LANDSCAPE = "L";
	
	/**
	 * DEVICE ORIENTATION CODE : portrait
	 */
	public static final String DEVICE_ORIENTATION__PORTRAIT = "P";
	
	/**
	 * OS CD : android
	 */
	public static final String OS_CODE__AOS = "AOS";
	
	/**
	 * Proxy Host 주소 설정에 필요한 Manifest Meta-data key name
	 */
	public static final String PROXY_HOST__META_KEY = "net.zalvovan.m.billing.raven.proxy.host";
	
	/**
	 * Proxy Dev Host 설정값
	 */
	public static final String PROXY_HOST__DEV = "https://dev-proxy.example";
	
	/**
	 * Proxy Commercial Host 설정값
	 */
	public static final String PROXY_HOST__REL = "https://proxy.example";
	
	/**
	 * 등록 요청하는 Proxy Server Sub-Url
	 */
	public static final String PROXY_URL__REGIST = "regist";
	
	/**
	 * 구매 확인 요청하는 Proxy Server Sub-Url
	 */
	public static final String PROXY_URL__VERIFY = "verify";
	
	/**
	 * 결제 성공 메시지 I18N Name
	 */
	public static final String ALERT_MSG_PAY__SUCC = "SDK.PS";
	
	/**
	 * 결제 실패 메시지 I18N Name
	 */
	public static final String ALERT_MSG_PAY__FAIL = "SDK.PF";
	
	/**
	 * 결제 실패[잔여내역 복원 필요] 메시지 I18N Name
	 */
	public static final String ALERT_MSG_PAY__FAIL__NEED_REMAIN = "SDK.PF_01";
	
	/**
	 * 결제 대기 메시지 I18N Name
	 */
	public static final String ALERT_MSG_PAY__PENDING = "SDK.PP";
	
}
