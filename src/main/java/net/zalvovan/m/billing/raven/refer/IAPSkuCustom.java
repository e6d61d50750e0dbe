/*
 * Holds one store product's catalogue entry as string fields. The JSONObject constructor fills it
 * from camel-case keys, and the two getJSONObject methods write it back out under upper-case keys.
 * The instance form sends a short record with URL-encoded currency symbol and display amount. The
 * static form writes every display field as it stands. dispAmount is derived once, at the end of
 * the JSON constructor, and every string field starts empty, so an absent key leaves an empty
 * string rather than a null.
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class IAPSkuCustom {
    private String itemId = "";
    private String productId = "";
    private String amount = "";
    private String currencyCd = "";
    private String currencySymbol = "";
    private String languageCode = "";
    private String dispName = "";
    private String dispNote = "";
    private String dispDeco = "";
    private String dispDesc = "";
    private String boldFlag = "";
    private String markCd = "";
    private String dsntRate = "";
    private String imgUrl = "";
    /**
     * Empty, "inapp" or "subs"; only the JSON constructor sets it, and only when productTypeCode
     * is present.
     */
    private String itemType = "";
    /**
     * Built as currencySymbol followed by amount; it does not track later changes to either field.
     */
    private String dispAmount = "";
    private String rewards = "";
    private String productTypeCd = "";
    /**
     * Stays 0.0 unless the JSON carries a "score" key.
     */
    private Float score = 0.0f;

    /**
     * Leaves every field at its empty default; callers fill the identifying and price fields
     * through the setters.
     */
    public IAPSkuCustom() {
    }

    /**
     * Short form: each string is percent-encoded as UTF-8, so a symbol of "$" and display amount
     * "$1.99" become "%24" and "%241.99", and spaces become "+".
     */
    public JSONObject getJSONObject() throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject();
        json.put("PRODUCT_NO", itemId);
        json.put("CURRENCY_CD", currencyCd);
        json.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
        json.put("AMOUNT", amount);
        json.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
        return json;
    }

    /**
     * Copies each key only when present, so missing keys keep their empty defaults instead of
     * being overwritten.
     */
    public IAPSkuCustom(JSONObject in) {
        if (in.has("productCode")) {
            itemId = in.optString("productCode");
        }
        if (in.has("marketProductCode")) {
            productId = in.optString("marketProductCode");
        }
        if (in.has("amount")) {
            amount = in.optString("amount");
        }
        if (in.has("currencyCode")) {
            currencyCd = in.optString("currencyCode");
        }
        if (in.has("currencySymbol")) {
            currencySymbol = in.optString("currencySymbol");
        }
        if (in.has("languageCode")) {
            languageCode = in.optString("languageCode");
        }
        if (in.has("productName")) {
            dispName = in.optString("productName");
        }
        if (in.has("productNote")) {
            dispNote = in.optString("productNote");
        }
        if (in.has("productDeco")) {
            dispDeco = in.optString("productDeco");
        }
        if (in.has("productDesc")) {
            dispDesc = in.optString("productDesc");
        }
        if (in.has("boldFlag")) {
            boldFlag = in.optString("boldFlag");
        }
        if (in.has("markCode")) {
            markCd = in.optString("markCode");
        }
        if (in.has("discountRate")) {
            dsntRate = in.optString("discountRate");
        }
        if (in.has("imgUrl")) {
            imgUrl = in.optString("imgUrl");
        }
        if (in.has("supplyItems")) {
            rewards = in.optString("supplyItems");
        }
        // A score that is present but not numeric throws NumberFormatException out of the
        // constructor.
        if (in.has("score")) {
            score = Float.parseFloat(in.optString("score"));
        }
        if (in.has("productTypeCode")) {
            productTypeCd = in.optString("PRODUCT_TYPE_CD");

            // Any type code other than "SSP" (case ignored) maps to "inapp"; for example "SSP" or
            // "ssp" gives "subs" and "NC" gives "inapp".
            String type = "inapp";
            if(in.optString("productTypeCode").equalsIgnoreCase("SSP")) {
                type = "subs";
            }
            itemType = type;
        }

        // Runs after both inputs are read, so "$" and "1.99" give "$1.99", and two absent keys
        // give an empty string.
        dispAmount = currencySymbol + amount;
    }

    /**
     * Full form: values are written raw, without URL encoding, and score is put as a number.
     */
    public static JSONObject getJSONObject(IAPSkuCustom skuDetail) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("PRODUCT_NO", skuDetail.getItemId());
        json.put("STORE_PRODUCT_NO", skuDetail.getProductId());
        json.put("AMOUNT", skuDetail.getAmount());
        json.put("CURRENCY_CD", skuDetail.getCurrencyCd());
        json.put("CURRENCY_SYMBOL", skuDetail.getCurrencySymbol());
        json.put("DISP_AMOUNT", skuDetail.getDispAmount());
        json.put("PRODUCT_NAME", skuDetail.getDispName());
        json.put("PRODUCT_NOTE", skuDetail.getDispNote());
        json.put("PRODUCT_DECO", skuDetail.getDispDeco());
        json.put("PRODUCT_DESC", skuDetail.getDispDesc());
        json.put("BOLD_FLAG", skuDetail.getBoldFlag());
        json.put("MARK_CD", skuDetail.getMarkCd());
        json.put("IMG_URL", skuDetail.getImgUrl());
        json.put("DISCOUNT_RATE", skuDetail.getDsntRate());
        // Carries the derived "inapp"/"subs" value from itemType, not productTypeCd.
        json.put("PRODUCT_TYPE_CD", skuDetail.getItemType());
        json.put("SCORE", skuDetail.getScore());
        json.put("REWARD_ITEM", skuDetail.getRewards());
        return json;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Does not refresh dispAmount; call setDispAmount as well if the displayed price must follow.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBoldFlag() {
        return boldFlag;
    }

    public String getCurrencyCd() {
        return currencyCd;
    }

    public void setCurrencyCd(String currencyCd) {
        this.currencyCd = currencyCd;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Like setAmount, leaves dispAmount as it was.
     */
    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getDispAmount() {
        return dispAmount;
    }

    public void setDispAmount(String dispAmount) {
        this.dispAmount = dispAmount;
    }

    public String getDispDeco() {
        return dispDeco;
    }

    public String getDispDesc() {
        return dispDesc;
    }

    public String getDispName() {
        return dispName;
    }

    public String getDispNote() {
        return dispNote;
    }

    public String getDsntRate() {
        return dsntRate;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getMarkCd() {
        return markCd;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductTypeCd() {
        return productTypeCd;
    }

    public String getRewards() {
        return rewards;
    }

    public Float getScore() {
        return score;
    }
}
