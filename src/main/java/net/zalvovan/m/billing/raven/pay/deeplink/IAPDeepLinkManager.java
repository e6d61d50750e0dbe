package net.zalvovan.m.billing.raven.pay.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public class IAPDeepLinkManager {
	private final static String logTag = IAPDeepLinkManager.class.getName();

	/**
	 * 구매 결과 URL을 생성한다.
	 * @param iapHost 결과 URL의 host
	 * @param result 구매 결과
	 * @param productCode 구매한 상품 코드
	 * @return 구매 결과 URL
	 */
	public static Uri getPurchaseResultUri(String iapHost, IAPResult result, String productCode) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(IAPDeepLinkManager.getScheme());
		builder.authority(iapHost);
		builder.path("purchaseResult");
		builder.appendQueryParameter("resultCode", String.valueOf(result.getResponse()));
		builder.appendQueryParameter("resultMessage", result.getMessage());
		builder.appendQueryParameter("productCode", productCode);
		Uri url = builder.build();
		Log.i(logTag, url.toString());
		return url;
	}

	/**
	 * 보상 URL을 생성한다.
	 * @return 보상 URL
	 */
	public static Uri getRewardUri() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(IAPDeepLinkManager.getScheme());
		builder.authority("app.event.manager");
		builder.path("reward");
		Uri url = builder.build();
		Log.i(logTag, url.toString());
		return url;
	}

	/**
	 * 게임코드에 따라서 scheme를 같이 반환해준다.
	 * @return deeplink에 사용할 scheme
	 */
	public static String getScheme() {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return "nm" + config.getGameCode();
	}

	/**
	 * deep link를 실행한다.
	 * @param url deeplink url
	 */
	public static void startDeepLink(Uri url) {
		if (url == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(url);
		if (url.getScheme().equals(IAPDeepLinkManager.getScheme())) {
			ActivityManager.getInstance().onNewIntent(intent);
		}
		else {
			Context context = ActivityManager.getInstance().getApplicationContext();
			try {
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * host와 path 데이타로 DeepLink URL을 생성해서 실행한다.
	 * @param host host 데이타
	 * @param path path 데이타
	 * @param queryParam 쿼리 스트링 데이타
	 * @param filterKeyList 제외시킬 키 리스트
	 */
	public static void startDeepLink(String host, String path, String queryParam, Set<String> filterKeyList) {
		Map<String, String> queryMap = new HashMap<String, String>();
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(IAPDeepLinkManager.getScheme());
		builder.authority(host);
		builder.path(path);

		if (filterKeyList != null && filterKeyList.size() > 0) {
			for (String pair : queryParam.split("&")) {
				String[] keyValue = pair.split("=", 2);
				// '='가 없는 항목(빈 쿼리 포함)은 건너뛴다
				if (keyValue.length < 2) {
					continue;
				}
				if (!filterKeyList.contains(keyValue[0])) {
					queryMap.put(keyValue[0], keyValue[1]);
				}
			}
		}
		else {
			for (String pair : queryParam.split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length < 2) {
					continue;
				}
				queryMap.put(keyValue[0], keyValue[1]);
			}
		}

		if (queryMap.size() > 0) {
			for (Map.Entry<String, String> entry : queryMap.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}

		Uri url = builder.build();
		Log.i(logTag, url.toString());
		IAPDeepLinkManager.startDeepLink(url);
	}
}
