/*
 * Fields of one manifest: version, app name, and JSON sections for data groups, chunk hashes and
 * sizes, files and custom fields.
 */
package com.zalvovan.sknightsmmo.cdn;

import org.json.JSONArray;
import org.json.JSONObject;

class ManifestData {
	String Version;
	String AppName;
	JSONObject dataGroupList;
	JSONObject chunkShaList;
	JSONArray fileManifestList;
	JSONObject chunkFileSizeList;
	JSONObject chunkHashList;
	JSONObject customFields;

}
