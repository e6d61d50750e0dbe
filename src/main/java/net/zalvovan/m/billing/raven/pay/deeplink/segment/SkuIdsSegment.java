/*
 * Turns a deep-link query into a SkuData request, posts it to the private SKU IDs URL from
 * SkuEnvironment, and reports the returned product codes to the segment callback as one
 * comma-joined ids value. execute expects the SkuData made by convertQueryToObject, and its
 * Context target supplies the environment.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.sku.SkuEnvironment;

import org.json.JSONArray;
import org.json.JSONException;

public class SkuIdsSegment extends BaseSegment implements ISegment {

	public SkuIdsSegment() {
	}
	
	@Override
	public Map<String, String> getQueryParameters(Uri uri) {
		return super.getQueryParameters(uri);
	}
	
	@Override
	public Object convertQueryToObject(Map<String, String> queryData) {

		SkuData skuData = null;
		// The presence check reads the original map while removals happen on the copy, so the
		// caller's map is unchanged. Keys other than the six named ones are passed to setParam.
		Map<String, String> copyQueryData = new HashMap<String, String>(queryData);
		
		if (queryData.containsKey("storeType") && queryData.containsKey("gameCode") && queryData.containsKey("playerId")) {
			
			String storeType, gameCode, playerId, kindType, worldId, characterId;
			
			storeType = copyQueryData.remove("storeType");
			gameCode = copyQueryData.remove("gameCode");
			playerId = copyQueryData.remove("playerId");
			kindType = copyQueryData.remove("kindType");
			worldId = copyQueryData.remove("worldId");
			characterId = copyQueryData.remove("NMCharacterID");
			
			// storeType, gameCode and playerId must all be non-empty, otherwise null is returned.
			// kindType, worldId and NMCharacterID are set only when non-empty, and gameCode and
			// playerId are not stored in the SkuData.
			if (!TextUtils.isEmpty(storeType) && !TextUtils.isEmpty(gameCode) && !TextUtils.isEmpty(playerId)) {
				
				skuData = new SkuData(storeType);
				
				if (!TextUtils.isEmpty(kindType)) {
					skuData.setKindType(kindType);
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
	
	public SkuEnvironment getEnvironmentConfig(Context context) {
		
		SkuEnvironment skuEnvironment = SkuEnvironment.getInstance(context);
		return skuEnvironment;
	}
	
	/**
	 * Expects a JSON array of objects: [{"PRODUCT_CODE":"a"},{"PRODUCT_CODE":"b"}] returns "a,b".
	 * An element without the key adds an empty entry, giving "a,,b", and a non-object element
	 * throws JSONException.
	 */
	private String parseSkuIds(String response) throws JSONException {

		String productCode;
		StringBuilder skuIds = new StringBuilder();
		JSONArray array = new JSONArray(response);
		for (int i = 0; i < array.length(); i++) {
			
			if (i != 0) {
				skuIds.append(",");
			}
			productCode = array.getJSONObject(i).optString("PRODUCT_CODE");
			skuIds.append(productCode);
		}
		
		Log.d("SkuIdsSegment", "ids=" + skuIds.toString());
		
		return skuIds.toString();
	}
	
	@Override
	public void execute(final Object target, final Object objectData, Map<String, String> queryData, final OnSegmentCallback callback) {
		
		if (objectData == null || !(objectData instanceof SkuData)) {
			if (callback != null) {
				callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need SkuData object."), null);
			}
			return;
		}
		
		final Context context = (Context) target;
		final SkuData skuData = (SkuData) objectData;

		try {
			final SkuEnvironment environment = getEnvironmentConfig(context);
			
			Network network = new Network();
			network.sendSkuList(environment.getSkuPrivateIdsUrl(), skuData.toJSONString(), new OnSkuListCallback() {
				@Override
				public void onSkuList(int responseCode, String response) {
					
					Map<String, String> param = null;
					// The result starts as EXCEPTION_OCCURE with a null map and becomes
					// RESPONSE_OK only when the code is 0 and parsing yields non-empty text, so an
					// empty array counts as failure.
					IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
					String skuIds;
					if (responseCode == 0 && !TextUtils.isEmpty(response)) {
						try {
							skuIds = parseSkuIds(response);
							if (!TextUtils.isEmpty(skuIds)) {
								param = new HashMap<String, String>();
								param.put("ids", skuIds);
								result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (callback != null) {
						callback.onSegment(result, param);
					}
				}
			});
		} catch (Exception e) {
			// A failure while building the environment or sending is reported as EXCEPTION_OCCURE
			// with no map.
			e.printStackTrace();
			if (callback != null) {
				callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
			}
		}
	}
}
