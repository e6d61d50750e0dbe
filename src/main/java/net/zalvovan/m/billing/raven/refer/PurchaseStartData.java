/*
 * Carries a purchase's item id and reserved text, built from a JSON string or a TransactionData
 * and written back by toJSONString. Both constructors start from empty strings and swallow errors,
 * so bad input leaves empty or partly filled fields.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PurchaseStartData {
	private String itemId;
	private String reserved;

	/**
	 * 구매 정보 클래스
	 * @param json itemId와 reserved를 담은 JSON 문자열
	 */
	public PurchaseStartData(String json) {
		this.itemId = "";
		this.reserved = "";
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jsonObj = new JSONObject(json);
				// getString throws when a key is missing, so if only reserved is missing, itemId
				// keeps its parsed value.
				this.itemId = jsonObj.getString("itemId");
				this.reserved = jsonObj.getString("reserved");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 구매 정보 클래스
	 * @param transactionData 트랜젝션 정보로 부터 구매정보 생성
	 */
	public PurchaseStartData(TransactionData transactionData) {
		this.itemId = "";
		this.reserved = "";
		try {
			if (null != transactionData) {
				this.itemId = transactionData.getItemId();
				// The reserved param must parse as a JSON object; otherwise itemId is set but
				// reserved stays empty.
				this.reserved = new JSONObject(transactionData.getParam("reserved")).toString();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getItemId() {
		return itemId;
	}

	public String getReserved() {
		return reserved;
	}

	public String toJSONString() {
		JSONObject jsonObj = new JSONObject();
		Log.d("PurchaseStartData", "toJSONString");
		try {
			jsonObj.put("itemId", itemId);
			jsonObj.put("reserved", reserved);
		}
		catch (JSONException e) {
			e.printStackTrace();
			// Callers get null, not an empty object, when serialization fails.
			return null;
		}
		return jsonObj.toString();
	}
}
