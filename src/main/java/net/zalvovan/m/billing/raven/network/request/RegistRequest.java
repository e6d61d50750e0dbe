/*
 * Sends a transaction registration to a server as an HTTP POST and reports the outcome through an
 * OnRegistCallback. setParameters builds the form fields from a TransactionData and must run
 * before send, or params is still null. send runs the request through HttpAsyncTask. It then turns
 * the result into one integer code and posts the callback to a Handler captured when send was
 * called.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistRequest {

	private final String url;
	private final OnRegistCallback callback;
	/**
	 * Left null until setParameters runs; each call to setParameters replaces it with a new map.
	 */
	private Map params;

	public RegistRequest(String url, OnRegistCallback callback) {
		this.url = url;
		this.callback = callback;
	}
	
	protected int parseResultCode(String responseBody) {
		Log.d("REGIST", "server response : " + responseBody);

		// -999 is returned for an empty body, for a body that is not a JSON object, and for a body
		// with no "resCode" key.
		int resultCode = -999;
		if (TextUtils.isEmpty(responseBody)) return resultCode;
		try {
			JSONObject responseData = new JSONObject(responseBody);
			resultCode = responseData.optInt("resCode", -999);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultCode;
	}

	public void send() {
		// The callback runs on the looper of the thread that called send, or on the main looper if
		// that thread has none.
		Handler handler = new Handler(Looper.myLooper() == null
				? Looper.getMainLooper() : Looper.myLooper());
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
		httpAsyncTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, final String responseBody) {
				final int resultCode;
				// A transport failure reports the HttpAsyncTask result code instead of parsing the
				// body, but the body is still passed through.
				if (result.isSuccess()) {
					resultCode = parseResultCode(responseBody);
				} else {
					resultCode = result.getCode();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (RegistRequest.this.callback != null) {
							RegistRequest.this.callback.onRegist(resultCode, responseBody);
						}
					}
				});
			}
		});
	}
	
	public void setParameters(TransactionData transactionData) {
		Map params = (this.params = new HashMap<>());

		// A null TransactionData leaves an empty map rather than null.
		if (transactionData == null) {
			return;
		}

		try {
			params.put("storeType", transactionData.getStoreType());
			params.put("gameCode", transactionData.getGameCode());
			params.put("userType", transactionData.getPlatformCode());
			params.put("userKey", transactionData.getPlatformId());
			params.put("itemId", transactionData.getItemId());
			params.put("worldId", transactionData.getWorldId());
			params.put("modeFlag", transactionData.getModeFlag());
			// Extra params go in last, so a key such as "itemId" here overwrites the fixed field
			// above. If a getter throws, the map keeps only the fields put before it.
			Map<String, String> data = transactionData.getParams();
			if (data != null) {
				params.putAll(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
