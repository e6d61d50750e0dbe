/*
 * Shows a web page in a full-window dialog and turns page events and special links into native
 * actions. onCreate builds one WebView, aligns the resource locale, inflates a layout whose parts
 * are switched on by a BuyLimitViewConfiguration, and then loads buyLimitUrl. The inner
 * WebViewClient drives the progress bar, error view, back/forward and refresh/stop buttons from
 * page start, finish and error events, and sends navigations through checkUrlLoading.
 * checkUrlLoading handles app deep links, intent: and market: URLs. A /buylimit link passes level
 * and expire to the Listener and dismisses the dialog. On Android P and later, display-cutout
 * insets shift the views and are passed to the page's setCutout function.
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
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views found in the layout are fields because initViews can run again through
 * onConfigurationChanged. Each init method finds the newly inflated view, copies the visibility
 * and enabled state of the old instance if there is one, and then replaces the field, so the UI
 * state survives the layout being inflated again.
 */
public class BuyLimitDialog extends Dialog
{
    private static final String TAG = BuyLimitDialog.class.getName();
    /**
     * The URL loaded in onCreate. Its host is also the only host from which a /paste deep link may
     * read the clipboard.
     */
    private String buyLimitUrl;
    private Listener listener;
    /**
     * A 32-character uppercase hex string made once for each dialog from a random UUID. It is
     * passed with every /purchase request that this dialog starts.
     */
    private String trackingId;
    /**
     * Set by modifyResourcesLocale to a context that carries the corrected locale. It is null
     * until then, so string lookups in initErrorView and initNotShowToday are skipped if those run
     * first.
     */
    private Context resourceContext;
    private Activity activity;
    /**
     * The activity's system UI flags, captured in the constructor. They are applied to the
     * dialog's window again whenever it regains focus, and their FULLSCREEN bit decides whether
     * the cutout handling runs at all.
     */
    private int systemUiVisibility = 0;

    private WebView webView;
    /**
     * The container in the layout that holds webView. setErrorView hides it together with the
     * WebView on a failed load.
     */
    private FrameLayout webViewView;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    private Button closeButton;
    private TextView titleTextView;
    private LinearLayout titlebarLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private Button floatingBackButton;
    private View errorView;
    /**
     * A black full-size frame that holds the custom view a page asks for through onShowCustomView.
     * onBackPressed treats its VISIBLE state as meaning that the custom view is showing.
     */
    private FrameLayout fullScreenView;

    private ProgressBar progressBar;
    private LinearLayout controllerLayout;

    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    /**
     * Set by onReceivedError and cleared by onPageStarted and shouldOverrideUrlLoading. It is read
     * only when the page finishes, by setErrorView and setTitleText, so an error during a load
     * shows up once that load ends.
     */
    private boolean isError = false;

    /**
     * Built from a Builder with no options set in the constructor. Nothing in this class assigns
     * it again, so every layout and visibility choice follows from the Builder's own defaults.
     */
    private BuyLimitViewConfiguration configuration;

    // Display Cutout 정보가 저장되었는지 여부를 나타내는 flag
    private boolean savedDisplayCutout = false;

    // Display Cutout 정보를 WebView의 JS 코드에 전달하기 위해 저장해 놓는 값들
    private int savedSafeInsetTop = 0, savedSafeInsetBottom = 0, savedSafeInsetLeft = 0, savedSafeInsetRight = 0;
    /**
     * The cutout bounding rectangles that remain after those lying wholly inside the top or bottom
     * inset band are dropped. getJsonString sends them to the page as "area".
     */
    private List<Rect> savedBoundingRect = null;
    /**
     * One of the Configuration.ORIENTATION_* values, recorded when the insets were last applied.
     * It is sent to the page as "rotation".
     */
    private int savedOrientation = Configuration.ORIENTATION_UNDEFINED;

    // nmwebview 딥링크의 path 종류
    private enum Path
    {
        /**
         * Only the ordinal of each value is used, as an int, in checkUrlLoading. A value of -1
         * there means that no path matched. Reordering the values changes nothing, because both
         * sides of each comparison come from this enum.
         */
        SHOW, RUN, PURCHASE, REWARD, PASTE, BUYLIMIT, SENDLOG
    }

    /**
     * Keeps the dialog's controls in step with the page lifecycle. Each helper first checks the
     * configuration flags, so a control that is turned off in the configuration is never touched.
     */
    private class BuyLimitWebViewClient extends WebViewClient
    {
        /**
         * Enables back and forward from the WebView's history only when the controller bar and
         * that button are both configured. Otherwise the state set by initController stays as it
         * is.
         */
        private void setBackForward(WebView view)
        {
            if (configuration != null)
            {
                if (configuration.isUseControllerBar())
                {
                    if (configuration.getControllerBarConfiguration().isUseBack())
                    {
                        if (backPressedButton != null)
                        {
                            if (view != null && view.canGoBack() == true)
                                backPressedButton.setEnabled(true);
                            else
                                backPressedButton.setEnabled(false);
                        }
                    }

                    if (configuration.getControllerBarConfiguration().isUseForward())
                    {
                        if (forwardButton != null)
                        {
                            if (view != null && view.canGoForward() == true)
                                forwardButton.setEnabled(true);
                            else
                                forwardButton.setEnabled(false);
                        }
                    }
                }
            }
        }

