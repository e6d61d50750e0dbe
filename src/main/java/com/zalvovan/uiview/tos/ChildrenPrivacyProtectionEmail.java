/*
 * Shows a full-window dialog that loads a web page in a WebView and turns special links from that
 * page into app actions. The constructor stores the activity, URL and listener and copies the
 * activity's system UI flags. onCreate then builds the WebView, aligns the resource locale,
 * inflates the layout and installs a layout listener, in that order, because initViews attaches
 * the WebView made first and reads the resource context set just before it. Link handling runs
 * through checkUrlLoading, which is reached from CoppaWebViewClient and from pop-up windows
 * created in CoppaWebChromeClient. Load errors set the shared isError flag, and setErrorView turns
 * that flag into the error panel's visibility when a page finishes.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Children's PrivacyProtection Email
 */
public class ChildrenPrivacyProtectionEmail extends Dialog {

    private static final String TAG = ChildrenPrivacyProtectionEmail.class.getName();

    /**
     * Host activity, set to null by dismiss. The layout listener and the JavaScript dialog
     * handlers check it for null before using it.
     */
    private Activity activity;
    private String url;
    /**
     * A random id made once per dialog: a UUID with its dashes removed and letters upper-cased, so
     * 32 hex characters. It goes into every purchase link opened from this dialog.
     */
    private String trackingId;
    private Listener listener;

    /**
     * Context used to look up localized strings, set by modifyResourcesLocale. It stays null if
     * the configuration was missing, and then the title and error text keep the values from the
     * layout.
     */
    private Context resourceContext;

    /**
     * Header and footer views, looked up again on each initViews. The landscape layout listener
     * hides them while the keypad is shown.
     */
    private View top;
    private View bottom;
    private WebView webView;
    /**
     * Error panel from the current layout. It is replaced on each rebuild, and the new panel takes
     * over the old one's visibility and enabled state.
     */
    private View errorView;

    /**
     * Set true by onReceivedError and reset when a link is followed or a new page starts. Only
     * setErrorView reads it.
     */
    private boolean isError = false;
    /**
     * System UI flags copied from the activity's decor view at construction. They are applied to
     * this dialog's window right away and again each time it regains focus.
     */
    private int systemUiVisibility;

