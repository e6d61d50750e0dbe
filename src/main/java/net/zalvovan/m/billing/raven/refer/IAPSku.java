/*
 * Holds one sellable product's catalog data and converts it to and from the server's upper-case
 * JSON keys. The JSON constructor fills most fields, derives the item type and display amount, and
 * reads the reward items; the instance getJSONObject and the static getJSONObject write back
 * different key sets. Subscription-only keys are written only when kindType is "P" in any case.
 * Most string fields start as "", and kindType starts as "D".
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPSku {
    private String itemId = ""; // 아이템 아이디
    private String productId = ""; // 스토어별 상품 아이디
    private String amount = ""; // Raw 가격
    private String currencyCd = ""; // 통화 코드
    private String currencySymbol = ""; // 통화 기호
    private String dispAmount = ""; // 표시 가격
    private String dispName = ""; // 표시명
    private String dispNote = ""; // 상품 설명
    private String discountRate = ""; // 할인율
    private String imgUrl = ""; // 이미지 주소
    /**
     * The JSON constructor never reads SOURCE, so only setSource or the copy constructor change
     * this default.
     */
    private String source = "zalvovan"; // 구분자(zalvovan)
    private String itemType = ""; // 아이템 타입
    /**
     * Decides whether the subscription keys are serialized; any value other than "P", in any case,
     * leaves them out.
     */
    private String kindType = "D"; // D 일회성 P 월정액
    private String subscriptionPeriod = ""; // 구독 기간
    private String freeTrialPeriod = ""; // 무료 체험 기간
    private String dispIntroductoryAmount = ""; // 소개가 (표시)
    private String introductoryAmount = ""; // 소개가 (비표시)
    private String introductoryPriceCycles = ""; // 소개가 반복 기간 (비표시)
    private String introductoryPricePeriod = ""; // 소개가 적용 기간 (표시)
    private String subscriptionGroupId = ""; // 구독 그룹 아이디
    private String subscriptionGroupName = ""; // 구독 그룹명
    /**
     * Stays 0 when unset, or when SUBSCRIPTION_GROUP_LEVEL is missing or not a number.
     */
    private int subscriptionGroupLevel = 0; // 구독 그룹 레벨
    private String subscriptionUpgradeOption = ""; // 구독 업그레이드 옵션
    private String subscriptionDowngradeOption = ""; // 구독 다운그레이드 옵션
    /**
     * Filled by parseRewards and serialized only by the static getJSONObject.
     */
    private List<Reward> rewards = new ArrayList<Reward>(); // 보상 아이템

    /**
     * One reward item attached to a product, read from and written to the REWARD_ITEM array with
     * ITEMID and ITEMNAME keys.
     */
    public class Reward {
        private String itemId;
        private String itemName;

        public Reward(String _itemId, String _itemName) {
            this.itemId = _itemId;
            this.itemName = _itemName;
        }

        public String getItemId() {
            return itemId;
        }

        public String getItemName() {
            return itemName;
        }

        /**
         * Builds the object that the static getJSONObject places into REWARD_ITEM; a put failure
         * is logged and the partly filled object is still returned.
         */
        public JSONObject getJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ITEMID", itemId);
                jsonObject.put("ITEMNAME", itemName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    public IAPSku() {
    }

    /**
     * A null array is skipped, an element that is not an object is logged and skipped, and a
     * missing ITEMID or ITEMNAME becomes "" through optString. Entries are appended to the
     * existing list rather than replacing it.
     */
    private void parseRewards(JSONArray rewardItems) {
        if (rewardItems != null) {
            for (int i = 0; i < rewardItems.length(); i++) {
                try {
                    JSONObject jsonObject = rewardItems.getJSONObject(i);
                    Reward data = new Reward(jsonObject.optString("ITEMID"),
                            jsonObject.optString("ITEMNAME"));
                    rewards.add(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * URL-encodes the currency symbol and the display amount as UTF-8, so "$1.99" is written as
     * "%241.99". Unlike the static form it writes PRODUCT_TYPE_CD but neither SOURCE nor
     * REWARD_ITEM.
     */
    public JSONObject getJSONObject() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("PRODUCT_NO", itemId);
        jsonObject.put("STORE_PRODUCT_NO", productId);
        jsonObject.put("AMOUNT", amount);
        jsonObject.put("CURRENCY_CD", currencyCd);
        jsonObject.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
        jsonObject.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
        jsonObject.put("PRODUCT_NAME", dispName);
        jsonObject.put("PRODUCT_NOTE", dispNote);
        jsonObject.put("DISCOUNT_RATE", discountRate);
        jsonObject.put("IMG_URL", imgUrl);
        jsonObject.put("PRODUCT_TYPE_CD", itemType);
        jsonObject.put("KIND_TYPE", kindType);
        // Only subscriptions carry the group, upgrade, downgrade, period and introductory-price
        // keys; a "D" product leaves them out.
        if (kindType.equalsIgnoreCase("P")) {
            jsonObject.put("SUBSCRIPTION_GROUP_NAME", subscriptionGroupName);
            jsonObject.put("SUBSCRIPTION_GROUP_ID", subscriptionGroupId);
            jsonObject.put("SUBSCRIPTION_GROUP_LEVEL", subscriptionGroupLevel);
            jsonObject.put("UPGRADE_TYPE", subscriptionUpgradeOption);
            jsonObject.put("DOWNGRADE_TYPE", subscriptionDowngradeOption);
            jsonObject.put("SUBSCRIPTION_PERIOD", subscriptionPeriod);
            jsonObject.put("FREE_TRIAL_PERIOD", freeTrialPeriod);
            jsonObject.put("DISP_INTRODUCTORY_AMOUNT", dispIntroductoryAmount);
            jsonObject.put("INTRODUCTORY_AMOUNT", introductoryAmount);
            jsonObject.put("INTRO_CYCLES", introductoryPriceCycles);
            jsonObject.put("INTRO_PERIOD", introductoryPricePeriod);
        }

        return jsonObject;
    }

    /**
     * Reads through the getters and writes the values unencoded, adding SOURCE and the REWARD_ITEM
     * array but no PRODUCT_TYPE_CD; an empty reward list still writes an empty array.
     */
    public static JSONObject getJSONObject(IAPSku sku) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("PRODUCT_NO", sku.getItemId());
        jsonObject.put("STORE_PRODUCT_NO", sku.getProductId());
        jsonObject.put("AMOUNT", sku.getAmount());
        jsonObject.put("CURRENCY_CD", sku.getCurrencyCd());
        jsonObject.put("CURRENCY_SYMBOL", sku.getCurrencySymbol());
        jsonObject.put("DISP_AMOUNT", sku.getDispAmount());
        jsonObject.put("PRODUCT_NAME", sku.getDispName());
        jsonObject.put("PRODUCT_NOTE", sku.getDispNote());
        jsonObject.put("IMG_URL", sku.getImgUrl());
        jsonObject.put("DISCOUNT_RATE", sku.getDsntRate());
        jsonObject.put("SOURCE", sku.getSource());
        jsonObject.put("KIND_TYPE", sku.getKindType());
        // Same "P" rule as the instance form; kindType must be non-null here because
        // equalsIgnoreCase is called on it.
        if (sku.getKindType().equalsIgnoreCase("P")) {
            jsonObject.put("SUBSCRIPTION_GROUP_NAME", sku.getSubscriptionGroupName());
            jsonObject.put("SUBSCRIPTION_GROUP_ID", sku.getSubscriptionGroupId());
            jsonObject.put("SUBSCRIPTION_GROUP_LEVEL", sku.getSubscriptionGroupLevel());
            jsonObject.put("UPGRADE_TYPE", sku.getSubscriptionUpgradeOption());
            jsonObject.put("DOWNGRADE_TYPE", sku.getSubscriptionDowngradeOption());
            jsonObject.put("SUBSCRIPTION_PERIOD", sku.getSubscriptionPeriod());
            jsonObject.put("FREE_TRIAL_PERIOD", sku.getFreeTrialPeriod());
            jsonObject.put("DISP_INTRODUCTORY_AMOUNT", sku.getDispIntroductoryAmount());
            jsonObject.put("INTRODUCTORY_AMOUNT", sku.getIntroductoryAmount());
            jsonObject.put("INTRO_CYCLES", sku.getIntroductoryPriceCycles());
            jsonObject.put("INTRO_PERIOD", sku.getIntroductoryPricePeriod());
        }

        JSONArray jsonArray = new JSONArray();
        List<IAPSku.Reward> rewardItems = sku.getRewards();
        for (IAPSku.Reward item : rewardItems) {
            jsonArray.put(item.getJSONObject());
        }
        jsonObject.put("REWARD_ITEM", jsonArray);

        return jsonObject;
    }

    /**
     * Takes every field from the source product one by one.
     */
    public IAPSku(IAPSku sku) {
        itemId = sku.getItemId();
        productId = sku.getProductId();
        amount = sku.getAmount();
        currencyCd = sku.getCurrencyCd();
        currencySymbol = sku.getCurrencySymbol();
        dispAmount = sku.getDispAmount();
        dispName = sku.getDispName();
        dispNote = sku.getDispNote();
        discountRate = sku.getDsntRate();
        imgUrl = sku.getImgUrl();
        // The reward list itself is shared with the source, so adding a reward to either product
        // changes both.
        rewards = sku.getRewards();
        source = sku.getSource();
        itemType = sku.getItemType();
        kindType = sku.getKindType();
        subscriptionPeriod = sku.getSubscriptionPeriod();
        freeTrialPeriod = sku.getFreeTrialPeriod();
        dispIntroductoryAmount = sku.getDispIntroductoryAmount();
        introductoryAmount = sku.getIntroductoryAmount();
        introductoryPriceCycles = sku.getIntroductoryPriceCycles();
        introductoryPricePeriod = sku.getIntroductoryPricePeriod();
        subscriptionGroupId = sku.getSubscriptionGroupId();
        subscriptionGroupName = sku.getSubscriptionGroupName();
        subscriptionGroupLevel = sku.getSubscriptionGroupLevel();
        subscriptionUpgradeOption = sku.getSubscriptionUpgradeOption();
        subscriptionDowngradeOption = sku.getSubscriptionDowngradeOption();
    }

    /**
     * Missing keys become "" through optString; PRODUCT_TYPE_CD and KIND_TYPE are applied only
     * when present, otherwise itemType stays "" and kindType stays "D".
     */
    public IAPSku(JSONObject jsonObject) {
        itemId = jsonObject.optString("PRODUCT_NO");
        productId = jsonObject.optString("STORE_PRODUCT_NO");
        dispName = jsonObject.optString("PRODUCT_NAME");
        dispNote = jsonObject.optString("PRODUCT_NOTE");
        amount = jsonObject.optString("AMOUNT");
        currencyCd = jsonObject.optString("CURRENCY_CD");
        currencySymbol = jsonObject.optString("CURRENCY_SYMBOL");
        discountRate = jsonObject.optString("DISCOUNT_RATE");
        imgUrl = jsonObject.optString("IMG_URL");
        parseRewards(jsonObject.optJSONArray("REWARD_ITEM"));
        // "SSP" in any case becomes "subs"; any other code that is present becomes "inapp".
        if (jsonObject.has("PRODUCT_TYPE_CD")) {
            itemType = jsonObject.optString("PRODUCT_TYPE_CD").equalsIgnoreCase(
                    IAPConsts.PRODUCT_TYPE_CD_SUBS) ? IAPConsts.ITEM_TYPE_SUBS
                    : IAPConsts.ITEM_TYPE_INAPP;
        }

        // Built from the raw parts after both are read, e.g. symbol "$" and amount "1.99" give
        // "$1.99"; either part may be "" when its key is missing.
        dispAmount = currencySymbol + amount;
        // The presence of KIND_TYPE alone triggers reading the group and option fields;
        // subscriptionPeriod and the introductory amounts are not read here and stay "".
        if (jsonObject.has("KIND_TYPE")) {
            kindType = jsonObject.optString("KIND_TYPE", "D");
            subscriptionGroupId = jsonObject.optString("SUBSCRIPTION_GROUP_ID");
            subscriptionGroupName = jsonObject.optString("SUBSCRIPTION_GROUP_NAME");
            subscriptionGroupLevel = jsonObject.optInt("SUBSCRIPTION_GROUP_LEVEL");
            subscriptionUpgradeOption = jsonObject.optString("UPGRADE_TYPE");
            subscriptionDowngradeOption = jsonObject.optString("DOWNGRADE_TYPE");
            // freeTrialPeriod takes the value stored under the INTRO_PERIOD key.
            freeTrialPeriod = jsonObject.optString("INTRO_PERIOD");
        }
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCd() {
        return currencyCd;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDispAmount() {
        return dispAmount;
    }

    public String getDispIntroductoryAmount() {
        return dispIntroductoryAmount;
    }

    public String getDispName() {
        return dispName;
    }

    public String getDispNote() {
        return dispNote;
    }

    public String getDsntRate() {
        return discountRate;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getIntroductoryAmount() {
        return introductoryAmount;
    }

    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    public String getIntroductoryPricePeriod() {
        return introductoryPricePeriod;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getKindType() {
        return kindType;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this product.
     */
    public List<Reward> getRewards() {
        return rewards;
    }

    public String getSource() {
        return source;
    }

    public String getSubscriptionDowngradeOption() {
        return subscriptionDowngradeOption;
    }

    public String getSubscriptionGroupId() {
        return subscriptionGroupId;
    }

    public int getSubscriptionGroupLevel() {
        return subscriptionGroupLevel;
    }

    public String getSubscriptionGroupName() {
        return subscriptionGroupName;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getSubscriptionUpgradeOption() {
        return subscriptionUpgradeOption;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrencyCd(String currencyCd) {
        this.currencyCd = currencyCd;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * Overrides the value the JSON constructor derived from symbol and amount; setting either part
     * later does not rebuild it.
     */
    public void setDispAmount(String dispAmount) {
        this.dispAmount = dispAmount;
    }

    public void setDispIntroductoryAmount(String dispIntroductoryAmount) {
        this.dispIntroductoryAmount = dispIntroductoryAmount;
    }

    public void setDispName(String dispName) {
        this.dispName = dispName;
    }

    public void setDispNote(String dispNote) {
        this.dispNote = dispNote;
    }

    public void setDsntRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public void setFreeTrialPeriod(String freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setIntroductoryAmount(String introductoryAmount) {
        this.introductoryAmount = introductoryAmount;
    }

    public void setIntroductoryPriceCycles(String introductoryPriceCycles) {
        this.introductoryPriceCycles = introductoryPriceCycles;
    }

    public void setIntroductoryPricePeriod(String introductoryPricePeriod) {
        this.introductoryPricePeriod = introductoryPricePeriod;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }
}
