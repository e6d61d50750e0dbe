package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

@Deprecated
public class DeepLinkProxy extends Activity {
	private void sendDeepLinkResult(Map<String, String> arguments, IAPResult result, Map<String, String> params) {
		try {
			String gameCode = arguments.get("gameCode");
			String callbackUri = arguments.get("callbackUri");

			// Returning here still runs the finally block, so the activity finishes without
			// opening anything.
			if (TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(callbackUri)) {
				Log.d("DeepLinkProxy", "sendDeepLink fail : invalid params");
				return;
			}

			Uri.Builder uriBuilder = new Uri.Builder();
			// The scheme is the fixed prefix "nm" joined to the game code.
			uriBuilder.scheme("nm" + gameCode);

			// callbackUri를 authority와 path로 나눠 설정
			applyCallbackUri(uriBuilder, callbackUri);

			// result
			uriBuilder.appendQueryParameter("resultCode", Integer.toString(result.getResponse()));
			uriBuilder.appendQueryParameter("resultMsg", result.getMessage());

			// additional data
			if (null != params && params.size() > 0) {
				for (String key : params.keySet()) {
					uriBuilder.appendQueryParameter(key, params.get(key));
				}
			}

			Uri url = uriBuilder.build();
			Log.d("DeepLinkProxy", "sendDeepLink : " + url.toString());

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(url);
			startActivity(intent);
		}
		catch (Exception ex) {
			// Any failure, such as no app handling the URI, is only logged, and finish still
			// follows.
			ex.printStackTrace();
		}
		finally {
			Log.d("DeepLinkProxy", "finish DeepLinkProxy Activity : " + this.isFinishing());
			this.finish();
		}
	}

	private Uri.Builder applyCallbackUri(Uri.Builder uriBuilder, String callbackUri) {
		// Splits at the first slash only: "host/a/b" gives authority "host" and path "a/b", "/p"
		// leaves the authority unset, and "host/" leaves the path unset.
		if (callbackUri.contains("/")) {
			String authority = callbackUri.substring(0, callbackUri.indexOf('/'));
			String path = callbackUri.substring(callbackUri.indexOf('/') + 1, callbackUri.length());

			if (!TextUtils.isEmpty(authority)) {
				uriBuilder.authority(authority);
			}
			if (!TextUtils.isEmpty(path)) {
				uriBuilder.path(path);
			}
		}
		else {
			uriBuilder.authority(callbackUri);
		}

		return uriBuilder;
	}

	public Map<String, String> getQueryParameters(Uri uri) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (String name : uri.getQueryParameterNames()) {
				// For a repeated name, only the first value is kept.
				map.put(name, uri.getQueryParameter(name));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("DeepLinkProxy", "DeepLinkProxy onCreate");
		super.onCreate(savedInstanceState);

		Map<String, String> paramMap = new HashMap<String, String>();
		// The result is fixed, whatever the incoming URI holds.
		IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);

		Intent intent = getIntent();
		if (null != intent) {
			Uri uri = intent.getData();
			if (null != uri) {
				paramMap = getQueryParameters(uri);
			}
		}

		// Null extra params mean only resultCode and resultMsg are added to the reply.
		sendDeepLinkResult(paramMap, iapResult, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("DeepLinkProxy", "DeepLinkProxy onDestroy");
	}
}
