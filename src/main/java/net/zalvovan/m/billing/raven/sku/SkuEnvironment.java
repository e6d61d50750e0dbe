/*
 * Builds the three SKU service URLs once per process from one host name. The host comes from
 * manifest meta-data when that lookup returns non-null; otherwise the IAP zone picks it, with
 * "dev" and "real" mapping to fixed hosts. Any other zone sets the error flag and leaves every URL
 * null.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

public class SkuEnvironment {
	private static final Object lock = new Object();
	private static SkuEnvironment instance = null;
	/**
	 * Static and only ever set to true, so after one failed load isError stays true.
	 */
	private static boolean errorFlag;
	
	private String skuListUrl = null;
	private String skuPrivateUrl = null;
	private String skuPrivateIdsUrl = null;
	
	private SkuEnvironment(Context context) {
		loadEnvironment(context);
	}
	
	/**
	 * The context is used only on the first call; later callers get the cached instance whatever
	 * context they pass.
	 */
	public static SkuEnvironment getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new SkuEnvironment(context);
			}
		}
		return instance;
	}
	
	private void loadEnvironment(Context context) {
		String host = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.sku.host");
		if (host == null) {
			String zone = IAP.getZone();
			if (zone.toLowerCase().equalsIgnoreCase("dev")) {
				host = "sku-dev.example";
			} else if (zone.equalsIgnoreCase("real")) {
				host = "sku.example";
			} else {
				errorFlag = true;
				Log.d("SkuManager", "SKU Environment Unknown Error : " + zone);
			}
		}
		
		// Skipped on error, so the getters then return null; check isError before using them.
		if (!isError()) {
			skuListUrl = "https://" + host + "/product/product_list_select";
			skuPrivateUrl = "https://" + host + "/product/product_list_custom";
			skuPrivateIdsUrl = "https://" + host + "/product/product_list_custom_ids";
			Log.d("SkuManager", "SKU Environment : " + host);
		}
	}
	
	public String getSkuListUrl() {
		return skuListUrl;
	}
	
	public String getSkuPrivateUrl() {
		return skuPrivateUrl;
	}
	
	public String getSkuPrivateIdsUrl() {
		return skuPrivateIdsUrl;
	}
	
	public boolean isError() {
		return errorFlag;
	}
}
