/*
 * Shows a review web page inside a translucent full-window dialog, and reacts to the links and
 * scripts that page triggers. The constructor stores the page URL, derives the result URL and
 * copies the host activity's system UI flags. onCreate builds a single WebView, aligns resource
 * locale with the default locale, and then calls initViews. initViews inflates a layout chosen by
 * the dim setting and wires each named view, re-parenting the same WebView and full-screen overlay
 * into the new layout. The two inner client classes drive the progress bar, title bar, controller
 * bar and error view as pages load, and route every navigation through checkUrlLoading, which
 * consumes custom-scheme, intent, market and result links. onConfigurationChanged re-runs
 * initViews, so each init method copies visibility and enabled state from the views it replaces,
 * and dismiss nulls the activity, URL and WebView that the callbacks then check for.
 */
package com.zalvovan.uiview.gamereview;

import android.annotation.SuppressLint;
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
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that owns one WebView for its whole life and rebuilds the surrounding views whenever
 * initViews runs. Callers are expected to relay onConfigurationChanged, onPause and onResume,
 * because these are plain methods here, not framework overrides.
 */
public class ReviewDialog extends Dialog {
    private static final String TAG = ReviewDialog.class.getName();
    /**
     * Snapshot of the host activity decor view's system UI flags, taken in the constructor.
     * onWindowFocusChanged re-applies it when immersive mode is NONE, and the cutout logic reads
     * its LAYOUT_FULLSCREEN bit to decide whether safe insets matter.
     */
    private int systemUiVisibility = 0;
    /**
     * These three constants are matched only by the last custom branch of checkUrlLoading, where
     * the scheme is tested with a case-sensitive startsWith and host and path with equals.
     */
    public static final String GAME_REVIEW_SCHEME = "gamereview";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";

    private UIView.UIViewListener listener = null;
    private GameReviewViewConfiguration configuration = null;
    private Activity activity = null;
    private String url = null, resultUrl = null;
    private WebView webView = null;
    /**
     * Frame holding the WebView; setErrorView hides it together with the WebView while a load
     * error is shown.
     */
    private FrameLayout webViewFame = null;
    private ProgressBar progressBar = null;
    private LinearLayout controllerLayout = null;
    private ImageButton backButton = null, forwardButton = null, refreshButton = null, browserButton = null, stopButton = null, shareButton = null;
    private Button closeButton = null;
    private View errorView = null;
    /**
     * Both flags start false and are only ever set to true, never reset; the public getters expose
     * them.
     */
    private boolean isSendReview = false, isClickDeepLink = false;

    private LinearLayout titlebarLayout = null;
    private TextView titleTextView = null;
    private Button titleBarBackButton = null;
    private FrameLayout fullScreenView = null;
    /**
     * Kept as fields so onBackPressed can ask the chrome client to leave full-screen custom view
     * mode.
     */
    GameReviewWebChromeClient gameReviewWebChromeClient;
    GameReviewWebViewClient gameReviewWebViewClient;

    // Today No Show
    private CheckBox notShowTodayCheckBox = null;
    /**
     * Assigned in initNotShowToday; the insets listener reads notShowToday to shift it clear of a
     * display cutout.
     */
    private TextView notShowTodayTextView = null;
    private RelativeLayout notShowToday = null;

    /**
     * Context whose resources carry the default locale, set by modifyResourcesLocale.
     * initErrorView reads the network-error notice from it and skips that text while it is null.
     */
    private Context resourceContext = null;

    /**
     * Cutout data recorded by the window insets listener and serialized by getJsonString.
     * savedDisplayCutout becomes true only after a cutout was actually seen, which gates
     * checkWindowInsets.
     */
    private List<Rect> savedBoundingRect = null;
    private int savedOrientation, savedSafeInsetBottom, savedSafeInsetLeft, savedSafeInsetRight, savedSafeInsetTop;
    private boolean savedDisplayCutout = false;

    public ReviewDialog(Activity activity, int themeResId, String url, GameReviewViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, themeResId);

        // Window features must be requested before any content is set, so this happens here rather
        // than in onCreate, which calls setContentView.
        Window window = getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Translucent black behind the dialog content; ADJUST_NOTHING keeps the soft keyboard
            // from resizing or panning the dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.url = url;
        this.resultUrl = url + "/result";
        this.configuration = configuration;
        this.listener = listener;

        // The dialog's own decor view starts with the same flags as the activity, so opening the
        // dialog does not change the status and navigation bar state.
        if (Build.VERSION.SDK_INT >= 11) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    //
    // private function
    //
    private void callJSCutout() {
        if (Build.VERSION.SDK_INT < 19 || webView == null) {
            return;
        }

        webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                boolean isValid = false;

                if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
                    isValid = true;
                }

