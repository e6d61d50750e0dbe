/*
 * Builds the request body for a product-list query. Each constructor takes the game code from the
 * configuration and the user key from the session, and only the store type varies. getObject
 * rebuilds one from JSON, and toJSONString writes fixed keys, then the optional ones that are set,
 * then each extra param as its own top-level key.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData {
    private String storeType = "";

    private String gameCode = "";

    private String platformId = "";

    private String worldId = "";

    /**
     * Defaults to "D" and source to "store", but getObject overwrites both even when the keys are
     * absent.
     */
    private String kindType = "D";

    private String source = "store";

    private String characterId = "";

    /**
     * Zero means "no revision" and keeps the key out of the JSON.
     */
    private long revision = 0L;

    private Map<String, String> params = new HashMap();

    @Deprecated
    public SkuData(String storeCd, String gameCode, String playerId) {
        this.storeType = storeCd;

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();
    }

    public SkuData(String storeCd) {
        this.storeType = storeCd;

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();
    }

    public SkuData() {
        this.storeType = "googleplay";

        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();
    }

    /**
     * optString yields "" for a missing storeCd, kindType or source, replacing the constructor
     * defaults ("googleplay", "D", "store") with empty strings; worldId is only set when present.
     */
    public static SkuData getObject(String data) throws JSONException {
        JSONObject obj = new JSONObject(data);

        SkuData skuData = new SkuData();
        skuData.setStoreType(obj.optString("storeCd"));
        skuData.setKindType(obj.optString("kindType"));
        skuData.setSource(obj.optString("source"));

        if(obj.has("worldId")) {
            skuData.setWorldId(obj.optString("worldId"));
        }

        return skuData;
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    public String getGameCode() {
        return this.gameCode;
    }

    public String getKindType() {
        return this.kindType;
    }

    public String getParam(String key) {
        return (String)this.params.get(key);
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public String getStoreType() {
        return this.storeType;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public void setKindType(String kindType) {
        this.kindType = kindType;
    }

    /**
     * Replaces the map outright; toJSONString skips a null map.
     */
    public void setParam(Map<String, String> params) {
        this.params = params;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    @Deprecated
    public void setStoreType(StoreType type) {
        this.storeType = type.getType();
    }

    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    /**
     * Params are written after the fixed keys, so a param named e.g. "storeCd" overwrites the
     * store type in the output.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("gameCode", this.gameCode);
            json.put("source", this.source);
            json.put("kindType", this.kindType);
            json.put("storeCd", this.storeType);
            // Empty optional strings are left out rather than sent as empty values.
            if (!TextUtils.isEmpty(this.platformId)) {
                json.put("userKey", this.platformId);
            }
            if (!TextUtils.isEmpty(this.worldId)) {
                json.put("worldId", this.worldId);
            }
            if (!TextUtils.isEmpty(this.characterId)) {
                json.put("characterId", this.characterId);
            }
            if (this.revision != 0L) {
                json.put("revision", this.revision);
            }
            if(this.params != null && this.params.size() > 0) {
                for(Map.Entry<String, String> entry : this.params.entrySet()) {
                    json.put((String)entry.getKey(), entry.getValue());
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json.toString();
    }
}