        /**
         * Used only when there is no controller bar. The floating button is shown while there is
         * history to go back to and hidden otherwise.
         */
        private void setFloatingBack(WebView view)
        {
            if (configuration != null)
            {
                // 하단의 Controller Bar를 사용할경우에는 사용하지 않음
                if (configuration.isUseControllerBar() == false)
                {
                    if (configuration.isUseFloatingBackButton())
                    {
                        if (floatingBackButton != null)
                        {
                            if (view != null && view.canGoBack() == true)
                                floatingBackButton.setVisibility(View.VISIBLE);
                            else
                                floatingBackButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Each call resets the progress to 0, so a new load starts from an empty bar.
         * onProgressChanged then fills it, but only while the bar is VISIBLE.
         */
        private void setProgressBar(int visible)
        {
            if (configuration != null)
            {
                if (configuration.isUseProgressBar())
                {
                    if (progressBar != null)
                    {
                        progressBar.setProgress(0);						// 진행률 초기화
                        progressBar.setVisibility(visible);
                    }
                }
            }
        }

        /**
         * After a load, shows refresh and hides stop. setStop does the reverse at the start of a
         * load. Both need the two buttons to exist.
         */
        private void setRefresh()
        {
            if (configuration != null)
            {
                if (configuration.isUseControllerBar())
                {
                    if (configuration.getControllerBarConfiguration().isUseRefresh())
                    {
                        if (refreshButton != null && stopButton != null)
                        {
                            refreshButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        private void setStop()
        {
            if (configuration != null)
            {
                if (configuration.isUseControllerBar())
                {
                    if (configuration.getControllerBarConfiguration().isUseRefresh())
                    {
                        if (refreshButton != null && stopButton != null)
                        {
                            stopButton.setVisibility(View.VISIBLE);
                            refreshButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Runs in this order: hide the progress bar, swap in the error view if isError was set,
         * update the navigation buttons, and show refresh. checkWindowInsets sends the saved
         * cutout data again here because a new page only has its own setCutout function once it
         * has loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.v(TAG, "onPageFinished : " + url);
            // progressbar 비활성화
            setProgressBar(View.GONE);

            // 오류화면 활성화
            setErrorView(view);

            // 뒤로 앞으로 버튼 활성화
            setBackForward(view);

            // floating back 버튼 처리
            setFloatingBack(view);

            // refresh/stop 버튼 처리
            setRefresh();

            // display cutout API 처리(Android P 부터)
            checkWindowInsets();

            // 제목 설정
            setTitleText(view.getTitle());

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.v(TAG, "onPageStarted : " + url);

            // Clears any error left from the previous load, so only an error reported during this
            // load can show the error view at finish.
            isError = false;

            // progressbar 활성화
            setProgressBar(View.VISIBLE);

            // 뒤로 앞으로 버튼 비활성화
            setBackForward(view);

            // floating back 버튼 처리
            setFloatingBack(view);

            // stop 버튼 처리
            setStop();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Log.v(TAG, "onReceivedError : " + description);

            // Only records the failure. The error view and error title are applied in
            // onPageFinished.
            isError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            isError = false; // 오류 체크는 finish 시점에서

            // Returning true means the URL was handled natively and the WebView will not load it.
            // A false result falls through to the default behaviour, which loads the page.
            if (checkUrlLoading(view, url) == true)
                return true;

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Handles page titles, progress, pop-up windows, a single full-screen custom view, and
     * JavaScript alert and confirm dialogs.
     */
    private class BuyLimitWebChromeClient extends WebChromeClient
    {
        /**
         * The custom view now in fullScreenView, or null. Only one can be shown at a time.
         */
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            Log.v(TAG, "onReceivedTitle. title: " + title);
            // Passes the title through setTitleText, which may show the error title or blank the
            // text.
            setTitleText(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Updates the bar only while it is visible, so a bar hidden by the configuration or by
            // onPageFinished stays untouched.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            {
                progressBar.setProgress(newProgress);
            }
        }

        /**
         * The page's new window is given a throwaway WebView. When that view starts loading, its
         * URL is sent through checkUrlLoading on the main WebView, loaded there if nothing handled
         * it, and the throwaway load is stopped. Pop-ups therefore open in the same view. The
         * WebView only calls this while multiple windows are supported, which createWebView turns
         * on only below Lollipop.
         */
        @Override
        public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            Log.v(TAG, "onCreateWindow");
            WebView resultWebView = new WebView(activity);
            resultWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    if(currentWebView != null)
                    {
                        if( checkUrlLoading(currentWebView, url) == false)
                            currentWebView.loadUrl(url);
                    }

                    if (view != null)
                        view.stopLoading();
                }
            });

            if (resultMsg != null)
            {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if (transport != null)
                    transport.setWebView(resultWebView);

                // Sending the message hands the new WebView back to the page that asked for it.
                // Without this, the window is never created.
                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            Log.d(TAG, "onShowCustomView");

            // A second custom view while one is already showing is refused by telling its callback
            // at once that it has been hidden.
            if (customView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            if (fullScreenView != null)
            {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
            }

            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
        {
            // The requested orientation is ignored, and the view is shown the same way as in the
            // two-argument form.
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView()
        {
            Log.d(TAG, "onHideCustomView");
            // Without a custom view there is nothing to remove, so a repeated call does nothing.
            if (customView == null)
                return;

            if (fullScreenView != null)
            {
                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(customView);
            }

            if (customViewCallback != null)
            {
                // Tells the WebView that the custom view is gone, so the page can leave its
                // full-screen state.
                customViewCallback.onCustomViewHidden();
            }

            customView = null;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            // Every path returns true, so the WebView never shows its own dialog. The page's alert
            // call waits until confirm or cancel is called on result. Each branch here calls
            // exactly one of them, including when no dialog can be shown.
            if (activity == null)
            {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
                return true;
            }

            // Avoids showing a dialog on an activity that is being torn down. The alert is
            // cancelled at once instead.
            if (activity.isFinishing() == true)
            {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
                return true;
            }

            // OK confirms the result. Dismissing with back or by touching outside cancels it, so
            // the page is never left waiting.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog)
                {
                    result.cancel();
                }
            }).create();

            alertDialog.show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
        {
            if (activity == null)
            {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
                return true;
            }

            if (activity.isFinishing() == true)
            {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
                return true;
            }

            // The page's confirm() returns true for OK, and false for Cancel or for a dismissed
            // dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    result.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog)
                {
                    result.cancel();
                }
            }).create();

            alertDialog.show();

            return true;
        }
    }

    /**
     * Window features must be requested before any content is set, and setContentView only runs
     * later in onCreate. ADJUST_NOTHING stops the keyboard from resizing the dialog.
     */
    public BuyLimitDialog(Activity activity, String buyLimitUrl, int theme, Listener listener)
    {
        super(activity, theme);

        Window window = getWindow();
        if (window != null)
        {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.buyLimitUrl = buyLimitUrl;
        this.listener = listener;
        this.configuration = new BuyLimitViewConfiguration.Builder().build();

        // Copies the activity's system UI flags, for example fullscreen, so the dialog does not
        // bring back the system bars that the activity hides.
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        if (window != null)
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);

        // Example: the UUID 1b4e28ba-2fa1-11d2-883f-0016d3cca427 becomes
        // 1B4E28BA2FA111D2883F0016D3CCA427.
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Works in two asynchronous steps. First it asks the page for "typeof setCutout".
     * evaluateJavascript returns the result JSON-encoded, so a defined function comes back as the
     * quoted string "function". Only then is setCutout called with the JSON from getJsonString. A
     * page without that function gets nothing.
     */
    private void callJSCutout()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && webView != null)
        {
            // 페이지에 setCutout 함수가 정의되어 있으면 Cutout 정보를 넘겨 호출한다.
            webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                    // The value keeps its JSON quotes, which is why the comparison includes the
                    // escaped quote characters.
                    if(!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"") ) {
                        // javascript 함수 호출
                        if(webView != null)
                            webView.evaluateJavascript("setCutout(" + getJsonString() +")", null);
                    }
                    else {
                        Log.d(TAG, "not defined Cutout function");
                    }
                }
            });
        }
    }

    /**
     * 전체화면이고 dim을 사용하지 않을 때, 저장된 Display Cutout 정보가 있으면 JS에 전달한다.
     */
    private void checkWindowInsets()
    {
        // Does nothing below Android P, in the dimmed layout, when the captured flags are not
        // fullscreen, or before the insets listener has saved any values. Otherwise it sends the
        // saved values again, because the insets listener does not necessarily run again when a
        // new page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            if (configuration != null && configuration.isUseDim())
            {
                Log.d(TAG, "checkWindowInsets : useDim true");
                return;
            }
            else
            {
                // This tests the flags captured in the constructor, not the window's current
                // flags.
                boolean isFullscreen = (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                if (!isFullscreen)
                {
                    Log.d(TAG, "checkWindowInsets : not FullScreenMode");
                    return;
                }
                if (savedDisplayCutout == false)
                {
                    Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
                    return;
                }
                else
                {
                    callJSCutout();
                }
            }
        }
    }

    /**
     * 화면 로딩에 필요한 웹뷰의 생성 부분만 별도로 빼냄 (화면 전환시에 재사용목적)
     */
    private void createWebView()
    {
        // Built once in onCreate and kept for the life of the dialog. initWebView moves this same
        // instance into each newly inflated layout, so history and page state survive a
        // configuration change.
        webView = new WebView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // From Lollipop on, multiple windows are off, so the onCreateWindow path in
        // BuyLimitWebChromeClient is not used there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            webSettings.setSupportMultipleWindows(true);
        else
            webSettings.setSupportMultipleWindows(false);
        // Fixing the zoom at 100 percent keeps the system font scale from changing the page
        // layout.
        webSettings.setTextZoom(100);

        String commonWebViewVersion = TosDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // Adds the common WebView version from TosDataManager and a fixed TermsOfService token to
        // the default user agent, so the server can identify requests from this viewer.
        String userAgent = webSettings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion + " TermsOfService/2.2.6.4405.1";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);
        webSettings.setDomStorageEnabled(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // The clients are kept in fields because onBackPressed calls
        // webChromeClient.onHideCustomView directly.
        webViewClient = new BuyLimitWebViewClient();
        webChromeClient = new BuyLimitWebChromeClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // 새로운 Display API를 구현한 Handler 처리 등록
        setOnApplyWindowInsetsListener();

        // fullScreenView 처리
        fullScreenView = new FrameLayout(activity);
        // Created here but not attached to anything. initWebView adds it to the layout frame after
        // each inflation.
        FrameLayout.LayoutParams fullScreenViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(fullScreenViewParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);
    }

    /**
     * Android P 이상에서 전체화면일 때 Display Cutout 영역에 맞춰 각 View의 여백을 조정하고,
     * Cutout 정보를 저장한 뒤 JS에 전달한다.
     */
    private void setOnApplyWindowInsetsListener(){
        // Registered only on Android P and later. The listener runs whenever insets are dispatched
        // to the WebView, and the gates below match those in checkWindowInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            Log.d(TAG, "setOnApplyWindowInsetsListener");

            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
                {
                    if (configuration != null && configuration.isUseDim())
                    {
                        Log.d(TAG, "onApplyWindowInsets : useDim true");
                        return insets;
                    }

                    boolean isFullscreen = (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    if (!isFullscreen)
                    {
                        Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                        return insets;
                    }

                    if (insets == null)
                    {
                        Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                        return insets;
                    }

                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout == null)
                    {
                        Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                        return insets;
                    }

                    // These are the cutout insets in pixels. They are used here as margins, and
                    // getJsonString later converts them to dp.
                    int safeInsetTop = displayCutout.getSafeInsetTop();
                    int safeInsetBottom = displayCutout.getSafeInsetBottom();
                    int safeInsetLeft = displayCutout.getSafeInsetLeft();
                    int safeInsetRight = displayCutout.getSafeInsetRight();

                    Log.d(TAG, "safeInsets(original): " + safeInsetLeft + ", " + safeInsetTop + ", " + safeInsetRight + ", " + safeInsetBottom);

                    // safe area의 상,하단 margin 변경
                    FrameLayout safeAreaLayout = findViewById(com.zalvovan.util.Utils.getViewId(activity.getApplicationContext(), "nm_tos_safe_area"));
                    // Moves the content area below a top cutout and above a bottom one.
                    if(safeAreaLayout != null)
                    {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) safeAreaLayout.getLayoutParams();
                        lp.topMargin = safeInsetTop;
                        lp.bottomMargin = safeInsetBottom;
                        safeAreaLayout.setLayoutParams(lp);
                    }

                    // 닫기 버튼의 오른쪽 margin 변경
                    if(closeButton != null)
                    {
                        // Moves the close button in from a right-side cutout.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                        lp.rightMargin = safeInsetRight;
                        closeButton.setLayoutParams(lp);
                    }

                    // Title TextView의 양옆 50dp 씩 떨어지므로 margin으로 변경 처리해야한다
                    if(configuration.isUseTitleBar())
                    {
                        if (titleTextView != null)
                        {
                            // Each margin is the layout's 50-dp base, from Utils.dpToPixel, plus
                            // the inset on that side. For example, a base of 150 px and a right
                            // inset of 80 px give a right margin of 230 px.
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
                            lp.leftMargin = Utils.dpToPixel(50.0f, getContext()) + safeInsetLeft;
                            lp.rightMargin = Utils.dpToPixel(50.0f, getContext()) + safeInsetRight;
                            titleTextView.setLayoutParams(lp);
                        }
                    }

                    // FloatingBack의 margin 변경 처리가 필요
                    if(configuration.isUseFloatingBackButton())
                    {
                        if (floatingBackButton != null)
                        {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                            // The 18-dp base plus the left inset keeps the button clear of a left
                            // cutout in landscape.
                            lp.leftMargin = Utils.dpToPixel(18.0f, getContext()) + safeInsetLeft;
                            floatingBackButton.setLayoutParams(lp);
                        }
                    }

                    // 오늘 그만보기는 왼쪽에서 5dp 떨어지므로 추가처리가 필요합니다.
                    if(configuration.isUseNotShowToday())
                    {
                        if (notShowToday != null)
                        {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) notShowToday.getLayoutParams();
                            // The 5-dp base plus the left inset.
                            lp.leftMargin = Utils.dpToPixel(5.0f, getContext()) + safeInsetLeft;
                            notShowToday.setLayoutParams(lp);
                        }
                    }

                    // ControllerBar의 padding 값 변경 처리가 필요함(양옆만 변경 처리하면됨)
                    if(configuration.isUseControllerBar())
                    {
                        // Horizontal padding only, so the buttons in the bar move in while its
                        // height stays the same.
                        if (controllerLayout != null)
                            controllerLayout.setPadding(safeInsetLeft, 0, safeInsetRight, 0);
                    }

                    // DisplayCutout 정보를 JS에서 사용하기 위해서 저장을 해놓는다.
                    savedSafeInsetTop = safeInsetTop;
                    savedSafeInsetBottom = safeInsetBottom;
                    savedSafeInsetLeft = safeInsetLeft;
                    savedSafeInsetRight = safeInsetRight;
                    // The flag is set before the rectangles are filtered, so checkWindowInsets
                    // sends data even when no rectangle remains.
                    savedDisplayCutout = true;			// 저장되었음을 표시

                    // A new list on each dispatch, so rectangles from an earlier orientation do
                    // not carry over.
                    savedBoundingRect = new ArrayList<Rect>();

                    List<Rect> rectList = displayCutout.getBoundingRects();
                    if (rectList != null && rectList.size() > 0) {
                        // Uses the real display height, which includes the system bars, so it is
                        // measured in the same space as the cutout rectangles.
                        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);

                        for (Rect r : rectList) {
                            // Drops rectangles that lie wholly inside the top or bottom inset
                            // band, since the margins already clear them. For example, with a top
                            // inset of 100, a rectangle whose bottom is at 90 is skipped. On a
                            // 2400-pixel display with a bottom inset of 100, one whose top is at
                            // 2320 is skipped. Side cutouts in landscape remain.
                            if (safeInsetTop != 0 && safeInsetTop >= r.bottom) {
                                Log.d(TAG, "skip top bounding rect");
                                continue;
                            } else if (safeInsetBottom != 0 && (realDisplayMetrics.heightPixels - safeInsetBottom) <= r.top) {
                                Log.d(TAG, "skip bottom bounding rect");
                                continue;
                            }

                            savedBoundingRect.add(r);
                        }
                    }

                    // Recorded with the insets so the page can tell which edges the margins refer
                    // to.
                    savedOrientation = activity.getResources().getConfiguration().orientation;

                    // Sends the new values at once. Later page loads send them again through
                    // checkWindowInsets.
                    callJSCutout();

                    // The insets are returned without being consumed, so other views still receive
                    // them.
                    return insets;
                }
            });
        }
    }

