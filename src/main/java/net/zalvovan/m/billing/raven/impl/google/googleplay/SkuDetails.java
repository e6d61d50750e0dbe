/*
 * Wraps one product-detail JSON string, copying its fields into strings at construction and
 * keeping the raw text for toString.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the product detail information.
 */
public class SkuDetails {
	String sku;
	String type;
	String price;
	String priceAmountMicros;
	String priceCurrencyCode;
	String title;
	String description;
	String json;

	/**
	 * Throws JSONException when the text is not a JSON object. A missing key becomes an empty
	 * string through optString, so a constructed object never returns null from its getters. The
	 * micros price stays text and is not parsed into a number.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.json = jsonSkuDetails;
		JSONObject o = new JSONObject(this.json);
		this.sku = o.optString("productId");
		this.type = o.optString("type");
		this.price = o.optString("price");
		this.priceAmountMicros = o.optString("price_amount_micros");
		this.priceCurrencyCode = o.optString("price_currency_code");
		this.title = o.optString("title");
		this.description = o.optString("description");
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
