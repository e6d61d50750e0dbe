package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieHelper {

	private static final String[] ZALVOVAN_DOMAINS = {
			".zalvovan.net", "zalvovan.net", ".zalvovan.com", "zalvovan.com", ".zalvovan.com.cn", "zalvovan.com.cn"};

	public static void startSync(Context context) {
		CookieManager.getInstance().setAcceptCookie(true);
	}

	public static void setCookie(Context context, String domain, String key, String value) {
		startSync(context);
		CookieManager.getInstance().setCookie(domain, key + "=" + value + "; path=/; domain=" + domain);
		CookieManager.getInstance().flush();
	}

	public static void clearZalvovanCookie(Context context, String key) {
		startSync(context);
		for (String domain : ZALVOVAN_DOMAINS)
			CookieManager.getInstance().setCookie(domain, key + "=; path=/; domain=" + domain + "; expires=Thu, 01 Jan 1970 00:00:00 GMT");
		CookieManager.getInstance().flush();
	}
}