    /**
     * {@code ChildrenPrivacyProtectionEmail}을 생성하고 초기화하며 사용할 {@link Activity}, url {@link String},
     * theme {@code int} 및 리스너를 설정한다.
     *
     * @param activity  The {@link Activity} object
     * @param url       The web page has children's privacy protection email contents.
     * @param theme     The theme to apply to the Dialog.
     * @param listener  The {@link Listener} object
     */
    public ChildrenPrivacyProtectionEmail(final Activity activity, String url, int theme, Listener listener) {
        super(activity, theme);

        Window window = getWindow();
        if (window != null) {
            // Window features must be requested before any content is set, so this runs in the
            // constructor, ahead of the setContentView call in initViews.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Gives the area around the dialog content a dark, partly transparent backdrop in
            // place of the theme's window background.
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            // The window pans instead of resizing when the soft keyboard opens. In landscape,
            // calculateSize resizes the web view itself.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Matching the activity's flags keeps the dialog from changing the system bars when it
        // appears, for example when the activity hides them.
        this.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }

        this.activity = activity;
        this.url = url;
        this.listener = listener;
        // Example: 123e4567-e89b-12d3-a456-426614174000 becomes 123E4567E89B12D3A456426614174000.
        // Locale.ENGLISH keeps the upper-casing the same in every default locale.
        this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * 다이얼로그의 크기 계산을 수행한다.
     *
     * @param window    The {@link Window} object
     */
    private void calculateSize(final Window window) {

        // Calculate Window Size
        if (window == null) {
            return;
        }

        // Registers a global layout listener on the dialog's decor view. It is not removed here,
        // so it runs on every layout pass for as long as the decor view lives.
        final View decorView = window.getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        if (viewTreeObserver == null) {
            Log.e(TAG, "viewTreeObserver is null");
        } else {
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // After dismiss clears activity, later layout passes do nothing.
                    if (activity == null) {
                        return;
                    }

                    // Only landscape changes the layout. In portrait, the pass just logs the
                    // orientation.
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Rect frame = new Rect();
                        decorView.getWindowVisibleDisplayFrame(frame);

                        // statusBarHeight stays 0, so changedScreenHeight is the bottom edge of
                        // the visible frame. Example: a root height of 1080 and a frame bottom of
                        // 600 give a gap of 480, which is more than 162 (15%), so the keypad
                        // counts as shown and the web view is set to 600 pixels tall.
                        int screenHeight = decorView.getRootView().getHeight();
                        int statusBarHeight = 0;
                        int changedScreenHeight = frame.bottom - statusBarHeight;
                        boolean isKeyPad = false;

                        // A visible frame shorter than the screen by more than 15% means the keypad is shown
                        if (screenHeight == changedScreenHeight) {
                            // Equal heights mean nothing covers the window. The zeroed value is
                            // never used, because isKeyPad stays false on this path.
                            changedScreenHeight = 0;
                        } else if (screenHeight > changedScreenHeight) {
                            if ((screenHeight - changedScreenHeight) > (screenHeight * 0.15)) {
                                isKeyPad = true;
                            }
                        } else {
                            // A frame taller than the root also counts as a keypad if the
                            // difference is over 15%. The height is then clamped to the root
                            // height, so the web view is not made taller than the window.
                            if ((changedScreenHeight - screenHeight) > (screenHeight * 0.15)) {
                                isKeyPad = true;
                            }
                            changedScreenHeight = screenHeight;
                        }

                        Log.v(TAG, "screenHeight : " + screenHeight);
                        Log.v(TAG, "changedScreenHeight : " + changedScreenHeight);

                        // With the keypad up, the header and footer are hidden and the web view
                        // takes the visible height so its content stays above the keypad. Each
                        // change is made only when the value differs, because setting layout
                        // params requests another layout pass and would otherwise retrigger this
                        // listener endlessly.
                        if (isKeyPad) {
                            Log.v(TAG, "Keypad ON");
                            if (top != null) {
                                if (top.getVisibility() != View.GONE) {
                                    top.setVisibility(View.GONE);
                                }
                            }
                            if (bottom != null) {
                                if (bottom.getVisibility() != View.GONE) {
                                    bottom.setVisibility(View.GONE);
                                }
                            }
                            if (webView != null) {
                                if (webView.getLayoutParams().height != changedScreenHeight) {
                                    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, changedScreenHeight));
                                }
                            }
                        } else {
                            // With the keypad gone, the header and footer come back and the web
                            // view returns to MATCH_PARENT height. The same compare-before-set
                            // rule applies.
                            Log.v(TAG, "Keypad OFF");
                            if (top != null) {
                                if (top.getVisibility() != View.VISIBLE) {
                                    top.setVisibility(View.VISIBLE);
                                }
                            }
                            if (bottom != null) {
                                if (bottom.getVisibility() != View.VISIBLE) {
                                    bottom.setVisibility(View.VISIBLE);
                                }
                            }
                            if (webView != null) {
                                if (webView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
                                    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                }
                            }
                        }
                    } else {
                        Log.v(TAG, "Orientation  : " + activity.getResources().getConfiguration().orientation);
                    }
                }
            };
            // addOnGlobalLayoutListener throws IllegalStateException once the observer is no
            // longer alive. The exception is only printed, and no resizing happens for this
            // dialog.
            try {
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 특정 URL 요청 여부를 확인한다.
     *
     * @param view              The {@link WebView} object
     * @param strUrl            The URL {@link String} object
     *
     * @return  웹 뷰 URL 상태
     */
    private boolean checkUrlLoading(WebView view, String strUrl) {

        // Returns true when the URL was handled here and the WebView must not load it, and false
        // when normal loading should go on. Three schemes are handled: the one from
        // TosDeepLinkManager.getScheme, intent and market. Any other scheme, or a URL without one,
        // returns false.
        Log.v(TAG, "checkUrlLoading : " + strUrl);

        // Empty input returns false, so the WebView falls back to its default handling.
        if (TextUtils.isEmpty(strUrl)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(strUrl);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Every URL with the deep-link scheme returns true, even when the host, path or a required
        // parameter is missing. So such links are never loaded as pages, and malformed ones are
        // simply logged.
        if (scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme())) {

            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // Paths under this host name actions. An unknown path is logged and still consumed.
            if (host.equalsIgnoreCase("nmwebview")) {

                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    // /show passes the URL in its url query parameter on to TosDeepLinkManager as
                    // a new deep link.
                    case "/show": {
                        String showUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + showUrl);

                        if (TextUtils.isEmpty(showUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }

                        Uri newUri = Uri.parse(showUrl);
                        TosDeepLinkManager.startDeepLink(newUri);
                    }
                    break;
                    // /run reads the game-info URL from the session and hands it, with the game
                    // code, to DialogUtility.showRunorInstallGame.
                    case "/run": {
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);

                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }

                        String gameUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, 0, null);
                    }
                    break;
                    // /purchase builds a purchase link from this dialog's trackingId and the
                    // product code, so every purchase started from one dialog carries the same id.
                    case "/purchase": {
                        String productCode = uri.getQueryParameter("productCode");

                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        Uri purchaseUri = TosDeepLinkManager.getPurchaseUri(trackingId, productCode);
                        TosDeepLinkManager.startDeepLink(purchaseUri);
                    }
                    break;
                    // /reward notifies the listener first, then calls the named page function with
                    // no arguments. For example, callback=done runs javascript:done().
                    case "/reward": {
                        if (listener != null) {
                            listener.onRewarded();
                        }

                        String callbackName = uri.getQueryParameter("callback");

                        if (!TextUtils.isEmpty(callbackName)) {
                            String javaScript = "javascript:" + callbackName + "()";
                            view.loadUrl(javaScript);
                        }
                    }
                    break;
                    case "/paste": {
                        String callbackName = uri.getQueryParameter("callback");
                        // /paste sends the clipboard text back to the page, but only when both a
                        // callback name and non-empty text exist. For example, callback=onPaste
                        // with the text abc runs javascript:onPaste("abc").
                        String clipData = Utils.getClipData(activity);

                        Log.v("clipData", clipData);
                        if (!TextUtils.isEmpty(callbackName) && !TextUtils.isEmpty(clipData)) {
                            // Pass the clipboard text as a quoted, escaped JavaScript string literal
                            String javaScript = "javascript:" + callbackName + "(" + JSONObject.quote(clipData) + ")";
                            view.loadUrl(javaScript);
                        } else {
                            Log.w(TAG, "clipData is null or empty");
                        }
                    }
                    break;
                    case "/sendlog": {
                        // /sendlog needs logId and logDetailId as integers and logDes as a JSON
                        // object. A missing or non-numeric id makes parseInt throw
                        // NumberFormatException. Any of the three caught exceptions goes to the
                        // listener instead of ending the app.
                        String logId        = uri.getQueryParameter("logId");
                        String logDetailId  = uri.getQueryParameter("logDetailId");
                        String logDes       = uri.getQueryParameter("logDes");

                        try {
                            TosLog.send(Integer.parseInt(logId), Integer.parseInt(logDetailId), Utils.toMap(new JSONObject(logDes)));
                        } catch (NumberFormatException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        } catch (NullPointerException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                    }
                    break;
                    // /coppa closes the dialog only when status parses to 4. A missing status or
                    // any other number reports a platform log code to the listener and leaves the
                    // dialog open. A non-numeric status is reported as a handled exception.
                    case "/coppa": {
                        String strCoppaStatus = uri.getQueryParameter("status");
                        if (TextUtils.isEmpty(strCoppaStatus)) {
                            Log.d(TAG, "[COPPA] DeepLink /coppa status null or empty");
                            if (listener != null) {
                                listener.onReportPlatformLog("[COPPA] DeepLink /coppa status null or empty", -5103005);
                            }
                            return true;
                        }

                        try {
                            int coppaStatus = Integer.parseInt(strCoppaStatus);
                            if (coppaStatus == 4) { // Child & Permission Agree
                                if (listener != null) {
                                    // The listener gets onClosed before dismiss clears activity
                                    // and closes the dialog.
                                    listener.onClosed();
                                }
                                dismiss();
                            } else {
                                Log.d(TAG, "[COPPA] DeepLink /coppa status is not Child And Agreed");
                                if (listener != null) {
                                    listener.onReportPlatformLog("[COPPA] DeepLink /coppa status is not Child And Agreed", -5103006);
                                }
                            }
                        } catch (NumberFormatException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                    }
                    break;
                    default: {
                        Log.w(TAG, "undefined path.");
                    }
                    break;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                TosDeepLinkManager.startDeepLink(uri);
                if (listener != null) {
                    listener.onClosed();
                }
                dismiss();
            } else {
                // Any other host is relaunched as a deep link after TosDeepLinkManager.appendClose
                // and appendCallback. The callback name comes from TermsOfService, or is
                // termsofservice when that value is empty.
                Uri newUri = TosDeepLinkManager.appendClose(strUrl);
                String callback = TermsOfService.getInstance().getCallback();

                if (TextUtils.isEmpty(callback)) {
                    callback = "termsofservice";
                }

                newUri = TosDeepLinkManager.appendCallback(newUri.toString(), callback);
                TosDeepLinkManager.startDeepLink(newUri);
            }
            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                activity.startActivity(intent);

            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                // When no app handles the intent, the browser_fallback_url extra is loaded in the
                // web view if present. Otherwise, if the intent names a package, the market
                // details page for that package is opened.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }

                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }
            }
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        // Ordinary web URLs reach this point, and the WebView loads them itself.
        return false;
    }

    /**
     * 웹뷰를 생성하고 초기화수행
     */
    @SuppressWarnings("deprecation")
    private void createWebView() {
        // Create WebView
        webView = new WebView(activity);
        webView.setBackgroundColor(Color.WHITE);

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the javascript: URLs that checkUrlLoading uses to call page
        // callbacks for /reward and /paste.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Below Lollipop, window.open and target=_blank go through
        // CoppaWebChromeClient.onCreateWindow. From Lollipop on, multiple windows are off, so that
        // callback is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            settings.setSupportMultipleWindows(true);
        } else {
            settings.setSupportMultipleWindows(false);
        }

        String version = TosDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // The page sees the system user agent, then CommonWebView/ with the version read by
        // TosDataManager, then a fixed TermsOfService tag.
        String userAgent = settings.getUserAgentString() + " CommonWebView/" + version + " TermsOfService/2.2.6.4405.1";
        Log.i(TAG, "UserAgent: " + userAgent);
        settings.setUserAgentString(userAgent);

        // Enables DOM storage (localStorage and sessionStorage) for the page's scripts.
        settings.setDomStorageEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Both clients are inner classes, so they share this dialog's fields, such as isError and
        // activity. The page starts loading before the view is attached; initViews adds it to the
        // layout later in onCreate.
        webView.setWebViewClient(new CoppaWebViewClient());
        webView.setWebChromeClient(new CoppaWebChromeClient());

        // Request to Server
        webView.loadUrl(url);
    }

    /**
     * ネットワークエラー画面初期化
     */
    private void initErrorView() {

        // Finds the panel by resource name. Without it, errorView keeps its previous value, and
        // the reload click and localized text are skipped.
        View errorLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_error_layout"));
        if (errorLayout == null) {
            Log.w(TAG, "nm_tos_cpp_error_layout is not found.");
            return;
        }

        ViewGroup viewGroup = (ViewGroup)errorLayout;
        // If the panel's second child is a TextView, it gets the localized network error text. A
        // missing string resource is printed, and the layout's text stays.
        if (viewGroup.getChildCount() >= 2) {
            View view = viewGroup.getChildAt(1);
            if (view != null) {
                if (view instanceof TextView) {
                    if (resourceContext != null) {
                        try {
                            String text = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                            if (!TextUtils.isEmpty(text)) {
                                ((TextView) view).setText(text);
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Clicking the error view reloads the web page
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        // On a rebuild, the new panel inherits the old one's visibility and enabled state, so an
        // error shown before a configuration change stays shown.
        if (errorView != null) {
            errorLayout.setVisibility(errorView.getVisibility());
            errorLayout.setEnabled(errorView.isEnabled());
        }
        errorView = errorLayout;
    }

    /**
     * UI レイアウト、タイトルをセットする
     */
    private void initViews() {

        // setContentView replaces the whole layout on every call, so each view reference below is
        // looked up again from the new layout.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_email"));

        RoundLinearLayout roundLayout = (RoundLinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_main"));
        // Uses a software layer for the main container on API levels 11 through 17.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            roundLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The same WebView instance moves into the new layout, so the loaded page survives a
        // rebuild. It is first removed from its old parent, because a view can have only one
        // parent.
        if (webView != null) {
            if (webView.getParent() != null) {
                ((LinearLayout)webView.getParent()).removeView(webView);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            roundLayout.addView(webView, layoutParams);
        }

        // Refreshing these keeps the layout listener acting on views in the current layout rather
        // than the discarded one.
        this.top = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_top"));
        this.bottom = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_bottom"));

        // The title is taken from the locale-adjusted context. Without that context, or if the
        // resource is missing, the layout's own title stays.
        if (resourceContext != null) {
            try {
                String title = resourceContext.getString(Utils.getStringId(resourceContext, "nm_tos_cpp_1"));
                if (!TextUtils.isEmpty(title)) {
                    ((TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_title"))).setText(title);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // Must run after setContentView, because it looks up the error panel in the new layout.
        initErrorView();
    }

    /**
     * 리소스로드용 로케일설정
     */
    private void modifyResourcesLocale() {
        // Makes resource lookups follow Locale.getDefault. Example: a default of ko_KR against a
        // configuration of en_US differs, so the configuration is switched to ko_KR and pushed
        // into the activity's base resources. Equal strings skip the update.
        Locale defaultLocale = Locale.getDefault();

        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration configuration = this.activity.getApplicationContext().getResources().getConfiguration();
        if (configuration != null) {
            Locale configurationLocale = null;

            // From API 24, the first entry of the LocaleList is the configuration's locale. An
            // empty list leaves it null, which forces the update below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = configuration.getLocales();
                if (localeList.size() > 0) {
                    configurationLocale = localeList.get(0);
                }
            } else {
                configurationLocale = configuration.locale;
            }

            String localeString = "";
            if (configurationLocale != null) {
                localeString = configurationLocale.toString();
            }

            Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + localeString);

            // Locales are compared by their toString form, so language, country and variant must
            // all match to skip the update.
            if (defaultLocale.toString().equals(localeString) == false) {
                Log.d(TAG, "Set Default Locale.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    configuration.setLocales(new LocaleList(defaultLocale));
                } else {
                    configuration.locale = defaultLocale;
                }
                this.activity.getBaseContext().getResources().updateConfiguration(configuration, this.activity.getResources().getDisplayMetrics());
            }

            // resourceContext is the base context, or on API 25 and later a context built from the
            // adjusted configuration.
            this.resourceContext = this.activity.getBaseContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                this.resourceContext = this.activity.getBaseContext().createConfigurationContext(configuration);
            }

        } else {
            // resourceContext stays unset here, so the title and error text keep the layout's
            // strings.
            Log.w(TAG, "android.content.res.Configuration is null");
        }
    }

    /**
     * ネットワーク例外処理
     */
    private void setErrorView() {
        // Does nothing until initErrorView has found a panel. Otherwise it shows the panel after a
        // failed load and hides it after a successful one.
        if (this.errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }

        Log.v(TAG, "isError : " + isError);
        this.errorView.setVisibility(isError ? View.VISIBLE : View.GONE);
    }

    /**
     * 다이얼로그를 닫는다.
     */
    @Override
    public void dismiss() {

        // Cleared before closing, so the layout listener and the JavaScript dialog handlers, which
        // check for null, stop using the activity.
        activity = null;

        super.dismiss();
    }

    /**
     * 다이얼로그의 구성이 변경된 경우 호출되는 함수
     */
    public void onConfigurationChanged() {
        // Dialog has no configuration callback of its own, and nothing in this class calls this
        // method, so the owner must call it. It rebuilds the layout and then applies the current
        // error state to the new panel.
        initViews();
        setErrorView();
    }

    /**
     * 다이얼로그가 생성되었을 때 호출되는 함수
     *
     * @param savedInstanceState    이전에 저장된 인스턴스 상태를 재구성.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        if (window != null) {
            // Turns on hardware acceleration for the dialog window that hosts the WebView.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        createWebView();
        modifyResourcesLocale();
        initViews();
        // The layout listener reads top, bottom and webView each time it fires, after initViews
        // has set them.
        calculateSize(window);
    }

    /**
     * 웹뷰를 일시정지 상태로 만든다.
     */
    public void onPause() {
        // The dialog does not receive activity lifecycle callbacks, so the owner must call onPause
        // and onResume. WebView.onPause and onResume exist from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && webView != null) {
            webView.onPause();
        }
    }

    /**
     * 웹뷰를 재시작한다.
     */
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && webView != null) {
            webView.onResume();
        }
    }

    /**
     * 창이 다시 포커스를 얻으면 저장해 둔 시스템 UI 상태를 적용한다.
     * @param hasFocus 창 포커스 획득 여부
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus returns, the flags copied at construction are applied again. Later
        // changes to the activity's flags are not picked up.
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    /**
     * 자바 스크립트에 의해 호출되는 특정 이벤트에 대한 콜백 응답 작업을 한다.
     */
    private class CoppaWebChromeClient extends WebChromeClient {

        /**
         * target="_blank" 또는 window.open() 으로 새로운 창을 여는 경우에 응답한다.
         *
         * @param view          The {@code WebView} object
         * @param isDialog      대화 상자 창이어야 하는지 여부
         * @param isUserGesture 새 창이 사용자 제스처로 요청되었으면 true
         * @param resultMsg     대상 창 생성과 관련하여 전송해야 하는 메시지
         *
         * @return     항상 true
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Gives the page a throwaway WebView whose only job is to catch the first URL the new
            // window starts loading. That URL goes through checkUrlLoading for the original view
            // and loads there if it was not handled, and then the throwaway stops loading.
            Log.v(TAG, "onCreateWindow");

            final WebView currentWebView = view;

            WebView newWebView = new WebView(activity);
            newWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (currentWebView != null) {
                        if (!checkUrlLoading(currentWebView, url)) {
                            currentWebView.loadUrl(url);
                        }
                    }
                    if (view != null) {
                        view.stopLoading();
                    }
                }
            });

            // Putting the new view in the WebViewTransport and sending resultMsg completes the
            // window request. Without this, the pop-up would never start loading and onPageStarted
            // above would not run.
            if (resultMsg != null) {
                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                if (webViewTransport != null) {
                    webViewTransport.setWebView(newWebView);
                }
                resultMsg.sendToTarget();
            }

            // Returning true tells the WebView that a window was supplied through resultMsg.
            return true;
        }

        /**
         * alert 다이얼로그 처리.
         *
         * @param view      The {@code WebView} object
         * @param url       Alert 대화 상자를 띄운 현재 페이지의 URL
         * @param message   Alert 대화 상자에 표시되는 메시지
         * @param result    대화 상자를 닫을 때 응답에 사용되는 오브젝트
         *
         * @return     항상 true
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // With no activity, or one that is finishing, the alert is cancelled at once so the
            // page script does not wait on a dialog that cannot be shown.
            if (activity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
                return true;
            }

            if (activity.isFinishing()) {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
                return true;
            }

            // OK confirms the result and cancelling the dialog cancels it, so the waiting script
            // resumes either way.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog dialog = builder
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create();
            dialog.show();
            return true;
        }

        /**
         * Confirm 대화 상자 처리.
         *
         * @param view      The {@code WebView} object
         * @param url       JavaScript 대화 상자를 띄운 페이지의 URL
         * @param message   Confirm 대화 상자에 표시되는 문자열
         * @param result    대화 상자가 닫혔을 때 결과를 전달하는 데 사용되는 JsResult 객체
         *
         * @return     항상 true
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Uses the same guards as onJsAlert. The page's confirm() gets true only for OK, and
            // false for Cancel, a cancelled dialog or a missing activity.
            if (activity == null) {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
                return true;
            }

            if (activity.isFinishing()) {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog dialog = builder
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create();
            dialog.show();
            return true;
        }

        /**
         * 웹뷰의 제목이 변경될 때 호출된다.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The title is only logged. The dialog shows its own title from resources.
            Log.v(TAG, "onReceivedTitle. title: " + title);
        }
    }

    /**
     * 웹 뷰 이벤트 작업을 수행한다.
     */
    private class CoppaWebViewClient extends WebViewClient {

        /**
         * 특정 URL 요청 여부를 확인한다.
         *
         * @param view              The {@link WebView} object
         * @param urlNewString      The URL {@link String} object
         *
         * @return                  웹 뷰 URL 상태
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

            Log.v(TAG, "shouldOverrideUrlLoading : " + urlNewString);
            // Clears the error flag for the new navigation. Returns true when checkUrlLoading
            // handled the URL; otherwise it returns the base class result, false, and the WebView
            // loads the URL.
            isError = false;

            return checkUrlLoading(view, urlNewString) || super.shouldOverrideUrlLoading(view, urlNewString);
        }

        /**
         * 웹페이지 시작.
         *
         * @param view      The {@link WebView} object
         * @param url       Web 페이지의 URL {@link String} object
         * @param favicon   The {@link Bitmap} object
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            // Each new page starts out error-free. A failure during this load sets the flag again
            // before onPageFinished.
            isError = false;
            super.onPageStarted(view, url, favicon);
        }

        /**
         *
         * 웹페이지 완료
         *
         * @param view      The {@link WebView} object
         * @param url       Web 페이지의 URL {@link String} object
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            // The panel state is settled only when loading ends, so an error raised during the
            // load appears then and a later successful load hides it.
            setErrorView();

            super.onPageFinished(view, url);
        }

        /**
         * 웹 페이지 중 에러 발생시
         *
         * @param view          The {@link WebView} object
         * @param errorCode     에러 코드
         * @param description   에러 설명 {@link String} object
         * @param failingUrl    실패한 URL {@link String} object
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Log.v(TAG, "onReceivedError : " + description);

            // Only the flag is set here; the panel changes in onPageFinished.
            isError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Callbacks to the dialog's owner. Every call site checks the listener for null, so a null
     * listener just means no notifications.
     */
    public interface Listener {

        /**
         * Sent just before the dialog dismisses itself, for a /coppa link with status 4 and for
         * app.event.manager links.
         */
        void onClosed();

        /**
         * 발생한 예외에 대한 보고.
         *
         * @param e The {@link Exception}
         */
        void onReportHandledException(Exception e);

        /**
         * PlatformLog를 보고합니다.
         *
         * @param logMessage    오류 메시지를 포함하는 문자열
         * @param errorCode     오류 코드에 해당하는 정수
         */
        void onReportPlatformLog(String logMessage, int errorCode);

        /**
         * 사용자가 보상 요청을 시작한 경우 호출됩니다.
         */
        void onRewarded();

    }
}
