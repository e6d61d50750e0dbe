/*
 * Helpers shared by the deep-link segments: turning a URI query into a map, reading one value from
 * it, and joining a map back into a query string.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BaseSegment {

	private static String TAG = "BaseSegment";
	
	public Map<String, String> getQueryParameters(Uri uri) {

		Map<String, String> params = new HashMap<String, String>();
		
		try {
			// From API 11 the platform parser decodes values and keeps the first value of a
			// repeated name. Older releases split by hand without decoding, drop pairs that have
			// no value, and keep only "b" from "a=b=c". An exception leaves the map partly filled.
			if (Build.VERSION.SDK_INT >= 11) {
				Set<String> qnames = uri.getQueryParameterNames();
				for (String qname : qnames) {
					params.put(qname, uri.getQueryParameter(qname));
				}
			} else {
				String query = uri.getQuery();
				String nvPairs[] = query.split("&");
				String nv[];
				for (int i = 0; i < nvPairs.length; i++) {
					nv = nvPairs[i].split("=");
					if (nv.length > 1) {
						params.put(nv[0], nv[1]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return params;
	}
	
	public String getQueryPatameterValue(Uri uri, String key) {

		// Returns an empty string when the query has no parameters, but null when other parameters
		// exist and this key is missing.
		String value = "";
		Map<String, String> p = getQueryParameters(uri);
		if (p != null && p.size() > 0) {
			value = p.get(key);
		}
		return value;
	}
	
	public String getQueryString(Map<String, String> params) {
		
		StringBuilder query = new StringBuilder();
		try {
			if (params != null && params.size() > 0) {
				
				// Keys and values go in unencoded and in HashMap order, so {a=1, b=2} may come out
				// as "b=2&a=1".
				for (String key : params.keySet()) {
					if (query.length() > 0) {
						query.append("&");
					}
					query.append(key);
					query.append("=");
					query.append(params.get(key));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return query.toString();
	}
}
