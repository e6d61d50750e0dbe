/*
 * Shows a web page in a full-window dialog over an Activity and keeps it lined up with display
 * cutouts. The constructor copies the Activity's system UI flags, and onCreate builds the WebView,
 * its clients and a hidden full-screen container through initViews. It then loads the url unless
 * local data is configured. On Android P and later, an insets listener records the cutout's safe
 * insets and bounding rects and moves the overlay controls by those insets. It passes the same
 * values to the page's setCutout script. The insets handler and the page-finished callback both
 * push that state to the page, so the page gets it whichever of the two comes last.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewDialog extends Dialog {
    private static final String TAG = CommonWebViewDialog.class.getName();

    private Activity activity;
    private Context resourceContext;
    private String url;

    private WebView webView;
    private CommonWebViewClient webViewClient;
    private CommonWebChromeClient webChromeClient;
    private FrameLayout fullScreenView;

    private CommonWebViewConfiguration configuration;
    private UIView.UIViewListener uiViewListener;

    private CommonWebViewLayout webViewLayout;

    private int systemUiVisibility;
    private boolean savedDisplayCutout = false;
    private int savedSafeInsetTop;
    private int savedSafeInsetBottom;
    private int savedSafeInsetLeft;
    private int savedSafeInsetRight;
    private List<Rect> savedBoundingRect;
    private int savedOrientation;

    public CommonWebViewDialog(Activity activity, int themeResId, String url, CommonWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        super(activity, themeResId);

        // Window features must be requested before any content view is set, so this runs here in
        // the constructor, ahead of setContentView in onCreate.
        Window window = this.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;

        // The Activity's flags are stored in systemUiVisibility so the dialog matches the
        // Activity's full-screen state. The same value is read again by the cutout checks and by
        // onWindowFocusChanged. Below HONEYCOMB it stays 0, so the full-screen checks never pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }

        Log.d(TAG, "CommonWebViewDialog params\nurl : " + url + "\nactivity : " + activity + "\nshowViewListener : " + uiViewListener);
    }

    /**
     * Sends the saved cutout data to the page in two steps. It first asks the page for typeof
     * setCutout, and only calls setCutout if that answer names a function, so pages without the
     * hook get no script error.
     */
    private void callJSCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && webView != null) {
            final ValueCallback<String> callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // evaluateJavascript hands back a JSON-encoded result, so a function type
                    // comes back as the quoted string "function" with its quotes included.
                    if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
                        // This is checked again because the callback runs later, and by then
                        // dismiss may already have cleared webView.
                        if (webView != null) {
                            webView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
                        }
                    }
                    else {
                        Log.d(TAG, "not defined Cutout function");
                    }
                }
            };
            webView.evaluateJavascript("typeof setCutout", callback);
        }
    }

    /**
     * Reloads the layout for a new configuration while keeping the same WebView and full-screen
     * container. It builds a fresh CommonWebViewLayout and points both clients at it, so they stop
     * using views from the old content.
     */
    private void changeViews() {
        if (configuration != null && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview_dimmed"));
        }
        else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview"));
        }

        webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);

        if (webViewClient != null)
            webViewClient.setLayout(webViewLayout);

        if (webChromeClient != null)
            webChromeClient.setLayout(webViewLayout);
    }

    /**
     * Runs on every page finish and resends cutout data that the insets listener stored earlier. A
     * page that loads after the insets arrived would otherwise never receive setCutout. It uses
     * the same dim and full-screen guards as the listener.
     */
    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (configuration != null && configuration.isUseDim()) {
                Log.d(TAG, "checkWindowInsets : useDim true");
                return;
            }

            boolean isFullScreenMode = ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
            if (!isFullScreenMode) {
                Log.d(TAG, "checkWindowInsets : not FullScreenMode");
                return;
            }

            if (savedDisplayCutout) {
                callJSCutout();
            }
            else {
                Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
            }
        }
    }

    /**
     * Builds the setCutout argument from the saved fields, with every size converted from pixels
     * to dp. If a JSONException occurs, it is only printed, and the object built so far is still
     * returned.
     */
    private String getJsonString() {
        JSONObject jsonObj = new JSONObject();
        try {
            // The rotation is the Configuration orientation constant, sent as a string.
            jsonObj.put("rotation", String.valueOf(savedOrientation));
            // The margin is in CSS shorthand order (top right bottom left), with only the side
            // insets filled in. For example, a right inset of 84 px at density 2.625 gives "0px
            // 32px 0px 0px".
            jsonObj.put("margin", "0px " + pixelToDp(savedSafeInsetRight) + "px 0px " + pixelToDp(savedSafeInsetLeft) + "px");

            JSONArray areas = new JSONArray();
            if (savedBoundingRect != null && savedBoundingRect.size() > 0) {
                for (Iterator<Rect> it = savedBoundingRect.iterator(); it.hasNext(); ) {
                    Rect bounding = it.next();
                    // Each area string follows the same top right bottom left order, one string
                    // for each kept bounding rect.
                    areas.put(pixelToDp(bounding.top) + "px " + pixelToDp(bounding.right) + "px " + pixelToDp(bounding.bottom) + "px " + pixelToDp(bounding.left) + "px");
                }
            }
            jsonObj.put("area", areas);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String retString = jsonObj.toString();
        Log.d(TAG, "Cutout JsonString : " + retString);
        return retString;
    }

    /**
     * The order of steps matters here. modifyResourcesLocale must run before CommonWebViewLayout
     * is built, because it sets resourceContext. The insets listener needs webView to exist
     * already. fullScreenView starts GONE, and onBackPressed relies on that to tell whether a
     * custom view is showing.
     */
    private void initViews() {
        if (configuration != null && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview_dimmed"));
        }
        else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview"));
        }

        webView = new WebView(activity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Multiple-window support is switched on only below LOLLIPOP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            webSettings.setSupportMultipleWindows(true);
        else
            webSettings.setSupportMultipleWindows(false);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        String userAgent = webSettings.getUserAgentString();
        userAgent += " CommonWebView/1.4.2.4007.6";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);

        webSettings.setDomStorageEnabled(true);

        // Fixing text zoom at 100 keeps the page's font sizes independent of the system font-scale
        // setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            webSettings.setTextZoom(100);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

        modifyResourcesLocale();

        setOnApplyWindowInsetsListener();

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(fullScreenParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);

        webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);
        // onPageFinished is overridden here so the cutout data is sent again and the title bar
        // shows the page title. It can read webChromeClient, assigned below, because pages only
        // load after initViews returns.
        webViewClient = new CommonWebViewClient(activity, webViewLayout, configuration, uiViewListener) {
            @Override
            public void onPageFinished(WebView view, String url) {
                checkWindowInsets();

                if (webChromeClient != null) {
                    webChromeClient.setTitleText(view.getTitle());
                }

                super.onPageFinished(view, url);
            }
        };

        webChromeClient = new CommonWebChromeClient(activity, webViewLayout, uiViewListener);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Makes the Activity's resources match Locale.getDefault(). It then sets resourceContext to
     * the context that the layout reads its strings from.
     */
    private void modifyResourcesLocale() {
        final Locale defaultLocale = Locale.getDefault();
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }
        // This Configuration object belongs to the application's resources. The locale change
        // below is made to it in place.
        Configuration config = activity.getApplicationContext().getResources().getConfiguration();
        if (config == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }
        Locale configLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = config.getLocales();
            if (localeList.size() > 0) {
                configLocale = localeList.get(0);
            }
        } else  {
            configLocale = config.locale;
        }

        // An empty LocaleList gives "" here, which differs from any non-empty default, so the
        // config is rewritten in that case. Likewise, a default of ko_KR against a config of en_US
        // replaces the config locale with ko_KR.
        String configLocaleStr = configLocale == null ? "" : configLocale.toString();
        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + configLocaleStr);
        if (!defaultLocale.toString().equals(configLocaleStr)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(new LocaleList(defaultLocale));
            } else {
                config.locale = defaultLocale;
            }
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        // From N_MR1, a separate configuration context carries the locale. Before that, the base
        // context, updated above, is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(config);
        }
    }

    /**
     * Uses the system display density and truncates toward zero. For example, 100 px at density
     * 2.75 gives 36.36, which becomes 36.
     */
    private int pixelToDp(int pixel) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int)((float)pixel / metrics.density);
    }

    private void setOnApplyWindowInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "setOnApplyWindowInsetsListener");

            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // do/while(false) acts as a block that any guard can leave with break. Every
                    // path reaches the final return, which hands back the same WindowInsets object
                    // it received.
                    do {
                        if (configuration != null && configuration.isUseDim()) {
                            Log.d(TAG, "onApplyWindowInsets : useDim true");
                            break;
                        }

                        boolean isFullScreenMode = ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
                        if (!isFullScreenMode) {
                            Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                            break;
                        }

                        if (insets == null) {
                            Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                            break;
                        }

                        DisplayCutout displayCutout = insets.getDisplayCutout();
                        if (displayCutout == null) {
                            Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                            break;
                        }

                        int safeInsetTop = displayCutout.getSafeInsetTop();
                        int safeInsetBottom = displayCutout.getSafeInsetBottom();
                        int safeInsetLeft = displayCutout.getSafeInsetLeft();
                        int safeInsetRight = displayCutout.getSafeInsetRight();

                        Log.d(TAG, "safeInsets(original): " + safeInsetLeft + ", " + safeInsetTop  + ", " +
                                safeInsetRight + ", " + safeInsetBottom);

                        // The saved values start at 0, so a cutout whose four safe insets are all
                        // 0 stops here. In that case savedDisplayCutout never becomes true.
                        // Repeated calls with the same insets are also skipped, which avoids
                        // reapplying the layout and script.
                        if (!(safeInsetTop != savedSafeInsetTop ||
                                safeInsetBottom != savedSafeInsetBottom ||
                                safeInsetLeft != savedSafeInsetLeft ||
                                safeInsetRight != savedSafeInsetRight)) {
                            Log.d(TAG, "onApplyWindowInsets : not changes safeInsets");
                            break;
                        }

                        FrameLayout areaLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_safe_area"));
                        if (areaLayout != null) {
                            // The safe-area container takes the top and bottom insets as margins.
                            // The overlay controls below take only the side insets.
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)areaLayout.getLayoutParams();
                            params.topMargin = safeInsetTop;
                            params.bottomMargin = safeInsetBottom;
                            areaLayout.setLayoutParams(params);
                        }

                        Button closeButton = webViewLayout.getCloseButton();
                        if (closeButton != null) {
                            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
                            lParams.rightMargin = safeInsetRight;
                            closeButton.setLayoutParams(lParams);
                        }

                        TextView titleTextView = webViewLayout.getTitleTextView();
                        if (configuration != null && configuration.isUseTitleBar() && titleTextView != null) {
                            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)titleTextView.getLayoutParams();
                            // The title keeps its 50 dp side margins and adds the inset on each
                            // side. For example, a left inset of 80 px makes the left margin
                            // dpToPixel(50) + 80.
                            lParams.leftMargin = Utils.dpToPixel(50.0f, getContext()) + safeInsetLeft;
                            lParams.rightMargin = Utils.dpToPixel(50.0f, getContext()) + safeInsetRight;
                            titleTextView.setLayoutParams(lParams);
                        }

                        Button floatingBackButton = webViewLayout.getFloatingBackButton();
                        if (configuration != null && configuration.isUseFloatingBackButton() && floatingBackButton != null) {
                            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
                            lParams.leftMargin = Utils.dpToPixel(18.0f, getContext()) + safeInsetLeft;
                            floatingBackButton.setLayoutParams(lParams);
                        }

                        RelativeLayout notShowToday = webViewLayout.getNotShowToday();
                        if (configuration != null && configuration.isUseNotShowToday() && notShowToday != null) {
                            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)notShowToday.getLayoutParams();
                            lParams.leftMargin = Utils.dpToPixel(5.0f, getContext()) + safeInsetLeft;
                            notShowToday.setLayoutParams(lParams);
                        }

                        LinearLayout controllerLayout = webViewLayout.getControllerLayout();
                        if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
                            controllerLayout.setPadding(safeInsetLeft, 0, safeInsetRight, 0);
                        }

                        // The insets are saved only after the views are adjusted. This lets the
                        // change check above compare against what was last applied.
                        savedSafeInsetTop = safeInsetTop;
                        savedSafeInsetBottom = safeInsetBottom;
                        savedSafeInsetLeft = safeInsetLeft;
                        savedSafeInsetRight = safeInsetRight;

                        savedDisplayCutout = true;

                        //BoundingRect reset
                        savedBoundingRect = new ArrayList<>();
                        List<Rect> boundingList = displayCutout.getBoundingRects();
                        if (boundingList != null && boundingList.size() > 0) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            // The full physical display height, including the system bars, is
                            // needed to find where the bottom safe inset begins.
                            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

                            for (Iterator<Rect> it = boundingList.iterator(); it.hasNext(); ) {
                                Rect bounding = it.next();

                                // Rects already covered by the top inset are dropped. For example,
                                // with safeInsetTop 120 and a rect bottom of 110, the rect is
                                // skipped. A zero inset disables this test.
                                if(safeInsetTop != 0 && safeInsetTop >= bounding.bottom) {
                                    Log.d(TAG, "skip top bounding rect");
                                    continue;
                                }

                                // Rects inside the bottom inset band are dropped. For example,
                                // with heightPixels 2340 and safeInsetBottom 90, a rect starting
                                // at top 2250 or lower is skipped. The rects left over are mostly
                                // those on the sides.
                                if (safeInsetBottom != 0 && displayMetrics.heightPixels - safeInsetBottom <= bounding.top) {
                                    Log.d(TAG, "skip bottom bounding rect");
                                    continue;
                                }

                                savedBoundingRect.add(bounding);
                            }
                        }

                        // The orientation is captured alongside the insets, so the rotation sent
                        // to the page matches these inset values.
                        int currentOrientation = activity.getResources().getConfiguration().orientation;
                        savedOrientation = currentOrientation;

                        callJSCutout();
                    } while (false);

                    return insets;
                }
            });
        }
    }

    /**
     * The listener is notified before the dialog is dismissed.
     */
    public void close() {
        if (uiViewListener != null)
            uiViewListener.onClosed();
        dismiss();
    }

    @Override
    public void dismiss() {
        // Loading about:blank first replaces the page before the reference is dropped. Because
        // webView is null afterwards, later calls to callJSCutout, onBackPressed, onPause and
        // onResume skip their WebView work.
        if (webView != null)
            webView.loadUrl("about:blank");
        webView = null;
        fullScreenView = null;

        super.dismiss();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Back is handled in priority order. A visible custom view is hidden first, then the WebView
     * history is used, and only after that is the dialog closed.
     */
    @Override
    public void onBackPressed() {
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            if (webChromeClient != null) {
                webChromeClient.onHideCustomView();
            }
        }
        else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            close();
        }
    }

    /**
     * This public method has no parameters, so the host must call it itself when the configuration
     * changes.
     */
    public void onConfigurationChanged() {
        changeViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware acceleration is requested for the dialog window so the WebView can render
        // accelerated content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window window = getWindow();
            if (window != null)
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        initViews();

        // When configuration is null, nothing is loaded. With local data, loading is left to
        // whoever supplies that data.
        if (configuration != null && !configuration.isUseLocalData() && webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * onPause and onResume are not called by the dialog itself. The host Activity forwards them to
     * pause or resume the WebView.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && webView != null) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { //* ImmersiveMode
        super.onWindowFocusChanged(hasFocus);

        // The flags are reapplied on each focus gain because the system can reset them, for
        // example after the keyboard or another window shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hasFocus) {
            CommonWebViewConfiguration.ImmersiveMode immersiveMode = configuration == null ?
                    CommonWebViewConfiguration.ImmersiveMode.NONE :
                    configuration.getUseImmersiveSticky();

            // NONE restores the flags copied from the Activity in the constructor. USE on KITKAT
            // or later hides the bars in sticky immersive mode. Any other mode leaves the current
            // flags as they are. The systemUiVisibility field is not changed here, so the
            // full-screen checks still read the Activity's original value.
            if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.NONE) {
                Window window = getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            } else if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.USE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Window window = getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                }
            }
        }
    } //* ~ImmersiveMode
}
