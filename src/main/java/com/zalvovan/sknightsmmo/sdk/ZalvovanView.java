/*
 * Routes named platform requests from onCallPlatformFunc to methods that open web-view contents,
 * terms-of-service screens or a review screen, taking parameters from a JSON content string.
 * Results go out through ZalvovanS.getInstance().callGameFunction as a name plus a JSON or empty
 * payload, while many listeners only write to printLog. The buy-limit flow keeps state on the
 * instance across asynchronous calls: _goodsid and _productcode are stored before a dialog or
 * query starts and are read later inside listeners, and _buylevel holds the level last returned by
 * the buy-limit query. showBuyLevel's close handler checks that field.
 */
package com.zalvovan.sknightsmmo.sdk;

import com.zalvovan.UIView;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.TermsOfServiceEventListener;
import com.zalvovan.uiview.TermsOfServiceState;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class ZalvovanView
{
    /**
     * When true, showPromotionView returns at once and shows nothing, before the enable check is
     * even made.
     */
    private boolean bPromotionOpened = false;
    /**
     * Starts at -1. showBuyLevel's CLOSED handler treats -1 as "no level fetched yet" and starts a
     * query. The query callback overwrites it with whatever level arrives, including -999.
     */
    private int _buylevel = -1;
    /**
     * Listeners read this field and _productcode when they fire, not the values at request time.
     * So every callback reports the item stored by the most recent showBuyLevel or
     * getBuyLimitLevel call.
     */
    private int _goodsid = 0;
    private String _productcode = "";

    /**
     * Stores the item, then asks TermsOfService for the level and answers through a listener. The
     * answer is sent as "getBuyLimitLevel" with a JSON payload. Example: level 2, goodsid 5,
     * productcode "p" gives {"buyLimitLevel":2,"goodsid":5,"productcode":"p","result":true}.
     */
    private void getBuyLimitLevel(int goodsid, String productcode)
    {
        _goodsid = goodsid;
        _productcode = productcode;
        TermsOfService.getBuyLimitLevel(new TermsOfService.GetBuyLimitLevelListener() {
            @Override
            public void onGetBuyLimitLevel(int level) {
                JSONObject json = new JSONObject();
                try {
                    // The level is recorded before the payload is built. Once it is anything other
                    // than -1, later closes of the showBuyLevel dialog report "1" instead of
                    // querying again.
                    _buylevel = level;
                    json.put("buyLimitLevel", _buylevel);
                    json.put("goodsid", _goodsid);
                    json.put("productcode", _productcode);
                    // -999 is the only level reported with result false. Every other value,
                    // including -1, gives result true.
                    if (level == -999) {
                        json.put("result", false);
                    } else {
                        json.put("result", true);
                    }
                    ZalvovanS.getInstance().callGameFunction("getBuyLimitLevel", json.toString());
                } catch (Exception e) {
                    ZalvovanS.getInstance().printLog("ZalvovanS.onCallPlatformFunc(): Exception " + e.getMessage());
                }
            }
        });
    }

    /**
     * Maps status values 1 to 7 to the names "getCoppaStatus 1" through "getCoppaStatus 7", each
     * with an empty payload. Example: status 4 sends "getCoppaStatus 4". Any other value sends
     * nothing, so the caller gets no reply.
     */
    private void getCoppaStatus()
    {
        switch (TermsOfService.getCoppaStatus()) {
            case 1: ZalvovanS.getInstance().callGameFunction("getCoppaStatus 1", ""); break;
            case 2: ZalvovanS.getInstance().callGameFunction("getCoppaStatus 2", ""); break;
            case 3: ZalvovanS.getInstance().callGameFunction("getCoppaStatus 3", ""); break;
            case 4: ZalvovanS.getInstance().callGameFunction("getCoppaStatus 4", ""); break;
            case 5: ZalvovanS.getInstance().callGameFunction("getCoppaStatus 5", ""); break;
            case 6: ZalvovanS.getInstance().callGameFunction("getCoppaStatus 6", ""); break;
            case 7: ZalvovanS.getInstance().callGameFunction("getCoppaStatus 7", ""); break;
        }
    }

    /**
     * Parses the whole string on each call. Malformed JSON, a missing key or a non-numeric value
     * is logged and gives 0. Example: {"goodsid":12} gives 12, while {} gives 0, so a real goodsid
     * of 0 looks the same as a failure.
     */
    private int getJSONInteger(String jsonstring, String key)
    {
        try {
            JSONObject json = new JSONObject(jsonstring);
            return json.getInt(key);
        } catch(Exception e) {
            ZalvovanS.getInstance().printLog("ZalvovanView.getJSONString(): Exception " + e.getMessage().toString());
        }
        return 0;
    }


    /**
     * Uses get(key).toString(), so non-string values come back as their text. Example:
     * {"location":5} gives "5". Bad JSON or a missing key gives "". Callers then switch on "":
     * notices fall back to in-game, channel connect logs and returns, customer support returns,
     * and promotions look up a location for "".
     */
    private String getJSONString(String jsonstring, String key)
    {
        try {
            JSONObject json = new JSONObject(jsonstring);
            return json.get(key).toString();
        } catch(Exception e) {
            ZalvovanS.getInstance().printLog("ZalvovanView.getJSONString(): Exception " + e.getMessage().toString());
        }
        return "";
    }


    /**
     * Opens whatever address the request's "url" key held; "" is passed on unchanged if the key
     * was missing. The view has a title bar and no dim, floating back button, controller bar,
     * progress bar or not-show-today option. The listener only logs.
     */
    private void showCommonWebView(String weburl) {
        WebView.contents(weburl).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                switch(webViewState) {
                    case OPENED: ZalvovanS.getInstance().printLog("showCommonWebView onOpened"); break;
                    case CLOSED: ZalvovanS.getInstance().printLog("showCommonWebView onClosed"); break;
                    case FAILED: ZalvovanS.getInstance().printLog("showCommonWebView onFailed"); break;
                    case REWARDED: ZalvovanS.getInstance().printLog("showCommonWebView onRewarded"); break;
                }
            }
        }).config(new WebViewConfig()
                .useDim(false)
                .useTitleBar(true)
                .strokeColor("#222222")
                .useFloatingBackButton(false)
                .useControllerBar(false)
                .useProgressBar(false)
                .useNotShowToday(false))
                .show();
    }


    /**
     * Only the progress bar is switched off. Every other WebViewConfig option keeps the library
     * default, unlike the common and coupon views, which set each option.
     */
    private void showForumWebView() {
        WebView.contents(new Forum.Official()).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                switch(webViewState) {
                    case OPENED: ZalvovanS.getInstance().printLog("showForumWebView onOpened"); break;
                    case CLOSED: ZalvovanS.getInstance().printLog("showForumWebView onClosed"); break;
                    case FAILED: ZalvovanS.getInstance().printLog("showForumWebView onFailed"); break;
                    case REWARDED: ZalvovanS.getInstance().printLog("showForumWebView onRewarded"); break;
                }
            }
        }).config(new WebViewConfig()
                .useProgressBar(false))
                .show();
    }


    /**
     * Reads an optional "menuID" from the raw request content. optString returns "" for a missing
     * key, and a parse failure also leaves "", so both open the default guide. The two branches
     * share the listener and an identical config and differ only in the GameGuide constructor.
     */
    private void showGameGuide(String jsonstring)
    {
        String menuID = "";
        try {
            JSONObject json = new JSONObject(jsonstring);
            menuID = json.optString("menuID");
        } catch(Exception e) {
            ZalvovanS.getInstance().printLog("ZalvovanView.showGameGuide(): Exception " + e.getMessage().toString());
        }

        OnWebViewEventListener webviewEvent = new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                switch(webViewState) {
                    case OPENED: ZalvovanS.getInstance().printLog("GameReview.GAME_GUIDE onOpened"); break;
                    case CLOSED: ZalvovanS.getInstance().printLog("GameReview.GAME_GUIDE onClosed"); break;
                    case FAILED: ZalvovanS.getInstance().printLog("GameReview.GAME_GUIDE onFailed"); break;
                    case REWARDED: ZalvovanS.getInstance().printLog("GameReview.GAME_GUIDE onRewarded"); break;
                }
            }
        };

        // An empty menuID uses the no-argument GameGuide. Any non-empty value, even whitespace, is
        // passed through as the menu to open.
        if (menuID.isEmpty()) {
            ZalvovanS.getInstance().printLog("ZalvovanView.showGameGuide: default");
            WebView.contents(new GameGuide()).listener(webviewEvent)
                    .config(new WebViewConfig()
                            .useDim(false)
                            .useTitleBar(false)
                            .strokeColor("#222222")
                            .useFloatingBackButton(false)
                            .useControllerBar(false)
                            .useProgressBar(false)
                            .useNotShowToday(false))
                    .show();

        } else {
            ZalvovanS.getInstance().printLog("ZalvovanView.showGameGuide: using menuID: " + menuID);
            WebView.contents(new GameGuide(menuID)).listener(webviewEvent)
                    .config(new WebViewConfig()
                            .useDim(false)
                            .useTitleBar(false)
                            .strokeColor("#222222")
                            .useFloatingBackButton(false)
                            .useControllerBar(false)
                            .useProgressBar(false)
                            .useNotShowToday(false))
                    .show();
        }
    }


    /**
     * Two gates run first: the instance flag, then ZalvovanS.isEnablePromotionView(). Either one
     * drops the request silently, while onCallPlatformFunc still returns true. Fixed keys map to
     * fixed Promotion numbers or subtypes; for example "fakead" becomes new Promotion(100).
     */
    private void showPromotionView(String key)
    {
        if (bPromotionOpened)
            return;
        if (!ZalvovanS.getInstance().isEnablePromotionView())
            return;

        switch(key) {
            case "fakead": showWebView(new Promotion(100)); break;
            case "cdn": showWebView(new Promotion(801)); break;
            case "etc": showWebView(new Promotion.Etc()); break;
            case "main": showWebView(new Promotion.Main()); break;
            case "event": showWebView(new Promotion.Event()); break;
            default: {
                // Any other key, including "" from a missing location, is turned into a number by
                // ZalvovanS.getPromotionLocation. The number is then used as given.
                int loc = ZalvovanS.getInstance().getPromotionLocation(key);
                showWebView(new Promotion(loc));
            } break;
        }
    }


    /**
     * In this class only showPromotionView calls this. The view uses the default WebViewConfig.
     * Opening sends "WEBSOUNDOFF" and closing sends "WEBSOUNDON", each with an empty payload.
     * FAILED and REWARDED send nothing.
     */
    private void showWebView(Contents contents) {
        WebView.contents(contents).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                int code = webViewResult.getResultCode();
                switch (webViewState) {
                    case OPENED: ZalvovanS.getInstance().callGameFunction("WEBSOUNDOFF", ""); break;
                    case CLOSED: ZalvovanS.getInstance().callGameFunction("WEBSOUNDON", ""); break;
                }
            }
        }).show();
    }


    /**
     * Dispatches on the message name and starts the matching view or query; results come later
     * through callGameFunction. Returns true for every name listed here, even when the handler
     * then does nothing (feature disabled, unknown location, promotion gated). Returns false only
     * for unrecognised names.
     */
    public boolean onCallPlatformFunc(String message, String content, String[] playerInfo)
    {
        boolean ret = false;

        switch(message) {
            // Parses goodsid and productcode the same way as getBuyLimitLevel below. This case
            // opens the purchase-limit dialog, while that one only queries the stored level.
            case "BuyLevel": {
                int goodsid = getJSONInteger(content, "goodsid");
                String productcode = getJSONString(content, "productcode");
                showBuyLevel(goodsid,productcode);
                ret = true;
            } break;
            // A missing goodsid becomes 0 and a missing productcode becomes "", and the query
            // still runs with those values.
            case "getBuyLimitLevel": {
                int goodsid = getJSONInteger(content, "goodsid");
                String productcode = getJSONString(content, "productcode");
                getBuyLimitLevel(goodsid, productcode);
                ret = true;
            } break;
            case "NoticeView": {
                String location = getJSONString(content, "location");
                showNoticeView(location);
                ret = true;
            } break;
            case "PromotionView": {
                String location = getJSONString(content, "location");
                showPromotionView(location);
                ret = true;
            } break;
            case "GameReviewView": {
                showGameReviewView();
                ret = true;
            } break;
            // When the customer-centre feature is disabled, the location is not even parsed and no
            // view opens. The request still counts as handled.
            case "CustomerSupport": {
                if (ZalvovanS.getInstance().isEnableCustomerCenter()) {
                    String location = getJSONString(content, "location");
                    showCustomerSupport(location);
                }
                ret = true;
            } break;
            case "CouponView": {
                showCouponView();
                ret = true;
            } break;
            // Passes the raw content on, because showGameGuide parses the optional menuID itself.
            case "GameGuide": {
                showGameGuide(content);
                ret = true;
            } break;
            // Only opens the COPPA terms screen. A status reply to the game comes only through the
            // separate "getCOPPAStatus" message.
            case "COPPA": {
                showCOPPA();
                ret = true;
            } break;
            case "getCOPPAStatus": {
                getCoppaStatus();
                ret = true;
            } break;
            case "ChannelConnect": {
                String location = getJSONString(content, "location");
                showChannelConnect(location);
                ret = true;
            } break;
            case "ForumWebView": {
                showForumWebView();
                ret = true;
            } break;
            case "TermsOfService": {
                showTermsOfService();
                ret = true;
            } break;
            // The address comes from the "url" key, not "location" as in the other content-driven
            // cases.
            case "CommonWebView": {
                String weburl = getJSONString(content, "url");
                showCommonWebView(weburl);
                ret = true;
            } break;
        };
        return ret;
    }


    // 연령 설정
    public void showBuyLevel(int goodsid, String productcode) {
        // Opens the BUY_LIMIT terms screen for the item. Every state sends "buyLevelResult" with
        // goodsid, productcode and a string result: "0" when opened, "-1" when failed, and on
        // close "1" or "-2". The "-2" case also starts a level query, whose answer arrives
        // separately as "getBuyLimitLevel".
        _goodsid = goodsid;
        _productcode = productcode;
        TermsOfService.show(TermsOfService.BUY_LIMIT, new TermsOfServiceEventListener() {
            @Override
            public void onEvent(@NotNull TermsOfServiceState state) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("goodsid", _goodsid);
                    json.put("productcode", _productcode);
                    switch (state) {
                        case OPENED: {
                            ZalvovanS.getInstance().printLog("showUIView onOpened");
                            json.put("result", "0");
                            ZalvovanS.getInstance().callGameFunction("buyLevelResult", json.toString());
                        } break;
                        case CLOSED: {
                            // Example: on the first close in an instance, _buylevel is still -1,
                            // so the result is "-2" and a query starts. If the query returns 3,
                            // the next close reports "1". If it returns -1, each close reports
                            // "-2" and queries again.
                            if (_buylevel == -1) {
                                json.put("result", "-2");
                                getBuyLimitLevel(_goodsid, _productcode);
                            } else {
                                ZalvovanS.getInstance().printLog("showUIView onClosed");
                                json.put("result", "1");
                            }
                            ZalvovanS.getInstance().callGameFunction("buyLevelResult", json.toString());
                        } break;
                        case FAILED: {
                            ZalvovanS.getInstance().printLog("showUIView onFailed");
                            json.put("result", "-1");
                            ZalvovanS.getInstance().callGameFunction("buyLevelResult", json.toString());
                        } break;
                    }
                } catch (Exception e) {
                    // A failure while building the payload is logged, and no "buyLevelResult" is
                    // sent for that state.
                    ZalvovanS.getInstance().printLog("ZalvovanS.onCallPlatformFunc(): Exception " + e.getMessage());
                }
            }
        });
    }


    // COPPA 약관
    public void showCOPPA() {
        // Every state is only logged, and nothing is sent to the game from this screen.
        TermsOfService.show(TermsOfService.COPPA, new TermsOfServiceEventListener() {
            @Override
            public void onEvent(@NotNull TermsOfServiceState state) {
                switch(state) {
                    case OPENED: ZalvovanS.getInstance().printLog("showUIView onOpened"); break;
                    case CLOSED: ZalvovanS.getInstance().printLog("showUIView onClosed"); break;
                    case FAILED: ZalvovanS.getInstance().printLog("showUIView onFailed"); break;
                }
            }
        });
    }


    /**
     * Package-private, unlike the other show methods. Only "guest", "default" and "link" open a
     * view, using library-default config. Any other location, including "" from a missing key, is
     * logged and returns before a view is built.
     */
    void showChannelConnect(String location) {
        OnWebViewEventListener webviewEvent = new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                switch(webViewState) {
                    // The listener captures location so each logged state names which connect
                    // screen it came from.
                    case OPENED: ZalvovanS.getInstance().printLog("ChannelConnect.showChannelConnect onOpened(): " + location); break;
                    case CLOSED: ZalvovanS.getInstance().printLog("ChannelConnect.showChannelConnect onClosed(): " + location); break;
                    case FAILED: ZalvovanS.getInstance().printLog("ChannelConnect.showChannelConnect onFailed(): " + location); break;
                }
            }
        };

        ChannelConnect connect;
        switch (location) {
            case "guest": connect = new ChannelConnect.Guest(); break;
            case "default": connect = new ChannelConnect.Default(); break;
            case "link": connect = new ChannelConnect.Link(); break;
            default: {
                ZalvovanS.getInstance().printLog("showChannelConnect: invalid location string: " + location);
                return;
            }
        }
        WebView.contents(connect)
                .listener(webviewEvent)
                .show();
    }


    // 쿠폰 뷰
    public void showCouponView() {
        // REWARDED is the only state sent to the game, as "OnRewarded" with an empty payload. The
        // other states are only logged. The config sets each option, with a title bar shown.
        WebView.contents(new Coupon()).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                switch(webViewState) {
                    case OPENED: ZalvovanS.getInstance().printLog("showCouponView onOpened"); break;
                    case CLOSED: ZalvovanS.getInstance().printLog("showCouponView onClosed"); break;
                    case FAILED: ZalvovanS.getInstance().printLog("showCouponView onFailed"); break;
                    case REWARDED:
                        ZalvovanS.getInstance().printLog("showCouponView onRewarded");
                        ZalvovanS.getInstance().callGameFunction("OnRewarded", "");
                        break;
                }
            }
        }).config(new WebViewConfig()
                .useDim(false)
                .useTitleBar(true)
                .strokeColor("#222222")
                .useFloatingBackButton(false)
                .useControllerBar(false)
                .useProgressBar(false)
                .useNotShowToday(false))
                .show();
    }


    // 고객센터
    public void showCustomerSupport(String location) {
        // Five locations are recognised. Only "home" gets an explicit config, with a title bar and
        // stroke colour #FFCC00. "faq", "guide", "inquiry" and "inquiry_history" keep the library
        // defaults. Every state is only logged, tagged with the location.
        OnWebViewEventListener webviewEvent = new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                switch(webViewState) {
                    case OPENED: ZalvovanS.getInstance().printLog("showCustomerSupport onOpened: " + location); break;
                    case CLOSED: ZalvovanS.getInstance().printLog("showCustomerSupport onClosed: " + location); break;
                    case FAILED: ZalvovanS.getInstance().printLog("showCustomerSupport onFailed: " + location); break;
                    case REWARDED: ZalvovanS.getInstance().printLog("showCustomerSupport onRewarded: " + location); break;
                }
            }
        };

        WebView webView = null;
        switch (location) {
            case "home": webView = WebView.contents(new CustomerSupport.Home()).listener(webviewEvent)
                    .config(new WebViewConfig()
                    .useDim(false)
                    .useTitleBar(true)
                    .strokeColor("#FFCC00")
                    .useFloatingBackButton(false)
                    .useControllerBar(false)
                    .useProgressBar(false)
                    .useNotShowToday(false));
                break;
            case "faq": webView = WebView.contents(new CustomerSupport.Faq()).listener(webviewEvent);
                break;
            case "guide": webView = WebView.contents(new CustomerSupport.Guide()).listener(webviewEvent);
                break;
            case "inquiry": webView = WebView.contents(new CustomerSupport.Inquiry()).listener(webviewEvent);
                break;
            case "inquiry_history": webView = WebView.contents(new CustomerSupport.InquiryHistory()).listener(webviewEvent);
                break;
            // Unknown locations, including "" from a missing key, return here. This keeps
            // webView.show() below from running while webView is still null.
            default: { } return;
        };

        webView.show();
    }


    // 게임 리뷰 뷰
    public void showGameReviewView() {
        // Uses UIView with its four separate callbacks rather than a WebView state listener. Each
        // callback only logs, so the game gets no result from the review screen.
        UIView.show(GameReview.GAME_REVIEW, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                ZalvovanS.getInstance().printLog("GameReview.GAME_REVIEW onOpened");
            }

            @Override
            public void onClosed() {
                ZalvovanS.getInstance().printLog("GameReview.GAME_REVIEW onClosed");
            }

            @Override
            public void onFailed() {
                ZalvovanS.getInstance().printLog("GameReview.GAME_REVIEW onFailed");
            }

            @Override
            public void onRewarded() {
                ZalvovanS.getInstance().printLog("GameReview.GAME_REVIEW onRewarded");
            }
        });
    }


    // 공지사항
    public void showNoticeView(String key) {
        // "intro" selects the intro notice. Every other key, including "ingame" and "" from a
        // missing location, selects the in-game notice. One config, with dim on and no title bar,
        // is applied to whichever was chosen.
        OnWebViewEventListener webviewEvent = new OnWebViewEventListener() {
            @Override
            public void onEvent(@NotNull WebViewState webViewState, @NotNull WebViewResult webViewResult) {
                switch(webViewState) {
                    case OPENED: ZalvovanS.getInstance().printLog("showNoticeView onOpened"); break;
                    // Closing and failing also send "WebviewOnClosed" or "WebviewOnFailed" with an
                    // empty payload. Opening and rewards are only logged.
                    case CLOSED: ZalvovanS.getInstance().printLog("showNoticeView onClosed"); ZalvovanS.getInstance().callGameFunction("WebviewOnClosed", ""); break;
                    case FAILED: ZalvovanS.getInstance().printLog("showNoticeView onFailed"); ZalvovanS.getInstance().callGameFunction("WebviewOnFailed", ""); break;
                    case REWARDED: ZalvovanS.getInstance().printLog("showNoticeView onRewarded"); break;
                }
            }
        };

        WebView webView = null;
        switch (key) {
            case "intro": webView = WebView.contents(new Notice.Intro()).listener(webviewEvent);
                break;
            case "ingame": webView = WebView.contents(new Notice.InGame()).listener(webviewEvent);
                break;
            default: webView = WebView.contents(new Notice.InGame()).listener(webviewEvent);
                break;
        };

        webView.config(new WebViewConfig()
                .useDim(true)
                .useTitleBar(false)
                .strokeColor("#222222")
                .useFloatingBackButton(false)
                .useControllerBar(false)
                .useProgressBar(false)
                .useNotShowToday(false))
                .show();
    }


    // 약관 뷰
    public void showTermsOfService() {
        // Opening sends "TermsOfServiceOpened". Closing and failing each first send a fixed trace
        // name, then a status-specific name. They finish with "TermsOfService" and the payload
        // {"result":true} after onClosed or {"result":false} after onFailed.
        TermsOfService.show(new TermsListener() {
            @Override
            public void onClosed(int status, @NotNull String rawData, Map<String, Boolean> termsItems) {
                ZalvovanS.getInstance().printLog("ZalvovanView.showTermsOfService(): onClosed");
                ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onClosed", "");
                switch(status) {
                    // Status 0 is the only case that reads the agreement map. Statuses other than
                    // 0, 1 and 3 get only the general trace message and the final result.
                    case 0: {
                        if (termsItems == null) {
                            ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onClosed agreementMap == null", "");
                        } else {
                            // Map.get returns null both when the key is absent and when it maps to
                            // null, and both lead to the "isPushTermsAgreed == null" message.
                            Boolean isPushTermsAgreed = termsItems.get("game_news_and_offers_ko");
                            if(isPushTermsAgreed == null) {
                                ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onClosed isPushTermsAgreed == null", "");
                            } else {
                                // The agreement flag is passed as the initial push setting, with
                                // null for both other arguments.
                                TermsOfService.setInitialPushAllow(isPushTermsAgreed, null, null);
                                ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onClosed setInitialPushAllow", "");
                            }
                        }
                    } break;
                    case 1: {
                        ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onClosed 1", "");
                    } break;
                    case 3: {
                        ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onClosed 3", "");
                    } break;
                }
                // This runs after every status path, so the game always gets {"result":true} once
                // a close is reported, even when no agreement map was present.
                JSONObject json = new JSONObject();
                try {
                    json.put("result", true);
                } catch (Exception e) {
                    ZalvovanS.getInstance().printLog("ZalvovanS.onCallPlatformFunc(): Exception " + e.getMessage());
                }
                ZalvovanS.getInstance().callGameFunction("TermsOfService", json.toString());
            }
            @Override
            public void onFailed(int status, @NotNull String rawData, Object data) {
                ZalvovanS.getInstance().printLog("ZalvovanView.showTermsOfService(): onFailed");
                ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onFailed", "");
                switch(status) {
                    // -9, -8 and -1 each send their own message. Any other status sends "onFailed
                    // default".
                    case -9: {
                        ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onFailed -9", "");
                    } break;
                    case -8: {
                        ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onFailed -8", "");
                    } break;
                    case -1: {
                        ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onFailed -1", "");
                    } break;
                    default: {
                        ZalvovanS.getInstance().callGameFunction("ZalvovanView.showTermsOfService(): onFailed default", "");
                    } break;
                }
                // Sent after every failure status, so the game can rely on one {"result":false}
                // message for each onFailed.
                JSONObject json = new JSONObject();
                try {
                    json.put("result", false);
                } catch (Exception e) {
                    ZalvovanS.getInstance().printLog("ZalvovanS.onCallPlatformFunc(): Exception " + e.getMessage());
                }
                ZalvovanS.getInstance().callGameFunction("TermsOfService", json.toString());
            }
            @Override
            public void onOpened() {
                ZalvovanS.getInstance().printLog("ZalvovanView.showTermsOfService(): onOpened");
                // Sent with an empty payload. The later close or failure carries the actual
                // result.
                ZalvovanS.getInstance().callGameFunction("TermsOfServiceOpened", "");
            }
        });
    }

}
