/*
 * Handles a deep link that copies the SKU list cached in the ZalvovanS.IAP preference store to a
 * key the caller picks. convertQueryToObject builds a SkuData only to validate the query. execute
 * performs the copy using the storedKey value from the raw query map.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SkuData;

public class SkuListSegment extends BaseSegment implements ISegment {

	public SkuListSegment() {
	}
	
	@Override
	public Map<String, String> getQueryParameters(Uri uri) {
		return super.getQueryParameters(uri);
	}
	
	@Override
	public Object convertQueryToObject(Map<String, String> queryData) {
		
		SkuData skuData = null;
		Map<String, String> copyQueryData = new HashMap<String, String>(queryData);
		
		// storedKey joins storeType, gameCode and playerId as a required non-empty key. Unlike
		// SkuIdsSegment, a missing kindType defaults to "C".
		if (queryData.containsKey("storeType") && queryData.containsKey("gameCode") && queryData.containsKey("playerId") && queryData.containsKey("storedKey")) {
			
			String storeType, gameCode, playerId, storedKey, kindType, worldId, characterId;
			
			storeType = copyQueryData.remove("storeType");
			gameCode = copyQueryData.remove("gameCode");
			playerId = copyQueryData.remove("playerId");
			storedKey = copyQueryData.remove("storedKey");
			kindType = copyQueryData.remove("kindType");
			worldId = copyQueryData.remove("worldId");
			characterId = copyQueryData.remove("NMCharacterID");
			
			if (!TextUtils.isEmpty(storeType) && !TextUtils.isEmpty(gameCode) && !TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(storedKey)) {
				
				skuData = new SkuData(storeType);
				
				if (!TextUtils.isEmpty(kindType)) {
					skuData.setKindType(kindType);
				} else {
					skuData.setKindType("C");
				}
				
				if (!TextUtils.isEmpty(worldId)) {
					skuData.setWorldId(worldId);
				}
				
				if (!TextUtils.isEmpty(characterId)) {
					skuData.setCharacterId(characterId);
				}
				
				if (copyQueryData.size() > 0) {
					skuData.setParam(copyQueryData);
				}
			}
		}
		
		return skuData;
	}
	
	@Override
	public void execute(Object target, Object objectData, Map<String, String> queryData, OnSegmentCallback callback) {

		if (objectData == null || !(objectData instanceof SkuData)) {
			if (callback != null) {
				callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need SkuData object."), null);
			}
			return;
		}
		
		// The target must be a Context; any other object throws ClassCastException here.
		final Context context = (Context) target;
		String compositKey = queryData.get("storedKey");
		// The list is read from NM_IAP_SKU_LIST and written under the storedKey value, so
		// storedKey=k1 copies it to k1, with a null store name passed to
		// PreferencesManager.update. Nothing is sent to the callback after the copy; callers hear
		// back only when the type check fails.
		String skuListJSONObject = PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST");
		PreferencesManager.update(context, null, compositKey, skuListJSONObject);
	}
}
