/*
 * Callback pair that receives a JSON object on completion or on failure.
 */
package com.zalvovan.sknightsmmo.cdn;

import org.json.JSONObject;

public interface ICDNManifest
{
	void onComplete(JSONObject object);
	void onFail(JSONObject object);
}