    /**
     * 저장된 Cutout 정보(rotation, margin, area)를 JS에 전달할 JSON 형식의 String으로 만든다.
     **/
    private String getJsonString()
    {
        // Produces JSON such as {"rotation":"2","margin":"0px 48px 0px 0px","area":["0px 48px
        // 349px 0px"]}, with the CSS values in top, right, bottom, left order and in dp. The top
        // and bottom margins are always 0px. For example, at a density of 2.75, a right inset of
        // 132 px gives 48px.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("rotation", String.valueOf(savedOrientation));
            jsonObject.put("margin", "0px " + pixelToDp(savedSafeInsetRight) + "px 0px " + pixelToDp(savedSafeInsetLeft) + "px");
            JSONArray jsonArray = new JSONArray();
            if(savedBoundingRect != null && savedBoundingRect.size() > 0)
            {
                for(Rect rect : savedBoundingRect)
                    jsonArray.put(pixelToDp(rect.top) + "px " + pixelToDp(rect.right) + "px " + pixelToDp(rect.bottom) + "px " + pixelToDp(rect.left) + "px");
            }
            jsonObject.put("area", jsonArray);
        }
        catch (JSONException e)
        {
            // If a put fails, whatever was added before the failure is still returned.
            e.printStackTrace();
        }

