/*
 * Holds one process-wide string key-value cache and tells registered listeners about each change.
 * put reports a new key as a put event and a replaced key as an update event. remove clears a
 * cookie for the key before it sends a removed event. Each notification copies the listener list
 * under the instance lock, then calls listeners from last registered to first and hands them the
 * live map.
 */
package com.zalvovan.cache;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.CookieHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class NetworkExtensionCache {
	/**
	 * Values are typed as Object, but only put writes here and only with Strings; get and remove
	 * still check the type before casting.
	 */
	private Map<String, Object> cache = new HashMap<String, Object>();
	private Vector<CacheEventListener> cacheEventListenerList = new Vector<CacheEventListener>();
	
	private NetworkExtensionCache() { }
	
	public static NetworkExtensionCache getInstance() {
		return NetworkExtensionCacheHolder.instance;
	}
	
	private void notifyElementPut(String key){
		if (cacheEventListenerList == null) return;
		
		Object[] listeners = null;
		// Taking an array snapshot under the lock lets listeners be registered while callbacks run
		// without disturbing this loop.
		synchronized (this) {
			listeners = cacheEventListenerList.toArray();
		}
		
		if (listeners != null){
			for(int i = listeners.length-1 ; i >= 0; i--){
				((CacheEventListener)listeners[i]).notifyElementPut(cache, key);
			}
		}
	}
	
	private void notifyElementRemoved(String key){
		if (cacheEventListenerList == null) return;
		
		Object[] listeners = null;
		synchronized (this) {
			listeners = cacheEventListenerList.toArray();
		}
		
		if (listeners != null){
			for( int i = listeners.length-1 ; i >= 0; i-- ){
				((CacheEventListener)listeners[i]).notifyElementRemoved(cache, key);
			}
		}
	}
	
	private void notifyElementUpdated(String key){
		if (cacheEventListenerList == null) return;
		
		Object[] listeners = null;
		synchronized (this) {
			listeners = cacheEventListenerList.toArray();
		}
		
		if (listeners != null){
			for( int i = listeners.length-1 ; i >= 0; i-- ){
				((CacheEventListener)listeners[i]).notifyElementUpdated(cache, key);
			}
		}
	}
	
	public String get(String key) {
		if (cache == null) return null;
		
		Object value = cache.get(key);
		if (value == null) return null;
		
		if (value instanceof String){
			return (String) value;
		}
		
		return null;
	}
	
	public Set<String> keySet() {
		if (cache == null) return null;
		// This is the live key view of the map, not a copy, so later puts and removes show through
		// it.
		return cache.keySet();
	}
	
	public String put(String key, String value) {
		if (cache == null) return null;
		Object replaceValue = cache.put(key, value);
		// A null previous value means the key was new or held null, so listeners get a put event;
		// otherwise they get an update event and the old String is returned.
		if( replaceValue == null ) {
			notifyElementPut(key);
			return null;
		}
		
		if (replaceValue instanceof String){
			notifyElementUpdated(key);
			return (String) replaceValue;
		}
		return null;
	}
	
	public void registerListener(CacheEventListener cacheEventListener){
		if (cacheEventListenerList == null) return;
		cacheEventListenerList.add(cacheEventListener);
	}
	
	public String remove(String key){
		if (cache == null) return null;
		
		Object removeValue = cache.remove(key);
		if (removeValue == null) return null;
		
		if (removeValue instanceof String){
			// The cookie for this key is cleared through the application context held by
			// ActivityManager's singleton, and only then are listeners told.
			CookieHelper.clearZalvovanCookie(ActivityManager.getInstance().getApplicationContext(), key);
			notifyElementRemoved(key);
			return (String) removeValue;
		}
		
		return null;
	}
	
	
	
	public interface CacheEventListener {
		void notifyElementPut( Map<String, Object> cache, final String key );
		void notifyElementUpdated( Map<String, Object> cache, final String key );
		void notifyElementRemoved( Map<String, Object> cache, final String key );
	}
	
	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialization makes that creation happen once.
	 */
	private static class NetworkExtensionCacheHolder{
		static final NetworkExtensionCache instance = new NetworkExtensionCache();
	}
}
