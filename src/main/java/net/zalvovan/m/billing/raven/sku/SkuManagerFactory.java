/*
 * Keeps one shared SkuManager per string key in a static map guarded by the class lock.
 * getInstance creates and stores a manager on first use of a key, and release drops the entry so
 * the next getInstance builds a fresh one. newInstance returns a manager that is never cached.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

public class SkuManagerFactory {
	private static Map<String, SkuManager> managers = new HashMap<String, SkuManager>();
	
	public static boolean containKey(String key) {
		synchronized (SkuManagerFactory.class) {
			return managers.containsKey(key);
		}
	}
	
	/**
	 * The context matters only when the key is absent.
	 */
	public static SkuManager getInstance(Context context, String key) {
		synchronized (SkuManagerFactory.class) {
			SkuManager manager = null;
			if (managers.containsKey(key)) {
				manager = managers.get(key);
			} else {
				manager = new SkuManager(context);
				managers.put(key, manager);
				Log.d("SkuManagerFactory", "skuFactory created > " + key);
			}
			return manager;
		}
	}
	
	public static SkuManager newInstance(Context context) {
		SkuManager manager = new SkuManager(context);
		return manager;
	}
	
	/**
	 * Removing an absent key changes nothing but still logs.
	 */
	public static void release(String key) {
		synchronized (SkuManagerFactory.class) {
			managers.remove(key);
			Log.d("SkuManagerFactory", "skuFactory removed > " + key);
		}
	}
}