                if (isValid) {
                    if (webView != null) {
                        String json = getJsonString();
                        webView.evaluateJavascript("setCutout(" + json + ")", null);
                    }
                } else {
                    Log.d(TAG, "not defined Cutout function");
                }
            }
        });
    }

    /**
     * Called after every page finishes loading, so a new page also receives the cutout data it
     * would otherwise never see. It sends only on API 28+, outside dim mode, with
     * LAYOUT_FULLSCREEN set in the saved flags, and only once the insets listener has recorded a
     * cutout.
     */
    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }

        boolean fullScreenMode = ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);

        if (configuration != null && configuration.isUseDim()) {
            Log.d(TAG, "checkWindowInsets : useDim true");
        } else if (!fullScreenMode) {
            Log.d(TAG, "checkWindowInsets : not FullScreenMode");
        } else if (!savedDisplayCutout) {
            Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
        } else {
            callJSCutout();
        }
    }

    /**
     * Builds the one WebView reused across every layout rebuild and the black full-screen overlay
     * for page custom views. The overlay starts GONE and is attached to the layout later by
     * initWebView.
     */
    private void createWebView() {
        webView = new WebView(activity);

        LinearLayout.LayoutParams layoutParams = new
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        // JavaScript must stay on: the cutout bridge, the reward and paste callbacks, and the
        // page's own alert and confirm dialogs all depend on it.
        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT > 14) {
            // A text zoom fixed at 100 percent keeps page text from scaling with the system font
            // size setting.
            webView.getSettings().setTextZoom(100);
        }

        String cwvVersion = GameReviewDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // The platform's default user agent is kept and two product tokens are appended, so the
        // server can tell this web view apart from a plain browser.
        String userAgent = webView.getSettings().getUserAgentString() + " CommonWebView/" + cwvVersion + " Review/1.4.4.4002.1";
        com.zalvovan.Log.i(TAG, "UserAgent: " + userAgent);
        webView.getSettings().setUserAgentString(userAgent);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        gameReviewWebViewClient = new GameReviewWebViewClient();
        gameReviewWebChromeClient = new GameReviewWebChromeClient();
        webView.setWebViewClient(gameReviewWebViewClient);
        webView.setWebChromeClient(gameReviewWebChromeClient);

        // The insets listener is attached to the WebView, so this call must come after the WebView
        // exists.
        setOnApplyWindowInsetsListener();

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(frameParams);
        fullScreenView.setBackgroundColor(0xff000000);
        fullScreenView.setVisibility(View.GONE);
    }

    /**
     * Builds the object passed to setCutout. rotation is the configuration orientation as a
     * string. margin is CSS shorthand in top, right, bottom, left order, with only the left and
     * right safe insets in dp; each area entry gives one kept bounding rect in the same order.
     * Example: right inset 0 px and left inset 132 px at density 2.75 give "0px 0px 0px 48px". A
     * JSONException is only logged, and whatever was already put is still returned.
     */
    private String getJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rotation", String.valueOf(savedOrientation));
            jsonObject.put("margin", "0px " + pixelToDp(savedSafeInsetRight) + "px 0px " + pixelToDp(savedSafeInsetLeft) + "px");

            JSONArray jsonArray = new JSONArray();
            if (savedBoundingRect != null && savedBoundingRect.size() > 0) {
                for (Rect rect : savedBoundingRect) {
                    jsonArray.put(pixelToDp(rect.top) + "px " + pixelToDp(rect.right) + "px " + pixelToDp(rect.bottom) + "px " + pixelToDp(rect.left) + "px");
                }
            }
            jsonObject.put("area", jsonArray);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        String jsonString = jsonObject.toString();
        Log.d(TAG, "Cutout JsonString : " + jsonString);

        return jsonString;
    }

    /**
     * The close button just dismisses the dialog. Its reference is replaced on each rebuild
     * without copying any state, since it carries none.
     */
    private void initCloseButton() {
        closeButton = (Button)findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_gamereview_opinion_close"));

        if(closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User Click : closeButton");
                    dismiss();
                }
            });

        } else {
            String warningMsg = "nm_gamereview_opinion_close is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
        }
    }

    /**
     * Wires the six controller buttons, then applies the configuration, then copies visibility and
     * enabled state from the previous views when this is a rebuild. That copy runs after the
     * configuration defaults, so runtime state, such as stop versus refresh or history-based
     * enabling, survives a configuration change. The method returns at the first missing view, and
     * the fields for that view and the ones after it then keep their old references.
     */
    private void initController() {
        LinearLayout tempControllerLayout = (LinearLayout)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_controller"));

        if(tempControllerLayout == null) {
            String warningMsg = "nm_gamereview_opinion_controller is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        ImageButton tempBackButton = (ImageButton)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_backpressed"));
        if(tempBackButton == null) {
            String warningMsg = "nm_gamereview_opinion_backpressed is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        // Listeners run long after wiring, so they read the webView field at click time; after
        // dismiss it is null and the click does nothing.
        tempBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                if(webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        ImageButton tempForwardButton = (ImageButton)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_forward"));
        if(tempForwardButton == null) {
            String warningMsg = "nm_gamereview_opinion_forward is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        tempForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if(webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        ImageButton tempRefreshButton = (ImageButton)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_refresh"));
        if(tempRefreshButton == null) {
            String warningMsg = "nm_gamereview_opinion_refresh is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        // Reload swaps the stop button in for refresh. It toggles the fields, which by click time
        // point at the views set at the end of this method.
        tempRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");
                if(webView != null) {
                    webView.reload();
                    if(refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }
                    if(stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton tempStopButton = (ImageButton)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_stop"));
        if(tempStopButton == null) {
            String warningMsg = "nm_gamereview_opinion_stop is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        tempStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");
                if(webView != null) {
                    webView.stopLoading();
                    if(stopButton != null) {
                        stopButton.setVisibility(View.GONE);
                    }
                    if(refreshButton != null) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton tempBrowserButton = (ImageButton)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_browser"));
        if(tempBrowserButton == null) {
            String warningMsg = "nm_gamereview_opinion_browser is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        // Opens the page currently shown in the WebView, not the initial URL, in an external
        // viewer. If no app can handle it, the exception is only logged.
        tempBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if(webView != null) {
                    String url = webView.getUrl();
                    if(!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch(ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        ImageButton tempShareButton = (ImageButton)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_share"));
        if(tempShareButton == null) {
            String warningMsg = "nm_gamereview_opinion_share is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        // Shares the current page URL as plain text through ACTION_SEND.
        tempShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if(webView != null) {
                    String url = webView.getUrl();
                    if(!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch(ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        if(configuration != null && configuration.isUseControllerBar()) {
            tempControllerLayout.setVisibility(View.VISIBLE);

            if(configuration.getControllerBarConfiguration().isUseBack()) {
                tempBackButton.setEnabled(true);
            } else {
                tempBackButton.setEnabled(false);
            }

            if(configuration.getControllerBarConfiguration().isUseForward()) {
                tempForwardButton.setEnabled(true);
            } else {
                tempForwardButton.setEnabled(false);
            }

            // Both branches show stop and hide refresh, because a page load begins right after
            // onCreate. Only the enabled state differs. setStop and setRefresh do nothing when
            // refresh is turned off, so in that case the disabled stop button stays visible.
            if(configuration.getControllerBarConfiguration().isUseRefresh()) {
                tempStopButton.setVisibility(View.VISIBLE);
                tempRefreshButton.setVisibility(View.GONE);
                tempStopButton.setEnabled(true);
                tempRefreshButton.setEnabled(true);

            } else {
                tempStopButton.setVisibility(View.VISIBLE);
                tempRefreshButton.setVisibility(View.GONE);
                tempStopButton.setEnabled(false);
                tempRefreshButton.setEnabled(false);
            }

            if(configuration.getControllerBarConfiguration().isUseBrowser()) {
                tempBrowserButton.setEnabled(true);
            } else {
                tempBrowserButton.setEnabled(false);
            }

            if(configuration.getControllerBarConfiguration().isUseShare()) {
                tempShareButton.setEnabled(true);
            } else {
                tempShareButton.setEnabled(false);
            }

        } else {
            tempControllerLayout.setVisibility(View.GONE);
        }

        // Rebuild path: if a previous controller existed, its state wins over the configuration
        // just applied.
        if(controllerLayout != null) {
            tempControllerLayout.setVisibility(controllerLayout.getVisibility());
            tempControllerLayout.setEnabled(controllerLayout.isEnabled());
        }
        controllerLayout = tempControllerLayout;

        if(backButton != null) {
            tempBackButton.setVisibility(backButton.getVisibility());
            tempBackButton.setEnabled(backButton.isEnabled());
        }
        backButton = tempBackButton;

        if(forwardButton != null) {
            tempForwardButton.setVisibility(forwardButton.getVisibility());
            tempForwardButton.setEnabled(forwardButton.isEnabled());
        }
        forwardButton = tempForwardButton;

        if(refreshButton != null) {
            tempRefreshButton.setVisibility(refreshButton.getVisibility());
            tempRefreshButton.setEnabled(refreshButton.isEnabled());
        }
        refreshButton = tempRefreshButton;

        if(stopButton != null) {
            tempStopButton.setVisibility(stopButton.getVisibility());
            tempStopButton.setEnabled(stopButton.isEnabled());
        }
        stopButton = tempStopButton;

        if(browserButton != null) {
            tempBrowserButton.setVisibility(browserButton.getVisibility());
            tempBrowserButton.setEnabled(browserButton.isEnabled());
        }
        browserButton = tempBrowserButton;

        if(shareButton != null) {
            tempShareButton.setVisibility(shareButton.getVisibility());
            tempShareButton.setEnabled(shareButton.isEnabled());
        }
        shareButton = tempShareButton;
    }

    /**
     * Rebinds the error panel that setErrorView shows after a failed load. Tapping it reloads the
     * WebView.
     */
    private void initErrorView() {
        View tempErrorView = findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_error_layout"));

        if(tempErrorView == null) {
            String warningMsg = "nm_gamereview_opinion_error_layout is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        // The panel is treated as a ViewGroup whose second child, when it is a TextView, receives
        // the localized network-error notice from resourceContext. A missing string resource is
        // only logged, and the layout's own text stays.
        ViewGroup viewGroup = (ViewGroup)tempErrorView;
        if(viewGroup.getChildCount() >= 2) {
            View view = viewGroup.getChildAt(1);
            if(view != null && view instanceof TextView && resourceContext != null) {
                try {
                    String notice = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                    if(!TextUtils.isEmpty(notice)) {
                        ((TextView)view).setText(notice);
                    }
                }catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        tempErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if(webView != null) {
                    webView.reload();
                }
            }
        });

        if(errorView != null) {
            tempErrorView.setVisibility(errorView.getVisibility());
            tempErrorView.setEnabled(errorView.isEnabled());
        }
        errorView = tempErrorView;
    }

    /**
     * The row's visibility follows isUseNotShowToday. The checkbox and its label are only looked
     * up into fields; no listener is attached here.
     */
    private void initNotShowToday() {
        notShowToday = (RelativeLayout)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_not_show_today"));
        if(notShowToday == null) {
            String warningMsg = "nm_gamereview_opinion_not_show_today is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        if(configuration != null && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = (CheckBox)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_checkbox"));
        if(notShowTodayCheckBox == null) {
            String warningMsg = "nm_gamereview_opinion_checkbox is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        notShowTodayTextView = (TextView)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_textview"));
        if(notShowTodayTextView == null) {
            String warningMsg = "nm_gamereview_opinion_textview is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }
    }

    /**
     * Sets the load progress bar's visibility from the configuration, then lets any earlier bar's
     * state override it on a rebuild.
     */
    private void initProgressBar() {
        ProgressBar tempProgressBar = (ProgressBar)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_progressbar"));

        if(tempProgressBar == null) {
            String warningMsg = "nm_gamereview_opinion_progressbar is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        if(configuration != null && configuration.isUseProgressBar()) {
            tempProgressBar.setVisibility(View.VISIBLE);
        } else {
            tempProgressBar.setVisibility(View.GONE);
        }

        // With a title bar, the bar is pushed down by the title text view's layout height so it
        // sits below the title. This depends on initTitleBar having already set titleTextView,
        // which initViews guarantees by calling it first. The layout params belong to freshly
        // inflated views, so the margin does not grow across rebuilds.
        if(configuration != null && configuration.isUseTitleBar()) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)tempProgressBar.getLayoutParams();
            lp.topMargin = lp.topMargin + titleTextView.getLayoutParams().height;
            tempProgressBar.setLayoutParams(lp);
        }

        if(progressBar != null) {
            tempProgressBar.setVisibility(progressBar.getVisibility());
            tempProgressBar.setEnabled(progressBar.isEnabled());
        }
        progressBar = tempProgressBar;
    }

    /**
     * Colours the stroke line under the title. In dim mode without a title bar it uses a fixed
     * light grey that matches the background initTitleBar gives the bar. Otherwise it uses the
     * configured colour, or the default yellow when that is empty or cannot be parsed by
     * Color.parseColor. In dim mode it also sets a 7 dp stroke of that colour on the dimmed
     * frame's GradientDrawable background.
     */
    private void initStroke() {
        String strokeColorStr = (configuration == null) ? null : configuration.getStrokeColor();
        if(TextUtils.isEmpty(strokeColorStr)) {
            strokeColorStr = "#FFCC00";
        }

        View strokeView = findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_title_stroke_view"));

        if(strokeView != null) {
            if(configuration.isUseDim() && !configuration.isUseTitleBar()) {
                try {
                    strokeView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    strokeView.setBackgroundColor(Color.parseColor(strokeColorStr));
                } catch (IllegalArgumentException e) {
                    strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
                }
            }
        } else {
            String warningMsg = "nm_gamereview_opinion_stroke_view is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        if(configuration != null && configuration.isUseDim()) {
            View dimmedStrokeView = findViewById(Utils.getViewId(
                    activity.getApplicationContext(), "nm_gamereview_opinion_dimmed_stroke_view"));

            if(dimmedStrokeView != null) {
                int strokeWidthPixel = Utils.dpToPixel(7f, getContext());
                GradientDrawable gradientDrawable = (GradientDrawable)dimmedStrokeView.getBackground();
                if(gradientDrawable != null) {
                    try {
                        gradientDrawable.setStroke(strokeWidthPixel, Color.parseColor(strokeColorStr));
                    } catch (IllegalArgumentException e) {
                        gradientDrawable.setStroke(strokeWidthPixel, Color.parseColor("#FFCC00"));
                    }
                }
            } else {
                String warningMsg = "nm_gamereview_opinion_dimmed_stroke_view is not found. nm_gamereview_opinion_view.xml is modified?";
                Log.w(TAG, warningMsg);
                return;
            }
        }
    }

    /**
     * Chooses the title bar back-button id: dim mode without a title bar switches to a grey bar,
     * black title text and the black back-button variant. That button navigates back in WebView
     * history. Visibility follows isUseTitleBar, and on a rebuild the previous bar, title text and
     * button state are carried over, so the shown title survives rotation.
     */
    private void initTitleBar() {
        LinearLayout tempTitlebarLayout = (LinearLayout)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_titlebar"));
        if(tempTitlebarLayout == null) {
            String warningMsg = "nm_gamereview_opinion_titlebar is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        TextView tempTitleTextView = (TextView)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_title"));
        if(tempTitleTextView == null) {
            String warningMsg = "nm_gamereview_opinion_title is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        String buttonName = "nm_gamereview_opinion_titlebar_back";
        if(configuration != null && configuration.isUseDim() && !configuration.isUseTitleBar()) {
            tempTitlebarLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
            tempTitleTextView.setTextColor(Color.BLACK);
            buttonName = "nm_gamereview_opinion_titlebar_back_black";
        }

        Button tempTitleBarBackButton = (Button)findViewById(Utils.getViewId(
                activity.getApplicationContext(), buttonName));
        if(tempTitleBarBackButton == null) {
            String warningMsg = "nm_gamereview_opinion_titlebar_back is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        tempTitleBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        if(configuration != null && configuration.isUseTitleBar()) {
            tempTitlebarLayout.setVisibility(View.VISIBLE);
        } else {
            tempTitlebarLayout.setVisibility(View.GONE);
        }

        if(titlebarLayout != null) {
            tempTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
        }
        titlebarLayout = tempTitlebarLayout;

        if(titleTextView != null) {
            tempTitleTextView.setText(titleTextView.getText());
            tempTitleTextView.setVisibility(titleTextView.getVisibility());
        }
        titleTextView = tempTitleTextView;

        if(titleBarBackButton != null) {
            tempTitleBarBackButton.setVisibility(titleBarBackButton.getVisibility());
        }
        titleBarBackButton = tempTitleBarBackButton;
    }

    /**
     * Inflates the dimmed or the plain layout and rebinds every field to the new views. The order
     * matters: initTitleBar must come before initProgressBar, which reads titleTextView.
     * initErrorView needs the resourceContext that onCreate sets before calling this.
     */
    private void initViews() {
        int layoutId;
        if (configuration != null && configuration.isUseDim()) {
            layoutId = Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_opinion_dimmed_view");
        } else {
            layoutId = Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_opinion_view");
        }
        setContentView(layoutId);

        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initController();
        initProgressBar();
    }

    /**
     * Moves the existing WebView from its old parent into the new frame at index 0, so it is drawn
     * beneath the frame's other children. Because the same instance is reused, page content and
     * back/forward history survive a rebuild. The full-screen overlay is appended to the outer
     * frame last, so it draws above everything.
     */
    private void initWebView() {
        FrameLayout tempWebViewFrame = (FrameLayout)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_webview"));

        if(tempWebViewFrame == null) {
            String warningMsg = "nm_gamereview_opinion_webview is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        if(webView != null) {
            if(webView.getParent() != null) {
                ((FrameLayout)webView.getParent()).removeView(webView);
            }
            tempWebViewFrame.addView(webView, 0);
        }
        // fullScreenView

        FrameLayout tempFrameLayout = (FrameLayout)findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_gamereview_opinion_frame"));
        if (tempFrameLayout != null) {
            if (fullScreenView != null) {
                if (fullScreenView.getParent() != null) {
                    ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
                }
                tempFrameLayout.addView(fullScreenView);
            }
        } else {
            String warningMsg = "nm_gamereview_opinion_frame is not found. nm_gamereview_opinion_view.xml is modified?";
            Log.w(TAG, warningMsg);
            return;
        }

        if(webViewFame != null) {
            tempWebViewFrame.setVisibility(webViewFame.getVisibility());
            tempWebViewFrame.setEnabled(webViewFame.isEnabled());
        }
        webViewFame = tempWebViewFrame;
    }

    /**
     * Compares the default Locale with the first locale of the application resources'
     * configuration. When they differ, for example default "ko_KR" against configuration "en_US",
     * it writes the default locale into that configuration and applies it to the activity base
     * context's resources. resourceContext is then the base context, or on API 25+ a configuration
     * context built from the updated configuration.
     */
    private void modifyResourcesLocale() {
        Locale locale = Locale.getDefault();
        if(locale == null) {
            String warningMsg = "Locale.getDefault() is null";
            Log.w(TAG, warningMsg);
            return;
        }

        Configuration config = activity.getApplicationContext().getResources().getConfiguration();
        if(config == null) {
            String warningMsg = "android.content.res.Configuration is null";
            Log.w(TAG, warningMsg);
            return;
        }

        String systemLocaleStr = "";
        Locale systemLocale = null;
        if(Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = config.getLocales();
            if (localeList.size() > 0) {
                systemLocale = localeList.get(0);
            }
        } else {
            systemLocale = config.locale;
        }

        if(systemLocale != null) {
            systemLocaleStr = systemLocale.toString();
        }

        String msg = "Locale.getDefault(): " + locale.toString() + ", " + "Configuration.locale: " + systemLocaleStr;
        Log.d(TAG, msg);

        // Set Default Locale if not equal systemLocale
        boolean isEqualLocale = (locale.toString().equals(systemLocaleStr));
        if(!isEqualLocale) {
            Log.d(TAG, "Set Default Locale.");

            if(Build.VERSION.SDK_INT >= 24) {
                LocaleList localeList = new LocaleList(locale);
                config.setLocales(localeList);
            } else {
                config.locale = locale;
            }
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        if(Build.VERSION.SDK_INT >= 25) {
            resourceContext = activity.getBaseContext().createConfigurationContext(config);
        }
    }

    /**
     * Truncating integer conversion using the system display density. 132 px at 2.75 gives 48, and
     * 100 px at 3.0 gives 33, since 33.3 is cut down.
     */
    private int pixelToDp(int pixel) {
        return (int)(pixel / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * On API 28+, installs a listener that places the dialog's controls clear of a display cutout.
     * It acts only outside dim mode, with LAYOUT_FULLSCREEN in the saved flags, and when the
     * insets report a cutout. Because a listener is set, the platform calls it instead of the
     * WebView's own inset handling. The insets are returned unchanged, not consumed.
     */
    private void setOnApplyWindowInsetsListener() {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }

        Log.d(TAG, "setOnApplyWindowInsetsListener");
        webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                boolean fullScreenMode = ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);

                if (configuration != null && configuration.isUseDim()) {
                    Log.d(TAG, "onApplyWindowInsets : useDim true");
                } else if (!fullScreenMode) {
                    Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                } else if (insets == null) {
                    Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                } else {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout == null) {
                        Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                    } else {
                        int top = cutout.getSafeInsetTop();
                        int bottom = cutout.getSafeInsetBottom();
                        int left = cutout.getSafeInsetLeft();
                        int right = cutout.getSafeInsetRight();
                        Log.d(TAG, "safeInsets(original): " + left + ", " + top + ", " + right + ", " + bottom);

                        // safe area
                        FrameLayout frameLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_safe_area"));
                        if (frameLayout != null) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
                            layoutParams.topMargin = top;
                            layoutParams.bottomMargin = bottom;
                            frameLayout.setLayoutParams(layoutParams);
                        }

                        // close button
                        if (closeButton != null) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                            layoutParams.rightMargin = right;
                            closeButton.setLayoutParams(layoutParams);
                        }

                        // title text view
                        if (configuration.isUseTitleBar() && titleTextView != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                            // The title keeps its 50 dp side margins and adds the cutout inset on
                            // each side; at density 3 with a left inset of 100 px, the left margin
                            // becomes 250 px.
                            layoutParams.leftMargin = Utils.dpToPixel(50f, getContext()) + left;
                            layoutParams.rightMargin = Utils.dpToPixel(50f, getContext()) + right;
                            titleTextView.setLayoutParams(layoutParams);
                        }

                        // title bar back button
                        if (configuration.isUseDetailTitleBar() && titleBarBackButton != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBarBackButton.getLayoutParams();
                            layoutParams.leftMargin = left;
                            titleBarBackButton.setLayoutParams(layoutParams);
                        }

                        // not show today
                        if (configuration.isUseNotShowToday() && notShowToday != null) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) notShowToday.getLayoutParams();
                            layoutParams.leftMargin = Utils.dpToPixel(5f, getContext()) + left;
                            notShowToday.setLayoutParams(layoutParams);
                        }

                        // controller layout
                        if (configuration.isUseControllerBar() && controllerLayout != null) {
                            controllerLayout.setPadding(left, 0, right, 0);
                        }

                        // These saved values feed getJsonString and let checkWindowInsets resend
                        // them after later page loads.
                        savedSafeInsetTop = top;
                        savedSafeInsetBottom = bottom;
                        savedSafeInsetLeft = left;
                        savedSafeInsetRight = right;
                        savedDisplayCutout = true;

                        // The list is rebuilt on every inset pass, so rects from an earlier
                        // orientation do not linger.
                        savedBoundingRect = new ArrayList<>();
                        List<Rect> boundingRectList = cutout.getBoundingRects();
                        if (boundingRectList != null && boundingRectList.size() > 0) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                            for (Rect rect : boundingRectList) {
                                // Rects lying entirely inside the top or bottom safe band are
                                // dropped, since those margins already cover them. With top 80 a
                                // rect whose bottom is 80 is skipped. With a real height of 2400
                                // and bottom 100, a rect whose top is 2300 or more is skipped.
                                // Anything else, such as a side notch in landscape, is kept.
                                if (top != 0 && top >= rect.bottom) {
                                    Log.d(TAG, "skip top bounding rect");
                                } else if (bottom != 0 && metrics.heightPixels - bottom <= rect.top) {
                                    Log.d(TAG, "skip bottom bounding rect");
                                } else {
                                    savedBoundingRect.add(rect);
                                }
                            }
                        }
                        savedOrientation = activity.getResources().getConfiguration().orientation;

                        callJSCutout();
                        return insets;
                    }
                }

                return insets;
            }
        });
    }

    private void setTitleText(String text) {
        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }
        if (TextUtils.isEmpty(text) || text.contains("://") || text.length() > 50) {
            text = "";
        }
        titleTextView.setText(text);
    }

    /**
     * Decides whether the app consumes a navigation: true means it was handled here and the
     * WebView must not load it, and false lets the load proceed. Branches are tried in order: the
     * deep-link manager's scheme, "intent", "market", any URL containing resultUrl, then the
     * gamereview prefix. Every other URL returns false. Inside the handled branches, malformed
     * links, such as a missing host, path or parameter, are still consumed and only logged.
     */
    public boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        if(TextUtils.isEmpty(url)) {
            com.zalvovan.Log.e(TAG, "url is null or empty");
            return false;
        }

        Uri uri = Uri.parse(url);
        if(uri == null) {
            String warningMsg = "Uri.parse(url) is null.";
            com.zalvovan.Log.w(TAG, warningMsg);
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        com.zalvovan.Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);
        if(TextUtils.isEmpty(scheme)) {
            com.zalvovan.Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        if(scheme.equalsIgnoreCase(GameReviewDeepLinkManager.getScheme())) {
            if(TextUtils.isEmpty(host)) {
                com.zalvovan.Log.w(TAG, "host is null or empty");
                return true;
            }

            // The nmwebview host carries page commands. The path is first mapped to an index and
            // then dispatched, and any path not listed lands in the default case, which swallows
            // it.
            if(host.equalsIgnoreCase("nmwebview")) {
                if(TextUtils.isEmpty(path)) {
                    com.zalvovan.Log.w(TAG, "path is null or empty");
                    return true;
                }

                int pathType = -1;
                switch(path) {
                    case "/show" :
                        pathType = 0;
                        break;
                    case "/run" :
                        pathType = 1;
                        break;
                    case "/purchase" :
                        pathType = 2;
                        break;
                    case "/reward" :
                        pathType = 3;
                        break;
                    case "/paste" :
                        pathType = 4;
                        break;
                    case "/closereview" :
                        pathType = 5;
                        break;
                }

                switch(pathType) {
                    case 0: {
                        String nextUrl = uri.getQueryParameter("url");
                        com.zalvovan.Log.d(TAG, "/show url:" + nextUrl);

                        if(TextUtils.isEmpty(nextUrl)) {
                            com.zalvovan.Log.d(TAG, "/show url is null or empty");
                            return true;
                        }

                        // /show forwards its url parameter as a new deep link. An empty parameter
                        // is consumed and ignored.
                        GameReviewDeepLinkManager.startDeepLink(Uri.parse(nextUrl));
                        return true;
                    }
                    case 1: {
                        String gameCode = uri.getQueryParameter("gamecode");
                        com.zalvovan.Log.d(TAG, "/run gameCode:" + gameCode);

                        if(TextUtils.isEmpty(gameCode)) {
                            com.zalvovan.Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }
                        // /run looks up the game-info address from the session and passes it with
                        // the gamecode to the run-or-install dialog.
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        return true;
                    }
                    case 2: {
                        return true;
                    }
                    case 3: {
                        // /reward notifies the listener first and, if a callback parameter is
                        // present, calls that page function with no arguments.
                        if (listener != null) {
                            listener.onRewarded();
                        }

                        String callback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(callback)) {
                            String action = "javascript:" + callback + "()";
                            view.loadUrl(action);
                            return true;
                        }
                        return true;
                    }
                    case 4: {
                        String callback = uri.getQueryParameter("callback");
                        // /paste reads the clipboard and hands it to the named page function.
                        // Without a callback or with empty clipboard text nothing is sent, but the
                        // link is still consumed.
                        String clipData = Utils.getClipData(activity);
                        com.zalvovan.Log.v("clipData", clipData);

                        if (TextUtils.isEmpty(callback)) {
                            com.zalvovan.Log.d(TAG, "callback is null or empty");
                            return true;
                        }

                        if(!TextUtils.isEmpty(clipData)) {
                            // pass the clipboard text as a quoted JS string literal
                            String action = "javascript:" + callback + "(" + JSONObject.quote(clipData) + ")";
                            view.loadUrl(action);
                            return true;
                        } else {
                            String warningMsg = "clipData is null or empty";
                            com.zalvovan.Log.w(TAG, warningMsg);
                        }
                        return true;
                    }
                    case 5: {
                        // /closereview marks the review as sent before dismissing, so
                        // getIsSendReview reports true afterwards.
                        isSendReview = true;
                        GameReviewLog.showGoodReviewViewSuccess();

                        dismiss();
                        return true;
                    }
                    default: {
                        String warningMsg = "undefined path.";
                        com.zalvovan.Log.w(TAG, warningMsg);
                        return true;
                    }
                }

            } else if(host.equalsIgnoreCase("app.event.manager")) {
                // This host passes the whole URI on as a deep link and closes the dialog.
                GameReviewDeepLinkManager.startDeepLink(uri);
                dismiss();
                return true;

            } else {
                // Any other host is treated as a deep-link click. The url used here is the method
                // parameter, which shadows the field. A close marker and a callback name are
                // appended: the shared GameReview callback when set, otherwise "review".
                isClickDeepLink = true;
                Uri closeUri = GameReviewDeepLinkManager.appendClose(url);
                String alternativeCallback = "review";
                String callback = GameReview.getInstance().getCallback();
                if (!TextUtils.isEmpty(callback)) {
                    alternativeCallback = callback;
                }

                Uri parseUri = GameReviewDeepLinkManager.appendCallback(closeUri.toString(), alternativeCallback);
                GameReviewDeepLinkManager.startDeepLink(parseUri);
                return true;
            }

        } else if(scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                // Intent links are parsed, restricted to BROWSABLE handlers, and cleared of any
                // explicit component and selector, so they resolve only through browsable intent
                // filters.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                activity.startActivity(intent);

            } catch (URISyntaxException e) {
                e.printStackTrace();

            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                // When no activity handles the intent, its browser_fallback_url extra is loaded in
                // the WebView. Failing that, a market details page for the intent's package is
                // opened, and a missing store handler is only logged.
                if(intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");

                    if(!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);

                    } else {
                        String packageName = intent.getPackage();

                        if(!TextUtils.isEmpty(packageName)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            return true;

        } else if(scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);

            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;

        } else if(url.contains(resultUrl)) {
            isSendReview = true;
            GameReviewLog.showGoodReviewViewSuccess();
            dismiss();
            return true;

        } else if(url.startsWith(GAME_REVIEW_SCHEME)) {
            // gamereview://click/deeplink?url=https://play.google.com
            if(host.equals(CLICK_HOST) && path.equals(DEEPLINK_PATH)) {
                String deepLinkUrl = uri.getQueryParameter("url");
                if(!TextUtils.isEmpty(deepLinkUrl)) {
                    GameReviewDeepLinkManager.startDeepLink(Uri.parse(deepLinkUrl));
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }
            return true;

        } else {
            return false;
        }
    }

    @Override
    public void dismiss() {
        // Blanking the page stops its scripts and media before the references are dropped. Later
        // callbacks see a null activity or WebView and bail out through their null checks.
        if(webView != null) {
            webView.loadUrl("about:blank");
        }

        activity = null;
        url = null;
        webView = null;

        fullScreenView = null;
        super.dismiss();
    }

    /**
     * True once the user followed a deep link to another host in checkUrlLoading.
     */
    public boolean getIsClickDeepLink() {
        return isClickDeepLink;
    }

    /**
     * True once the page reached the result URL or sent /closereview.
     */
    public boolean getIsSendReview() {
        return isSendReview;
    }

    /**
     * Back first leaves full-screen custom view mode, then steps back in WebView history, and
     * closes the dialog only when there is no history left.
     */
    @Override
    public void onBackPressed() {
        // if fullScreenView visible -> hideCustomView
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            gameReviewWebChromeClient.onHideCustomView();
        } else {
            if(webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                dismiss();
            }
        }
    }

    /**
     * Not a framework callback; the owner must call it so the layout is re-inflated for the new
     * configuration. It relies on the activity reference that dismiss clears.
     */
    public void onConfigurationChanged() {
        initViews();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware acceleration is requested for this dialog's window on API 11+, before any views
        // are created.
        if (Build.VERSION.SDK_INT >= 11) {
            Window window = ReviewDialog.this.getWindow();

            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        // Order matters: the WebView must exist before initViews re-parents it, and
        // modifyResourcesLocale must set resourceContext before initErrorView reads it. The URL is
        // loaded here only when the configuration does not use local data.
        createWebView();
        modifyResourcesLocale();
        initViews();

        if(webView != null && !configuration.isUseLocalData()) {
            webView.loadUrl(url);
        }
    }

    /**
     * Plain methods the owner calls to pause and resume WebView timers and media along with the
     * host lifecycle.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= 11 && webView != null) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= 11 && webView != null) {
            webView.onResume();
        }
    }

    /**
     * Re-applies system UI flags each time the window gains focus. NONE restores the host
     * activity's flags. USE on KitKat+ applies sticky immersive full screen with hidden
     * navigation. Any other mode leaves the flags alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= 11 && hasFocus) {
            GameReviewViewConfiguration.ImmersiveMode immersiveSticky = configuration == null ?
                    GameReviewViewConfiguration.ImmersiveMode.NONE : configuration.getUseImmersiveSticky();

            if (immersiveSticky == GameReviewViewConfiguration.ImmersiveMode.NONE) {
                Window window = getWindow();

                if (window != null) {
                    View decorView = window.getDecorView();

                    if (decorView != null) {
                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            } else if (immersiveSticky == GameReviewViewConfiguration.ImmersiveMode.USE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = getWindow();

                if (window != null) {
                    View decorView = window.getDecorView();

                    if (decorView != null) {
                        decorView.setSystemUiVisibility((
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
                    }
                }
            }
        }
    }

    /**
     * Handles page dialogs, progress, titles, popup windows and the full-screen custom view, such
     * as video, which it hosts in fullScreenView.
     */
    private class GameReviewWebChromeClient extends WebChromeClient {

        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");

            WebView newWebView = new WebView(activity);
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (currentWebView != null) {
                        boolean result = checkUrlLoading(currentWebView, url);
                        if (!result) {
                            currentWebView.loadUrl(url);
                        }
                    }
                    if (view != null) {
                        view.stopLoading();
                    }
                }
            });
            if (resultMsg != null) {
                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                if (webViewTransport != null) {
                    webViewTransport.setWebView(newWebView);
                }
                resultMsg.sendToTarget();
            }
            return true;
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            if (customView == null) {
                return;
            }
            if (fullScreenView != null) {
                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(customView);
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            customView = null;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.w(TAG, "onJsAlert : " + message);

            if(activity == null) {
                String warningMsg = "this activity is null";
                Log.w("webview", warningMsg);
                result.cancel();
                return true;
            } else if(activity.isFinishing()) {
                String warningMsg = "this activity is closed";
                Log.w("webview", warningMsg);
                result.cancel();
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setCancelable(false).create().show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Log.w(TAG, "onJsConfirm : " + message);

            if(activity == null) {
                String warningMsg = "this activity is null";
                Log.w("webview", warningMsg);
                result.cancel();
                return true;
            } else if(activity.isFinishing()) {
                String warningMsg = "this activity is closed";
                Log.w("webview", warningMsg);
                result.cancel();
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setCancelable(false).create().show();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is applied only while the bar is shown, which setProgressBar controls per
            // page load.
            if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);
            setTitleText(title);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
            if (customView != null && callback != null) {
                callback.onCustomViewHidden();
                return;
            }
            if (fullScreenView != null) {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
            }
            customView = view;
            customViewCallback = callback;
        }
    }

    /**
     * Drives per-page UI. isError is cleared when a page starts or a navigation is checked, set by
     * onReceivedError, and applied only in onPageFinished. So a start, an error and then a finish
     * shows the error panel.
     */
    private class GameReviewWebViewClient extends WebViewClient {

        private boolean isError = false;

        /**
         * Enables back and forward from WebView history, but only for buttons the controller
         * configuration turns on, so disabled buttons stay disabled.
         */
        private void setBackForward(WebView currentWebView) {
            if(configuration == null || !configuration.isUseControllerBar()) {
                return;
            }

            if(configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
                if(currentWebView != null && currentWebView.canGoBack()) {
                    backButton.setEnabled(true);
                } else {
                    backButton.setEnabled(false);
                }
            }
            if(configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
                if(currentWebView != null && currentWebView.canGoForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }
            }
        }

        /**
         * Swaps the web frame for the error panel, or back again. The title is made INVISIBLE
         * rather than GONE so it keeps its layout space. Nothing changes unless all four views
         * exist.
         */
        private void setErrorView(WebView currentWebView) {
            if(currentWebView == null) {
                Log.w(TAG, "webView is null");
                return;
            }

            if(errorView == null) {
                Log.w(TAG, "errorView is null");
                return;
            }

            if(titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
                return;
            }

            if(webViewFame == null) {
                Log.w(TAG, "webViewFame is null");
                return;
            }

            if(isError) {
                webViewFame.setVisibility(View.GONE);
                currentWebView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.INVISIBLE);

            } else {
                webViewFame.setVisibility(View.VISIBLE);
                currentWebView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleTextView.setVisibility(View.VISIBLE);

            }
        }

        /**
         * Resets progress to 0 on every start and finish, so each load begins from an empty bar.
         */
        private void setProgressBar(int visibility) {
            if(configuration != null && configuration.isUseProgressBar() && progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(visibility);
            }
        }

        /**
         * After a load finishes, refresh replaces stop; setStop does the reverse when a load
         * starts. Both act only when the refresh control is configured.
         */
        private void setRefresh() {
            if(configuration != null && configuration.isUseControllerBar() && configuration.getControllerBarConfiguration().isUseRefresh()
                    && refreshButton != null && stopButton != null) {
                refreshButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
        }

        private void setStop() {
            if(configuration != null && configuration.isUseControllerBar() && configuration.getControllerBarConfiguration().isUseRefresh()
                    && refreshButton != null && stopButton != null) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }
        }

        /**
         * With a title bar, the bar is always shown and its back button only when history exists.
         * Without one, the detail title bar appears, with its back button, only once history
         * exists, so the first page shows no bar.
         */
        private void setTitleBack(WebView currentWebView) {
            if(currentWebView == null) {
                String warningMsg = "webView is null";
                Log.w(TAG, warningMsg);
                return;
            }

            if(titlebarLayout == null) {
                String warningMsg = "titlebarLayout is null";
                Log.w(TAG, warningMsg);
                return;
            }

            if(titleBarBackButton != null) {
                if(configuration != null) {
                    if(configuration.isUseTitleBar()) {
                        titlebarLayout.setVisibility(View.VISIBLE);
                        if(currentWebView.canGoBack()) {
                            titleBarBackButton.setVisibility(View.VISIBLE);
                        } else {
                            titleBarBackButton.setVisibility(View.GONE);
                        }

                    } else {
                        if(currentWebView.canGoBack() && configuration.isUseDetailTitleBar()) {
                            titlebarLayout.setVisibility(View.VISIBLE);
                            titleBarBackButton.setVisibility(View.VISIBLE);

                        } else {
                            titlebarLayout.setVisibility(View.GONE);
                            titleBarBackButton.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                String warningMsg = "titleBarBackButton is null";
                Log.w(TAG, warningMsg);
            }
        }

        @Override
        public void onPageFinished(WebView currentWebView, String url) {
            Log.v(TAG, "onPageFinished : " + url);
            setProgressBar(View.GONE);
            setTitleBack(currentWebView);
            setBackForward(currentWebView);
            setRefresh();
            setErrorView(currentWebView);

            checkWindowInsets();
            setTitleText(currentWebView.getTitle());

            super.onPageFinished(currentWebView, url);
        }

        @Override
        public void onPageStarted(WebView currentWebView, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            isError = false;
            setProgressBar(View.VISIBLE);
            setTitleBack(currentWebView);
            setBackForward(currentWebView);
            setStop();

            super.onPageStarted(currentWebView, url, favicon);
        }

        @Override
        public void onReceivedError(WebView currentWebView, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "onReceivedError : " + failingUrl);
            isError = true;

            super.onReceivedError(currentWebView, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView currentWebView, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            isError = false;

            return checkUrlLoading(currentWebView, url) || super.shouldOverrideUrlLoading(currentWebView, url);
        }
    }
}