        String returnString = jsonObject.toString();
        Log.d(TAG, "Cutout JsonString : " + returnString);
        return returnString;
    }

    /**
     * Cutout 정보를 Javascript에서 사용 가능한 단위로 변경할 때 사용하는 함수(px -> dp)
     */
    private int pixelToDp(int px)
    {
        // Uses the system display density and truncates toward zero. For example, 100 px at a
        // density of 2.625 is 38.09, which gives 38.
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * 현재 페이지가 구매 제한 페이지와 같은 host인지 확인한다.
     */
    private boolean isBuyLimitPage(WebView view)
    {
        // Only the hosts are compared, ignoring case, so a host that differs only in letter case
        // matches while a subdomain does not. The method returns false when there is no view, when
        // buyLimitUrl is empty, or when nothing is loaded.
        if (view == null || TextUtils.isEmpty(buyLimitUrl) || TextUtils.isEmpty(view.getUrl()))
            return false;

        String host = Uri.parse(buyLimitUrl).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(view.getUrl()).getHost());
    }

    private void initCloseButton()
    {
        // Resources are looked up by name at runtime through Utils. If the close button is missing
        // from the layout, it simply has no listener.
        closeButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_tos_close"));
        if (closeButton == null)
        {
            Log.w(TAG, "nm_tos_close is not found.");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loading a blank page before closing stops scripts and media on the current page.
                if (webView != null)
                    webView.loadUrl("about:blank");

                Log.d(TAG, "View closed");
                // Calls Dialog's own back handling, which skips the override's history and
                // custom-view steps, so the close button always closes the dialog. No Listener
                // method is called on this path.
                BuyLimitDialog.super.onBackPressed();
            }
        });
    }

    private void initTitleBar()
    {
        // Works on locals first, so a missing view leaves the fields pointing at the previous
        // layout's views.
        LinearLayout titlebarLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_titlebar"));
        if (titlebarLayout == null)
        {
            Log.w(TAG, "nm_tos_titlebar is not found.");
            return;
        }

        TextView titleTextView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));
        if(titleTextView == null)
        {
            Log.w(TAG, "nm_tos_title is not found.");
            return;
        }

        // The configuration sets the visibility first. When the layout is inflated again, the old
        // bar's visibility replaces it on the next line.
        titlebarLayout.setVisibility(configuration != null && configuration.isUseTitleBar() == true ? View.VISIBLE : View.GONE);
        if (this.titlebarLayout != null)
            titlebarLayout.setVisibility(this.titlebarLayout.getVisibility());
        this.titlebarLayout = titlebarLayout;

        // Carries the current title over to the new TextView, so a configuration change does not
        // blank it.
        if (this.titleTextView != null)
            titleTextView.setText(this.titleTextView.getText());
        this.titleTextView = titleTextView;
    }

    private void initStroke()
    {
        // Any empty value falls back to the default color string. A string that Color.parseColor
        // rejects with IllegalArgumentException falls back to it below.
        String stroke = configuration == null ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(stroke) == true)
            stroke = "#FFCC00";

        // titlebar stroke
        View titleBarStroke = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title_stroke_view"));
        if (titleBarStroke == null)
        {
            Log.w(TAG, "nm_tos_stroke_view is not found.");
            return;
        }

        try
        {
            titleBarStroke.setBackgroundColor(Color.parseColor(stroke));
        }
        catch (IllegalArgumentException ex)
        {
            titleBarStroke.setBackgroundColor(Color.parseColor("#FFCC00"));
        }

        // Only the dimmed layout has the outlined stroke view. Its background is cast to
        // GradientDrawable so that a stroke can be set on it.
        if (configuration != null && configuration.isUseDim() == true)
        {
            View dimLineView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_dimmed_stroke_view"));
            if (dimLineView == null)
            {
                Log.w(TAG, "nm_tos_dimmed_stroke_view is not found.");
                return;
            }

            // A stroke 7 dp wide, converted to pixels through Utils.dpToPixel.
            int strokePixel = Utils.dpToPixel(7.0f, getContext());

            GradientDrawable drawable = (GradientDrawable) dimLineView.getBackground();
            if (drawable != null)
            {
                try
                {
                    drawable.setStroke(strokePixel, Color.parseColor(stroke));
                }
                catch (IllegalArgumentException ex)
                {
                    drawable.setStroke(strokePixel, Color.parseColor("#FFCC00"));
                }
            }
        }
    }

    private void initErrorView()
    {
        View errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_error_layout"));
        if (errorView == null)
        {
            Log.w(TAG, "nm_tos_error_layout is not found.");
            return;
        }

        ViewGroup errorViewGroup = (ViewGroup) errorView;
        // The text is taken to be the group's second child. It is replaced only when that child is
        // a TextView and the string resource is found and non-empty.
        if (errorViewGroup.getChildCount() >= 2)
        {
            View errorTextView = errorViewGroup.getChildAt(1);
            if (errorTextView != null && (errorTextView instanceof TextView))
            {
                if (resourceContext != null)
                {
                    try
                    {
                        // Read through resourceContext so the text follows the locale set in
                        // modifyResourcesLocale.
                        String errorText = resourceContext.getString(com.zalvovan.util.Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(errorText))
                            ((TextView) errorTextView).setText(errorText);
                    }
                    catch (Resources.NotFoundException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Tapping the error view reloads the page. onPageStarted then clears isError, and
        // onPageFinished shows the web view again if the load succeeds.
        errorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.v(TAG, "errorView click");
                if (webView != null)
                    webView.reload();
            }
        });

        if (this.errorView != null)
        {
            errorView.setVisibility(this.errorView.getVisibility());
            errorView.setEnabled(this.errorView.isEnabled());
        }

        this.errorView = errorView;
    }

    /**
     * Moves the single WebView and the full-screen frame into the newly inflated layout. Both can
     * still be attached to the previous layout, and addView on a view that already has a parent
     * throws, so each is detached first.
     */
    private void initWebView()
    {
        FrameLayout webViewView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_webview"));
        if (webViewView == null)
        {
            Log.w(TAG, "nm_tos_webview is not found.");
            return;
        }

        if (webView != null)
        {
            // addView 하기 전에 기존 부모에서 removeView 하기위해
            if (webView.getParent() != null)
            {
                ((FrameLayout)webView.getParent()).removeView(webView);
            }

            // Index 0 puts the WebView behind its siblings in the container, such as the floating
            // back button, so they are drawn on top of it.
            webViewView.addView(webView, 0);
        }

        FrameLayout frameLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_frame"));
        if (frameLayout == null)
        {
            Log.w(TAG, "nm_tos_frame is not found.");
            return;
        }

        if (fullScreenView != null)
        {
            if (fullScreenView.getParent() != null)
            {
                ((FrameLayout)fullScreenView.getParent()).removeView(fullScreenView);
            }

            // Added last, so it covers the whole frame when it is made visible.
            frameLayout.addView(fullScreenView);
        }

        if (this.webViewView != null)
        {
            webViewView.setVisibility(this.webViewView.getVisibility());
            webViewView.setEnabled(this.webViewView.isEnabled());
        }
        this.webViewView = webViewView;
    }

    private void initFloatingBack()
    {
        Button floatingBackButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_floating_back"));
        if (floatingBackButton == null)
        {
            Log.w(TAG, "floatingBackButton is not found.");
            return;
        }

        floatingBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User Click : floatingBackButton");
                if (webView != null && webView.canGoBack() == true)
                {
                    webView.goBack();
                }
            }
        });

        if (configuration != null && configuration.isUseNotShowToday() == true)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
            // Raw pixels, not dp. It is applied only when the "not show today" row is configured.
            layoutParams.bottomMargin = 16;
            floatingBackButton.setLayoutParams(layoutParams);
        }

        if (configuration != null && configuration.isUseFloatingBackButton() == true)
        {
            // Reflects the current history, which matters when the layout is inflated again after
            // the user has navigated.
            floatingBackButton.setVisibility(webView != null && webView.canGoBack() == true ? View.VISIBLE : View.GONE);
        }

        // The old button's state, if any, replaces the value just set from the configuration.
        if (this.floatingBackButton != null)
        {
            floatingBackButton.setVisibility(this.floatingBackButton.getVisibility());
            floatingBackButton.setEnabled(this.floatingBackButton.isEnabled());
        }

        this.floatingBackButton = floatingBackButton;
    }

    private void initController()
    {
        // If any of the seven lookups fails, the method returns before the configuration setup and
        // the field assignments, so all the controller fields keep their previous views, or stay
        // null.
        LinearLayout controllerLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_controller"));
        if (controllerLayout == null)
        {
            Log.w(TAG, "nm_tos_controller is not found.");
            return;
        }

        ImageButton backPressedButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_backpressed"));
        if (backPressedButton == null)
        {
            Log.w(TAG, "nm_tos_backpressed is not found.");
            return;
        }

        backPressedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User Click : backPressedButton");
                if (webView != null && webView.canGoBack() == true) {
                    webView.goBack();
                }
            }
        });

        ImageButton forwardButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_forward"));
        if (forwardButton == null)
        {
            Log.w(TAG, "nm_tos_forward is not found.");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User Click : forwardButton");
                if (webView != null && webView.canGoForward() == true)
                    webView.goForward();
            }
        });

        // This listener and the stop listener reach the field copies, which are assigned at the
        // end of this method, so they act on the views of the current layout.
        final ImageButton refreshButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_refresh"));
        if (refreshButton == null)
        {
            Log.w(TAG, "nm_tos_refresh is not found.");
            return;
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User Click : refreshButton");
                if (webView != null) {
                    webView.reload();

                    // Switches to stop at once. onPageStarted also does this through setStop, and
                    // onPageFinished switches back.
                    if (BuyLimitDialog.this.refreshButton != null)
                        BuyLimitDialog.this.refreshButton.setVisibility(View.GONE);

                    if (BuyLimitDialog.this.stopButton != null)
                        BuyLimitDialog.this.stopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        final ImageButton stopButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_stop"));
        if (stopButton == null)
        {
            Log.w(TAG, "nm_tos_stop is not found.");
            return;
        }

        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User Click : stopButton");
                if (webView != null) {
                    webView.stopLoading();
                    if (BuyLimitDialog.this.stopButton != null) {
                        BuyLimitDialog.this.stopButton.setVisibility(View.GONE);
                    }

                    if (BuyLimitDialog.this.refreshButton != null) {
                        BuyLimitDialog.this.refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton browserButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_browser"));
        if (browserButton == null)
        {
            Log.w(TAG, "nm_tos_browser is not found.");
            return;
        }

        browserButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User Click : browserButton");
                // Opens the current URL with whatever app handles ACTION_VIEW for it. If none
                // exists, the exception is only logged.
                if (webView != null) {
                    final String url = webView.getUrl();
                    if (TextUtils.isEmpty(url) == false) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        ImageButton shareButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_share"));
        if (shareButton == null)
        {
            Log.w(TAG, "nm_tos_share is not found.");
            return;
        }

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User Click : shareButton");
                if (webView != null) {
                    final String url = webView.getUrl();
                    if (TextUtils.isEmpty(url) == false) {
                        try {
                            // Shares the current URL as plain text. If no app can receive it, the
                            // exception is only logged.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        if (configuration != null && configuration.isUseControllerBar() == true)
        {
            controllerLayout.setVisibility(View.VISIBLE);

            if (configuration.getControllerBarConfiguration().isUseBack() == true)
                backPressedButton.setEnabled(true);
            else
                backPressedButton.setEnabled(false);

            if (configuration.getControllerBarConfiguration().isUseForward() == true)
                forwardButton.setEnabled(true);
            else
                forwardButton.setEnabled(false);

            // Stop is shown and refresh hidden from the start because the first load begins right
            // after initViews. Both branches give the same visibility and differ only in the
            // enabled state.
            if (configuration.getControllerBarConfiguration().isUseRefresh() == true)
            {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            }
            else
            {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser() == true)
                browserButton.setEnabled(true);
            else
                browserButton.setEnabled(false);

            if (configuration.getControllerBarConfiguration().isUseShare() == true)
                shareButton.setEnabled(true);
            else
                shareButton.setEnabled(false);
        }
        else
        {
            controllerLayout.setVisibility(View.GONE);
        }

        // When the layout is inflated again, each button takes over the visibility and enabled
        // state of its predecessor, so it matches the page as it is now rather than the
        // configuration defaults.
        if (this.controllerLayout != null)
        {
            controllerLayout.setVisibility(this.controllerLayout.getVisibility());
            controllerLayout.setEnabled(this.controllerLayout.isEnabled());
        }
        this.controllerLayout = controllerLayout;

        if (this.backPressedButton != null)
        {
            backPressedButton.setVisibility(this.backPressedButton.getVisibility());
            backPressedButton.setEnabled(this.backPressedButton.isEnabled());
        }
        this.backPressedButton = backPressedButton;

        if (this.forwardButton != null)
        {
            forwardButton.setVisibility(this.forwardButton.getVisibility());
            forwardButton.setEnabled(this.forwardButton.isEnabled());
        }
        this.forwardButton = forwardButton;

        if (this.refreshButton != null)
        {
            refreshButton.setVisibility(this.refreshButton.getVisibility());
            refreshButton.setEnabled(this.refreshButton.isEnabled());
        }
        this.refreshButton = refreshButton;

        if (this.stopButton != null)
        {
            stopButton.setVisibility(this.stopButton.getVisibility());
            stopButton.setEnabled(this.stopButton.isEnabled());
        }
        this.stopButton = stopButton;

        if (this.browserButton != null)
        {
            browserButton.setVisibility(this.browserButton.getVisibility());
            browserButton.setEnabled(this.browserButton.isEnabled());
        }
        this.browserButton = browserButton;

        if (this.shareButton != null)
        {
            shareButton.setVisibility(this.shareButton.getVisibility());
            shareButton.setEnabled(this.shareButton.isEnabled());
        }
        this.shareButton = shareButton;
    }

    private void initProgressBar()
    {
        ProgressBar progressBar = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_progressbar"));
        if (progressBar == null)
        {
            Log.w(TAG, "nm_tos_progressbar is not found.");
            return;
        }

        progressBar.setVisibility(configuration != null && configuration.isUseProgressBar() == true ? View.VISIBLE : View.GONE);

        if (configuration != null && configuration.isUseTitleBar() == true)
        {
            // Moves the bar down by the title view's layout height so the title bar does not cover
            // it. For example, a height of 48 px and a top margin of 0 give 48. The params belong
            // to the newly inflated view, so this does not add up across repeated inflations.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
            layoutParams.topMargin += titleTextView.getLayoutParams().height;
            progressBar.setLayoutParams(layoutParams);
        }

        if (this.progressBar != null)
        {
            progressBar.setVisibility(this.progressBar.getVisibility());
            progressBar.setEnabled(this.progressBar.isEnabled());
        }

        this.progressBar = progressBar;
    }

    private void initNotShowToday()
    {
        // Unlike the other init methods, this assigns the fields directly and copies no old state.
        notShowToday = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_not_show_today"));
        if (notShowToday == null)
        {
            Log.w(TAG, "nm_tos_not_show_today is not found.");
            return;
        }

        notShowToday.setVisibility(configuration != null && configuration.isUseNotShowToday() == true ? View.VISIBLE : View.GONE);

        notShowTodayCheckBox = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_checkbox"));
        if (notShowTodayCheckBox == null)
        {
            Log.w(TAG, "nm_tos_checkbox is not found.");
            return;
        }

        notShowTodayTextView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_textview"));
        if (notShowTodayTextView == null)
        {
            Log.w(TAG, "nm_tos_textview is not found.");
            return;
        }

        if (resourceContext != null)
        {
            try
            {
                // Sets the localized label through resourceContext, keeping the layout's text if
                // the lookup is empty or fails.
                String notShowTodayText = resourceContext.getString(com.zalvovan.util.Utils.getStringId(resourceContext, "nm_tos_not_show_today"));
                if (!TextUtils.isEmpty(notShowTodayText))
                    notShowTodayTextView.setText(notShowTodayText);
            }
            catch (Resources.NotFoundException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * setContentView replaces the whole content, so every init method has to find its views again.
     * initTitleBar runs before initProgressBar, which reads titleTextView's height, and the dimmed
     * and plain layouts are picked by the dim flag.
     */
    private void initViews()
    {
        int layoutId;
        if (configuration != null && configuration.isUseDim() == true)
            layoutId = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_buy_limit_dimmed");
        else
            layoutId = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_buy_limit");

        setContentView(layoutId);

        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // onCreate runs in a fixed order: createWebView must come first because initWebView
        // attaches that WebView, and modifyResourcesLocale must come before initViews so that
        // resourceContext is set when the strings are read.
        super.onCreate(savedInstanceState);

        // Turns on hardware acceleration for the dialog's window.
        Window window = getWindow();
        if(window != null)
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        createWebView();
        modifyResourcesLocale();
        initViews();

        if (webView != null)
            webView.loadUrl(buyLimitUrl);
    }

    /**
     * Back is handled in this order: close a full-screen custom view, then go back in page
     * history, and only then close the dialog. No Listener method is called when the dialog closes
     * this way.
     */
    @Override
    public void onBackPressed()
    {
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE)
        {
            if (webChromeClient != null)
                webChromeClient.onHideCustomView();
        }
        else if (webView != null && webView.canGoBack() == true)
        {
            webView.goBack();
        }
        else
        {
            Log.d(TAG, "View closed");
            super.onBackPressed();
        }
    }

    /**
     * This does not override a framework callback, so its owner must call it. It inflates the
     * layout again and re-attaches the same WebView, which keeps the loaded page.
     */
    public void onConfigurationChanged()
    {
        initViews();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the captured flags again whenever focus returns, since the flags on the dialog's
        // window may not persist across focus changes.
        if (hasFocus) {
            Window w = getWindow();
            if (w != null) {
                View decorView = w.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    /**
     * This and onResume are plain public methods that the owner forwards from its own lifecycle so
     * the WebView is paused and resumed with the activity.
     */
    public void onPause()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null)
                webView.onPause();
        }
    }

    public void onResume()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null)
                webView.onResume();
        }
    }

    /**
     * Returns true when the URL has been handled and must not be loaded, and false to let the
     * WebView load it. An empty URL, a URL with no scheme, and any scheme other than the deep-link
     * scheme, intent or market all return false.
     */
    public boolean checkUrlLoading(WebView webView, String url)
    {
        Log.v(TAG, "checkUrlLoading : " + url);
        if (TextUtils.isEmpty(url) == true)
        {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        final Uri uri = Uri.parse(url);
        if (uri == null)
        {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        final String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme) == true)
        {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // 1. Deeplink
        if (scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme()) == true)
        {
            // A deep link with no host is consumed without any action.
            if (TextUtils.isEmpty(host) == true)
            {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview") == true)
            {
                if (TextUtils.isEmpty(path) == true)
                {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                // Path matching is exact and case-sensitive, so "/Show" or "/show/" leaves check
                // at -1. That falls through to "undefined path", which still consumes the link.
                int check = -1;
                switch (path) {
                    case "/show":
                        check = Path.SHOW.ordinal();
                        break;

                    case "/run":
                        check = Path.RUN.ordinal();
                        break;

                    case "/purchase":
                        check = Path.PURCHASE.ordinal();
                        break;

                    case "/reward":
                        check = Path.REWARD.ordinal();
                        break;

                    case "/paste":
                        check = Path.PASTE.ordinal();
                        break;

                    case "/buylimit":
                        check = Path.BUYLIMIT.ordinal();
                        break;

                    case "/sendlog":
                        check = Path.SENDLOG.ordinal();
                        break;
                }

                if (check == Path.SHOW.ordinal()) // 전달받은 URL로 딥링크 실행
                {
                    // The target comes from the url query parameter and is handed to
                    // TosDeepLinkManager as a new URI. If it is missing, the link is consumed with
                    // no effect.
                    String strUrl = uri.getQueryParameter("url");
                    Log.d(TAG, "/show url:" + strUrl);
                    if (TextUtils.isEmpty(strUrl) == true)
                    {
                        Log.d(TAG, "/show url is null or empty");
                        return true;
                    }

                    Uri u = Uri.parse(strUrl);
                    TosDeepLinkManager.startDeepLink(u);
                    return true;
                }
                else if (check == Path.RUN.ordinal()) // 게임 런칭
                {
                    String gamecode = uri.getQueryParameter("gamecode");
                    Log.d(TAG, "/run gameCode:" + gamecode);
                    if (TextUtils.isEmpty(gamecode) == true)
                    {
                        Log.d(TAG, "/run gameCode is null or empty");
                        return true;
                    }

                    // Passes the session's gameInfoUrl and the game code to DialogUtility, which
                    // handles running or installing the game.
                    String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                    DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gamecode, 0, null);
                    return true;
                }
                else if (check == Path.PURCHASE.ordinal()) // 결제
                {
                    String strProductCode = uri.getQueryParameter("productCode");
                    if (TextUtils.isEmpty(strProductCode) == true)
                    {
                        Log.d(TAG, "/purchase productCode is null or empty");
                        return true;
                    }

                    // Pairs the product code with this dialog's trackingId, so every purchase
                    // started from one dialog carries the same id.
                    Uri u = TosDeepLinkManager.getPurchaseUri(trackingId, strProductCode);
                    TosDeepLinkManager.startDeepLink(u);
                    return true;
                }
                else if (check == Path.REWARD.ordinal()) // 보상 획득
                {
                    // Notifies the listener first. An optional callback name is then called with
                    // no arguments, so callback=done becomes javascript:done().
                    if (listener != null)
                        listener.onRewarded();

                    String callback = uri.getQueryParameter("callback");
                    if (TextUtils.isEmpty(callback) == false)
                    {
                        callback = "javascript:" + callback + "()";
                        webView.loadUrl(callback);
                        return true;
                    }

                    return true;
                }
                else if (check == Path.PASTE.ordinal()) // 클립보드 글 얻기
                {
                    String callback = uri.getQueryParameter("callback");
                    // Proceeds only when the callback is a dotted identifier and the current page
                    // is on buyLimitUrl's host. For example, app.onPaste passes, while alert(1)
                    // fails because parentheses are not in the pattern.
                    if (TextUtils.isEmpty(callback) == true || callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*") == false || isBuyLimitPage(webView) == false)
                    {
                        Log.w(TAG, "/paste callback is not allowed");
                        return true;
                    }
                    String clipData = Utils.getClipData(activity);
                    Log.v("clipData", clipData);
                    // The clipboard text goes through JSONObject.quote, so for the callback
                    // app.onPaste the text ab"c produces javascript:app.onPaste("ab\"c"). An empty
                    // clipboard calls nothing.
                    if (TextUtils.isEmpty(callback) == false && TextUtils.isEmpty(clipData) == false)
                    {
                        // 클립보드 내용은 JS 문자열 리터럴로 이스케이프하여 전달한다
                        final String url_paramas = "javascript:" + callback + "(" + JSONObject.quote(clipData) + ")";
                        webView.loadUrl(url_paramas);
                        return true;
                    }
                    else
                    {
                        Log.w(TAG, "clipData is null or empty");
                        return true;
                    }
                }
                else if (check == Path.BUYLIMIT.ordinal())
                {
                    // For example, level=2&expire=3600 calls onReceived(2, 3600), then onClosed,
                    // then dismisses the dialog. A missing level is reported through
                    // onReportPlatformLog and the dialog stays open. A non-numeric level, or a
                    // missing expire (parseLong(null) throws NumberFormatException), is reported
                    // through onReportHandledException and the dialog also stays open.
                    String levelParam = uri.getQueryParameter("level");
                    String expireParam = uri.getQueryParameter("expire");

                    if (TextUtils.isEmpty(levelParam) == true)
                    {
                        Log.d(TAG, "/buylimit level is null or empty");
                        if (listener != null)
                            listener.onReportPlatformLog("[BUYLIMIT] DeepLink /buylimit level null or empty", -5104005);
                        return true;
                    }

                    try
                    {
                        int level = Integer.parseInt(levelParam);
                        long expire = Long.parseLong(expireParam);

                        if (listener != null)
                            listener.onReceived(level, expire);

                        if (listener != null)
                            listener.onClosed();

                        // The listener gets the values and the close notice before the dialog goes
                        // away.
                        dismiss();
                    }
                    catch(NumberFormatException ex)
                    {
                        ex.printStackTrace();

                        if (listener != null)
                            listener.onReportHandledException(ex);

                        return true;
                    }

                    return true;

                }
                else if (check == Path.SENDLOG.ordinal()) // 로그 보내기
                {
                    // logId and logDetailId must be integers, and logDes must be a JSON object
                    // text, which Utils.toMap turns into the map for TosLog.send. Each caught
                    // parse failure is passed to onReportHandledException, and the link is
                    // consumed in every case.
                    String logId = uri.getQueryParameter("logId");
                    String des = uri.getQueryParameter("logDetailId");
                    String descriptionEN = uri.getQueryParameter("logDes");

                    try
                    {
                        TosLog.send(Integer.parseInt(logId), Integer.parseInt(des), Utils.toMap(new JSONObject(descriptionEN)));
                        return true;
                    }
                    catch (NumberFormatException ex)
                    {
                        if (listener != null)
                            listener.onReportHandledException(ex);
                        return true;
                    }
                    catch (JSONException ex)
                    {
                        if (listener != null)
                            listener.onReportHandledException(ex);
                        return true;
                    }
                    catch (NullPointerException ex)
                    {
                        if (listener != null)
                            listener.onReportHandledException(ex);
                        return true;
                    }
                }

                Log.w(TAG, "undefined path.");
                return true;
            }
            else if (host.equalsIgnoreCase("app.event.manager"))
            {
                // Forwards the whole URI to TosDeepLinkManager, then reports the close and
                // dismisses the dialog.
                TosDeepLinkManager.startDeepLink(uri);

                if (listener != null)
                    listener.onClosed();

                dismiss();
                return true;
            }

            // Any other host under the deep-link scheme is rewritten by TosDeepLinkManager to
            // carry a close marker and a callback. The callback is the one set on TermsOfService,
            // or "termsofservice" when that is empty.
            Uri appendCloseUri = TosDeepLinkManager.appendClose(url);
            String callback = TermsOfService.getInstance().getCallback();
            if (TextUtils.isEmpty(callback) == true)
                callback = "termsofservice";

            appendCloseUri = TosDeepLinkManager.appendCallback(appendCloseUri.toString(), callback);
            TosDeepLinkManager.startDeepLink(appendCloseUri);

            return true;
        }

        // 2. intent 처리
        if (scheme.equalsIgnoreCase("intent") == true)
        {
            Intent intent = null;
            try
            {
                // Parses the intent: URI and adds the BROWSABLE category. Clearing the component
                // and the selector means the link cannot name a target component directly, so it
                // resolves only through intent filters.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    intent.setSelector(null);
                activity.startActivity(intent);
            }
            catch (URISyntaxException ex)
            {
                // A malformed intent URI is logged and still consumed, so the WebView never tries
                // to load it.
                ex.printStackTrace();
            }
            catch (ActivityNotFoundException ex)
            {
                ex.printStackTrace();

                // When no app handles the intent, the browser_fallback_url extra is loaded in the
                // WebView if present. Otherwise, if the intent names a package, that package's
                // market details page is opened.
                if (intent != null)
                {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (TextUtils.isEmpty(fallbackUrl) == false)
                    {
                        webView.loadUrl(fallbackUrl);
                        return true;
                    }

                    String packageName = intent.getPackage();
                    if (TextUtils.isEmpty(packageName) == false)
                    {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        try
                        {
                            activity.startActivity(marketIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            }

            // Intent URLs are always consumed, whether or not anything was launched.
            return true;
        }

        // 3. 마켓 url
        if (scheme.equalsIgnoreCase("market") == true)
        {
            // Hands market: links to an external app. If none is installed, the exception is only
            // logged and the link is consumed.
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
                ex.printStackTrace();
            }

            return true;
        }

        // Every other scheme, for example http or https, loads normally in the WebView.
        return false;
    }

    /**
     * Viewer의 제목을 설정한다
     *
     * @param titleName 새로운 Title Name
     */
    public void setTitleText(String titleName)
    {
        // Shows the error title while isError is set. Otherwise it blanks any title that is empty,
        // contains "://", or is longer than 50 characters, so a URL shown as the title never
        // appears.
        if (titleTextView == null)
        {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        // 오류 상태이면 에러 페이지 제목으로 설정한다
        if (isError == true)
            titleTextView.setText(TermsOfService.ERROR_TITLE);
        else
        {
            // titleName이 비었거나 url 형식이거나 50자를 넘으면 제목을 빈정보로 처리
            if (TextUtils.isEmpty(titleName) == true || titleName.contains("://") == true || titleName.length() > 50)
                titleName = "";

            titleTextView.setText(titleName);
        }
    }

    /**
     * 오류 페이지인지 아닌지에 따라 view를 바꿔주는 동작을 실행한다.
     */
    private void setErrorView(WebView finish_view)
    {
        // Does nothing unless webViewView, the finished WebView, errorView and titleTextView all
        // exist.
        if (webViewView == null)
        {
            Log.w(TAG, "webViewView is null");
            return;
        }

        if (finish_view == null)
        {
            Log.w(TAG, "webView is null");
            return;
        }

        if (errorView == null)
        {
            Log.w(TAG, "errorView is null");
            return;
        }

        if (titleTextView == null)
        {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        // On error, the container and the WebView are both hidden and the tappable error view is
        // shown. A successful finish reverses this.
        if (isError == true)
        {
            webViewView.setVisibility(View.GONE);
            finish_view.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
        else
        {
            webViewView.setVisibility(View.VISIBLE);
            finish_view.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the default Locale with the first locale of the application's resource
     * configuration. For example, a default of ko_KR against a configuration of en_US differs, so
     * the configuration is set to ko_KR and applied to the base context's resources.
     * resourceContext is then the base context, or on N_MR1 and later a context created from the
     * updated configuration.
     */
    private void modifyResourcesLocale()
    {
        Locale locale = Locale.getDefault();
        if (locale == null)
        {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration config = activity.getApplicationContext().getResources().getConfiguration();
        if (config == null)
        {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale tempLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            LocaleList locales = config.getLocales();
            if (locales.size() > 0)
                tempLocale = locales.get(0);
        }
        else
            tempLocale = config.locale;

        // An empty string when the configuration has no locale, so the comparison always finds a
        // difference and applies the default.
        String configurationLocale = tempLocale == null ? "" : tempLocale.toString();
        Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + configurationLocale);
        // Configuration의 로케일이 기본 로케일과 다르면 기본 로케일로 맞춘다
        if (!locale.toString().equals(configurationLocale))
        {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                config.setLocales(new LocaleList(locale));
            else
                config.locale = locale;

            // Applies the configuration to the base context's resources using the activity's
            // display metrics.
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            resourceContext = activity.getBaseContext().createConfigurationContext(config);
    }

    /**
     * onRewarded comes from /reward. onReceived followed by onClosed comes from /buylimit, and
     * onClosed alone from the app.event.manager host. onReportPlatformLog reports a missing level,
     * and onReportHandledException reports parse failures. Closing with the close button or the
     * back key calls none of these.
     */
    public static interface Listener
    {
        void onRewarded();
        void onReceived(int level, long expire);
        void onClosed();
        void onReportPlatformLog(String message, int errorCode);
        void onReportHandledException(Exception ex);
    }
}
