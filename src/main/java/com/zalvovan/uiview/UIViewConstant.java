package com.zalvovan.uiview;

@Deprecated
public class UIViewConstant {
    /** Domain category of popup for exit, notice. */
    public static final String DomainCategoryPopup = "2";

    /** Domain subcategory for exit. */
    public static final String DomainSubCategoryExit = "exit";

    /** Domain subcategory for notice. */
    public static final String DomainSubCategoryNotice = "notice";

    /** Domain subcategory for webview. */
    public static final String DomainSubCategoryWebView = "webview";

    /** Key of webview url. */
    public static final String WEBVIEW_URL = "webview_url";

    /** Success result message for webview. */
    public static final String WEBVIEW_SUCCESS = "WebView has been opened successfully";

    /** Fail result message for webview. */
    public static final String WEBVIEW_FAIL = "There is no data to show WebView";

    /** Log type strings. */
    public static final String LOGTYPE = "cms";

    /** Url key value for popup(exit, notice) */
    public static final String URL_KEY = "marblepop_url";

    /** Url key value for notice. */
    public static final String NOTICE_KEY = "notice_url";

    /** Url key value for game info page */
    public static final String GAME_KEY = "game_info_url";

    /** Notice URL */
    public static final String NOTICE_URL_FIRST = "/mobileNotice";
    public static final String NOTICE_URL_END = "/list";

    /** Google Market link prefix. */
    public static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";

    /** Default exit link. */
    public static final String EXIT_LINK_DEFAULT = "http://m.publisher.example/smart?market=";

    /** Link for opening a new window. */
    public static final String WEBVIEW_LINK_NEW_WINDOW = "http://[blankLink]";

    /** Link for opening in the same window. */
    public static final String WEBVIEW_LINK_CURRENT_WINDOW = "http://[selfLink]";

    /** Link for run. */
    public static final String WEBVIEW_LINK_RUN = "http://[run]";

    /** Link that needs the user id. */
    public static final String WEBVIEW_LINK_NEED_USERID = "http://[userIdLink]";
}
