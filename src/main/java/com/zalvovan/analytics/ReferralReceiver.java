/*
 * Builds market links that carry a URL-encoded referrer parameter holding a service name and an ad
 * key, and receives broadcasts that it now only logs. makeReferralUrl is static and works on its
 * own, and onReceive never reads the intent.
 */
package com.zalvovan.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * google game marketのreferrer機能に貢献するBroadcastReceiver
 */

@Deprecated
public class ReferralReceiver extends BroadcastReceiver { 
	final static String TAG = "REFERRER";
	
	/**
	 * referrer機能可能なurl生成
	 * 
	 * @param baseUrl google game market url
	 * @param adKey referrerに追加するadKey
	 * @return referrerが生成されたようurl
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static String makeReferralUrl(String baseUrl, int adKey) {
		// Null or empty input is handed back unchanged, so callers get exactly what they passed.
		if(TextUtils.isEmpty(baseUrl)) {
			Log.d(TAG, "url is null or empty.");
			return baseUrl;
		}
		
		// The scheme text is searched anywhere in the string, and any URL without it passes
		// through as given.
		if(!baseUrl.contains("market://")) {
			Log.d(TAG, "google market이 아니므로 referrer를 추가하지 않습니다.");
			return baseUrl;
		}
		
		StringBuilder referralData = new StringBuilder();
		
		referralData.append("serviceName=");
		referralData.append("netmarbles");
		referralData.append("&adKey=" + adKey);
		
		String referralDataEncoded = referralData.toString();
		try {
			// The whole key=value string is encoded, so '=' and '&' become %3D and %26 and both
			// pairs sit inside one referrer value; with adKey 7 it ends in %26adKey%3D7. If UTF-8
			// were unsupported, the raw string is kept.
			referralDataEncoded = URLEncoder.encode(referralData.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		StringBuilder referralUrl = new StringBuilder(baseUrl);
		referralUrl.append("&referrer=" + referralDataEncoded);
		
		Log.d(TAG, "referralUrl : " + referralUrl.toString());
		
		return referralUrl.toString();
	}

	/**
	 * 
	 * @deprecated install referrer is not supported since 4.5.2
	 */
	@Deprecated
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Install referrer is not supported since 4.5.2.");
	}
}
