/*
 * Builds the request body that opens a store transaction. Every constructor sets the store type,
 * takes the game code and platform ID from the configuration and session, and fixes platformCode
 * to "zalvovan" and modeFlag to "NM". getObject starts from the no-argument constructor and
 * applies modeFlag, itemId, worldId and payload entries from JSON. Extra key/value pairs live in
 * params, and toJSONString sends them as the payload.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionData {
    private String storeType = "";
    private String gameCode = "";
    private String platformId = "";
    private String platformCode = "";
    private String itemId = "";
    private String worldId = "";
    private String modeFlag = "";
    private Map<String, String> params = new HashMap();

    @Deprecated
    public TransactionData(String storeType, String platform, String userId, String extra) {
        this.storeType = storeType;

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();

        this.platformCode = "zalvovan";

        this.modeFlag = "NM";
    }

    @Deprecated
    public TransactionData(String storeType, String platform, String userId) {
        this.storeType = storeType;

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();

        this.platformCode = "zalvovan";

        this.modeFlag = "NM";
    }

    @Deprecated
    public TransactionData(String storeType, String platform) {
        this.storeType = storeType;

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();

        this.platformCode = "zalvovan";

        this.modeFlag = "NM";
    }

    public TransactionData(String storeCd) {
        this.storeType = storeCd;

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();

        this.platformCode = "zalvovan";

        this.modeFlag = "NM";
    }

    public TransactionData() {
        this.storeType = "googleplay";

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();

        this.platformCode = "zalvovan";

        this.modeFlag = "NM";
    }

    /**
     * The result always has store type "googleplay" and the configured game code, platform ID and
     * platform code from the constructor.
     */
    public static TransactionData getObject(String data) throws JSONException {
        JSONObject obj = new JSONObject(data);

        String storeCd = obj.optString("StoreCD");
        String gameCode = obj.optString("gameCode");
        String platformId = obj.optString("platformId");
        String platformCode = obj.optString("platformCode");
        String itemId = obj.optString("itemId");
        String worldId = obj.optString("worldId");

        if(TextUtils.isEmpty(platformId)) {
            platformId = SessionImpl.getInstance().getPlayerID();
        }

        TransactionData transationData = new TransactionData();

        // A missing modeFlag becomes "" and replaces the "NM" default.
        transationData.setModeFlag(obj.optString("modeFlag"));

        if(!TextUtils.isEmpty(itemId)) {
            transationData.setItemId(itemId);
        }

        if(!TextUtils.isEmpty(worldId)) {
            transationData.setWorldId(worldId);
        }

        // Each payload element is an object whose keys become params; a key repeated in a later
        // element overwrites the earlier value.
        if(obj.has("payload")) {
            JSONArray payload = obj.optJSONArray("payload");
            if((payload != null) && (payload.length() > 0)) {
                for(int i = 0; i < payload.length(); ++i) {
                    JSONObject json = payload.optJSONObject(i);
                    Iterator<String> keys = json.keys();
                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        transationData.addParam(key, json.optString(key));
                    }
                }
            }
        }

        return transationData;
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    /**
     * Values from the given map overwrite existing params with the same key.
     */
    public void addParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    public String getGameCode() {
        return this.gameCode;
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getModeFlag() {
        return this.modeFlag;
    }

    public String getParam(String key) {
        return (String)this.params.get(key);
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public String getPlatformCode() {
        return this.platformCode;
    }

    public String getPlatformId() {
        return this.platformId;
    }

    public String getStoreType() {
        return this.storeType;
    }

    public String getWorldId() {
        return this.worldId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setModeFlag(String modeFlag) {
        this.modeFlag = modeFlag;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    /**
     * Params become an array of one-key objects stored as a string, e.g. {a=1} gives
     * "payload":"[{\"a\":\"1\"}]"; the order follows HashMap iteration.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("StoreCD", this.storeType);

            json.put("gameCode", this.gameCode);

            json.put("platformId", this.platformId);

            json.put("platformCode", this.platformCode);

            json.put("itemId", this.itemId);

            json.put("worldId", this.worldId);

            json.put("modeFlag", this.modeFlag);

            // With no params the payload key is omitted entirely.
            if(this.params.size() > 0) {
                JSONArray ja = new JSONArray();
                for(Map.Entry entry : this.params.entrySet()) {
                    JSONObject param = new JSONObject();
                    param.put((String)entry.getKey(), entry.getValue());
                    ja.put(param);
                }
                if(ja.length() > 0) {
                    json.put("payload", ja.toString());
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json.toString();
    }
}
