/*
 * Shows a dialog with two WebViews, one for the terms page and one for the personal-info page,
 * each with an agree toggle and, in location-info mode, a cancel toggle. The dialog closes itself
 * once both sections are agreed, or, in location-info mode, both are cancelled. The constructor
 * stores the URLs and copies the activity's system UI flags. onCreate and the public
 * onConfigurationChanged both call adjustLayout, which re-inflates the layout, re-attaches the
 * WebViews kept from before and restores button selection from fields that outlive each inflation.
 * Shared WebView and Chrome clients tell the two pages apart by view tag and drive the progress
 * bars and error overlays through per-page flags.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Terms of service dialog.
 */
public class TermsOfServiceDialog extends Dialog {
    private static final String TAG = TermsOfServiceDialog.class.getName();

    /**
     * Each WebView is created once and kept for the dialog's life. adjustLayout only moves it into
     * the freshly inflated container, so a loaded page survives a layout rebuild.
     */
    private WebView termsWebView;
    private WebView personalWebView;
    /**
     * Tag values set on the WebViews. The shared clients compare view.getTag() against
     * TERMS_WEBVIEW_TAG and treat any other tag as the personal page.
     */
    private final String TERMS_WEBVIEW_TAG = "TERMS_WEBVIEW_TAG";
    private final String PERSONAL_WEBVIEW_TAG = "PERSONAL_WEBVIEW_TAG";
    private LinearLayout termsAgreeLayout;
    private LinearLayout personalAgreeLayout;
    private LinearLayout tosAgreeLayout;
    private LinearLayout tosAgreeTotalLayout;
    private Activity activity;
    private String termsURL;
    private String personalURL;
    private TextView titleTextView;
    /**
     * Holds locationInfoId. It is compared with TermsOfService.TERMS_OF_SERVICE and LOCATION_INFO
     * to choose the title, whether cancel buttons show, and which agreement is stored.
     */
    private int location;
    private ProgressBar termsProgressBar;
    private ProgressBar personalProgressBar;
    private ImageView termsAgreeCheckImageView, termsAgreeCancelCheckImageView;
    private ImageView personalAgreecheckImageView, personalAgreeCancelcheckImageView;
    private TextView termsAgreeTextView, termsAgreeCancelTextView;
    private TextView personalAgreeTextView, personalAgreeCancelTextView;
    private FrameLayout termsAgreeButtonLayout, termsAgreeCancelButtonLayout;
    private FrameLayout personalAgreeButtonLayout, personalAgreeCancelButtonLayout;

    /**
     * Outcome flags, set only by checkAllAgree just before dismiss; the agree pair and the cancel
     * pair are each set together. They are public, so they can be read after the dialog closes.
     */
    public boolean isSelectedTermsOfService;
    public boolean isSelectedTermsOfServiceCancel;
    public boolean isSelectedPersonal;
    public boolean isSelectedPersonalCancel;
    private RoundLinearLayout termsRoundLinearLayout;
    private RoundLinearLayout personalRoundLinearLayout;

    /**
     * Error overlays from the current inflation. Each init method replaces its field after copying
     * the old overlay's visibility.
     */
    private View errorViewTerms;
    private View errorViewPersonal;
    /**
     * Set by onReceivedError and cleared by onPageStarted. onPageFinished reads it to show or hide
     * the overlay, and initWebView reads it to reload after a rebuild.
     */
    private boolean isErrorTerms = false;
    private boolean isErrorPersonal = false;

    private final int TERMS_OF_SERVICE_TOAST_TIME = Toast.LENGTH_LONG;

    /**
     * One instance of each client serves both WebViews; every callback branches on the view tag.
     */
    WebViewClient webViewClient = new TermsOfServiceViewClient();
    WebChromeClient webChromeClient = new TermsOfServiceChromeClient();

    /**
     * System UI flags copied from the activity's decor view in the constructor and applied to the
     * dialog window. They are also checked for SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN before any cutout
     * handling.
     */
    private int systemUiVisibility;
    /**
     * Whether each progress bar should show, kept outside the views so initProgressBar can restore
     * it after re-inflation. Starts true because loading begins as soon as the WebViews are
     * created.
     */
    private boolean isVisibleTermsProgressBar;
    private boolean isVisiblePersonalProgressBar;

    /**
     * Context whose resources use the locale chosen by modifyResourcesLocale. While it is null,
     * string lookups fall back to the application context.
     */
    private Context resourceContext;

    /**
     * Selection state of the four toggle buttons. It lives in fields because setContentView
     * replaces the button views, and initLayout re-applies it to the new ones.
     */
    private boolean isSelectedTermsButtonForConfigurationChanged;
    private boolean isSelectedPersonalButtonForConfigurationChanged;
    private boolean isSelectedTermsCancelButtonForConfigurationChanged;
    private boolean isSelectedPersonalCancelButtonForConfigurationChanged;

    /**
     * Cutout data captured in raw pixels by the insets listener and read by getJsonString.
     * savedDisplayCutout turns true once any cutout has been seen.
     */
    private int savedSafeInsetTop;
    private int savedSafeInsetBottom;
    private int savedSafeInsetLeft;
    private int savedSafeInsetRight;
    private boolean savedDisplayCutout = false;
    private List<Rect> savedBoundingRect;
    private int savedOrientation;

    /**
     * Divides by the system display density and truncates toward zero: 100 px at density 2.75 is
     * 36.36, giving 36.
     */
    private int pixelToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds the argument for the page's setCutout function. It holds rotation as a string; margin
     * in CSS "top right bottom left" order with only the right and left insets filled; and area,
     * listing each kept bounding rect in the same order, all in dp. With a left inset of 132 px at
     * density 3 and no right inset, margin becomes "0px 0px 0px 44px".
     */
    private String getJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("rotation", String.valueOf(savedOrientation));

            String margin = "0px " + pixelToDp(savedSafeInsetRight) + "px 0px " + pixelToDp(savedSafeInsetLeft) + "px";
            jsonObject.put("margin", margin);

            JSONArray jsonArray = new JSONArray();
            // With no rects recorded, area is still written, as an empty array.
            if (null != savedBoundingRect && savedBoundingRect.size() > 0) {
                for (Rect rect : savedBoundingRect) {
                    String jsonString = pixelToDp(rect.top) + "px " + pixelToDp(rect.right) + "px " + pixelToDp(rect.bottom) + "px " + pixelToDp(rect.left) + "px";
                    jsonArray.put(jsonString);
                }
            }
            jsonObject.put("area", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = jsonObject.toString();
        Log.d(TAG, "Cutout JsonString : " + jsonString);

        return jsonString;
    }

    /**
     * Asks each page whether setCutout exists before calling it with the saved cutout JSON, so a
     * page without that function only produces a log line. evaluateJavascript needs API 19.
     */
    private void callJSCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (null != termsWebView) {
                termsWebView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript hands back results JSON-encoded, so a function type
                        // arrives as "function" with the double quotes included.
                        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
                            if (null != termsWebView) {
                                // getJsonString runs at callback time, so it uses whatever inset
                                // values are saved when the type check returns.
                                termsWebView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
                            }
                        } else {
                            Log.d(TAG, "not defined Cutout function");
                        }
                    }
                });
            }

            if (null != personalWebView) {
                personalWebView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
                            if (null != personalWebView) {
                                personalWebView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
                            }
                        } else {
                            Log.d(TAG, "not defined Cutout function");
                        }
                    }
                });
            }
        }
    }

    /**
     * Only logs. On API 28 and later it notes whether the dialog is in layout-fullscreen mode and,
     * if so, whether no cutout has been recorded yet. Called after each page finishes.
     */
    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean isVisibleBars = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
            if (isVisibleBars) {
                if (!savedDisplayCutout) {
                    Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
                }
            } else {
                Log.d(TAG, "checkWindowInsets : not FullScreenMode");
            }
        }
    }

    /**
     * Tracks each page's load cycle. The expected order is onPageStarted, possibly
     * onReceivedError, then onPageFinished, which turns any error flag set in between into the
     * overlay's visibility.
     */
    private class TermsOfServiceViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            if (view.getTag().equals(TERMS_WEBVIEW_TAG)) {
                setTermsProgressBar(View.GONE);
                setErrorViewTerms();
                // Cleared after hiding, so a later initProgressBar keeps the bar hidden on the
                // rebuilt layout.
                isVisibleTermsProgressBar = false;
            } else {
                setPersonalProgressBar(View.GONE);
                setErrorViewPersonal();
                isVisiblePersonalProgressBar = false;
            }

            checkWindowInsets();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            if (view.getTag().equals(TERMS_WEBVIEW_TAG)) {
                // Reset at the start of every load, so a successful retry from the error overlay
                // hides it again when the page finishes.
                isErrorTerms = false;
                setTermsProgressBar(View.VISIBLE);
                isVisibleTermsProgressBar = true;
            } else {
                isErrorPersonal = false;
                setPersonalProgressBar(View.VISIBLE);
                isVisiblePersonalProgressBar = true;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG, "onReceivedError : " + failingUrl);

            if (view.getTag().equals(TERMS_WEBVIEW_TAG)) {
                isErrorTerms = true;
            } else {
                isErrorPersonal = true;
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Shows the terms overlay exactly when the last load recorded an error. It does nothing until
     * initErrorViewTerms has found the overlay.
     */
    private void setErrorViewTerms() {
        if (null == errorViewTerms) {
            Log.w(TAG, "errorViewTerms is null");
            return;
        }
        Log.v(TAG, "isErrorTerms : " + isErrorTerms);
        errorViewTerms.setVisibility(isErrorTerms ? View.VISIBLE : View.GONE);
    }

    private void setErrorViewPersonal() {
        if (null == errorViewPersonal) {
            Log.w(TAG, "errorViewPersonal is null");
            return;
        }
        Log.v(TAG, "isErrorPersonal : " + isErrorPersonal);
        errorViewPersonal.setVisibility(isErrorPersonal ? View.VISIBLE : View.GONE);
    }

    /**
     * Feeds load progress (0 to 100) into the matching bar, ignoring updates while that bar is
     * hidden or not yet found.
     */
    private class TermsOfServiceChromeClient extends WebChromeClient {

        private TermsOfServiceChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (view.getTag().equals(TERMS_WEBVIEW_TAG)) {
                if (null != termsProgressBar && View.VISIBLE == termsProgressBar.getVisibility()) {
                    termsProgressBar.setProgress(newProgress);
                }
            } else {
                if (null != personalProgressBar && View.VISIBLE == personalProgressBar.getVisibility()) {
                    personalProgressBar.setProgress(newProgress);
                }
            }
        }
    }

    /**
     * Instantiates a new Terms of service dialog.
     *
     * @param activity       the activity
     * @param termsURL       the terms url
     * @param personalURL    the personal url
     * @param locationInfoId the location info id
     */
    public TermsOfServiceDialog(Activity activity, String termsURL, String personalURL, int locationInfoId, int theme) {
        // The theme goes straight to Dialog; locationInfoId is stored as location.
        super(activity, theme);

        android.view.Window w = this.getWindow();
        if (null != w) {
            // requestFeature has to come before any content is set, which happens later in
            // onCreate through adjustLayout.
            w.requestFeature(Window.FEATURE_NO_TITLE);
            // Alpha cc (204 of 255, about 80 percent) over black dims the activity behind the
            // dialog.
            w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            // Keeps the soft keyboard from resizing or panning the dialog window.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.termsURL = termsURL;
        this.personalURL = personalURL;
        this.location = locationInfoId;

        // Copies the activity's current UI flags so the dialog matches its fullscreen state.
        // onWindowFocusChanged applies them again.
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (null != w) {
            w.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }

        isVisibleTermsProgressBar = true;
        isVisiblePersonalProgressBar = true;
    }

    /**
     * Not a Dialog override: the owner must call it on configuration changes. The layout is
     * rebuilt for the new orientation while the WebViews, load flags and selections carry over.
     */
    public void onConfigurationChanged() {
        adjustLayout();
    }

    /**
     * The order matters. setContentView must come first so findViewById sees the new views.
     * modifyResourcesLocale must precede the text setup that reads resourceContext.
     * initButtonLayout must precede initButton, which sets the terms button background. initLayout
     * needs both the buttons and their image views.
     */
    private void adjustLayout() {
        setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos"));
        initWebView();
        modifyResourcesLocale();
        initTitleTextView();
        initButtonLayout();
        initButton();
        initLayout();
        initProgressBar();
        initErrorViewTerms();
        initErrorViewPersonal();
    }

    /**
     * @see android.app.Dialog#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on hardware acceleration for the dialog window before the layout and WebViews are
        // attached; the flag exists from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.view.Window w = this.getWindow();
            if (null != w) {
                w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        adjustLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window w = this.getWindow();
            if (w != null) {
                View decorView = w.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    /**
     * Pauses the web views.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (null != termsWebView) {
                termsWebView.onPause();
            }
            if (null != personalWebView) {
                personalWebView.onPause();
            }
        }
    }

    /**
     * Resumes the web views.
     */
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (null != termsWebView) {
                termsWebView.onResume();
            }
            if (null != personalWebView) {
                personalWebView.onResume();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        if (termsWebView == null) {
            termsWebView = new WebView(activity);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            termsWebView.setLayoutParams(frameLayoutParams);
            termsWebView.getSettings().setJavaScriptEnabled(true);
            termsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            termsWebView.getSettings().setSupportMultipleWindows(true);

            termsWebView.setTag(TERMS_WEBVIEW_TAG);
            termsWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            termsWebView.setWebViewClient(webViewClient);
            termsWebView.setWebChromeClient(webChromeClient);

            // Loading starts here, which is why both progress flags begin true in the constructor.
            termsWebView.loadUrl(termsURL);
        }
        // The container comes from the layout just inflated and is cast to FrameLayout.
        FrameLayout wrapLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_webview_layout"));

        if (null != termsWebView) {
            // A view can have only one parent, so the WebView is detached from the previous
            // inflation's container first; addView would throw otherwise.
            if (termsWebView.getParent() != null) {
                ((FrameLayout) termsWebView.getParent()).removeView(termsWebView);
            }

            // Index 0 puts the WebView beneath the container's other children, so the progress bar
            // and error overlay draw on top of it.
            wrapLayout.addView(termsWebView, 0);

            // After a rebuild, a page whose last load failed is requested again.
            if (isErrorTerms) {
                termsWebView.loadUrl(termsURL);
            }
        }

        if (personalWebView == null) {
            personalWebView = new WebView(activity);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            personalWebView.setLayoutParams(frameLayoutParams);
            personalWebView.getSettings().setJavaScriptEnabled(true);
            personalWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            personalWebView.getSettings().setSupportMultipleWindows(true);

            personalWebView.setTag(PERSONAL_WEBVIEW_TAG);
            personalWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            personalWebView.setWebViewClient(webViewClient);
            personalWebView.setWebChromeClient(webChromeClient);

            personalWebView.loadUrl(personalURL);
        }
        FrameLayout wrapLayout2 = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_webview_layout"));
        if (null != personalWebView) {
            if (personalWebView.getParent() != null) {
                ((FrameLayout) personalWebView.getParent()).removeView(personalWebView);
            }

            wrapLayout2.addView(personalWebView, 0);

            if (isErrorPersonal) {
                personalWebView.loadUrl(personalURL);
            }
        }

        // Registered on every rebuild, and only on the terms WebView.
        setOnApplyWindowInsetsListener();
    }

    /**
     * On API 28 and later, applies the display cutout's safe insets as margins on the main layout.
     * It also saves the insets, filtered bounding rects and orientation for getJsonString. It acts
     * only when the copied flags include SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.
     */
    private void setOnApplyWindowInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "setOnApplyWindowInsetsListener");

            termsWebView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    boolean isVisibleBars = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
                    if (!isVisibleBars) {
                        Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                    } else {
                        if (null != insets) {
                            DisplayCutout displayCutout = insets.getDisplayCutout();
                            if (null != displayCutout) {

                                int safeInsetTop = displayCutout.getSafeInsetTop();
                                int safeInsetBottom = displayCutout.getSafeInsetBottom();
                                int safeInsetLeft = displayCutout.getSafeInsetLeft();
                                int safeInsetRight = displayCutout.getSafeInsetRight();

                                Log.d(TAG, "safeInsets(original): " + safeInsetLeft + ", " + safeInsetTop + ", " + safeInsetRight + ", " + safeInsetBottom);

                                //safeArea적용
                                LinearLayout mainLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_total_layout"));
                                if (null != mainLayout) {
                                    // The cast assumes the main layout's parent is a FrameLayout.
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
                                    params.topMargin = safeInsetTop;
                                    params.bottomMargin = safeInsetBottom;
                                    params.leftMargin = safeInsetLeft;
                                    params.rightMargin = safeInsetRight;
                                    mainLayout.setLayoutParams(params);
                                }

                                savedSafeInsetTop = safeInsetTop;
                                savedSafeInsetBottom = safeInsetBottom;
                                savedSafeInsetLeft = safeInsetLeft;
                                savedSafeInsetRight = safeInsetRight;

                                savedDisplayCutout = true;

                                // Replaced on each insets pass, so rects from an earlier
                                // orientation do not linger.
                                savedBoundingRect = new ArrayList<Rect>();
                                List<Rect> cutoutRects = displayCutout.getBoundingRects();
                                if (null != cutoutRects && cutoutRects.size() > 0) {
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    // Real metrics include the system bars, so heightPixels is the
                                    // full screen height the bottom test is measured against.
                                    activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

                                    // A top notch with safeInsetTop 80 and rect bottom 80 is
                                    // skipped. On a 2400 px tall screen with safeInsetBottom 90, a
                                    // rect with top 2310 is skipped. A side notch in landscape,
                                    // with both insets 0, passes both tests and is kept.
                                    for (Rect rect : cutoutRects) {
                                        // cutout lies entirely inside the top safe inset
                                        if (0 != safeInsetTop && safeInsetTop >= rect.bottom) {
                                            Log.d(TAG, "skip top bounding rect");
                                            continue;
                                        }

                                        // cutout lies entirely inside the bottom safe inset
                                        if (0 != safeInsetBottom && displayMetrics.heightPixels - safeInsetBottom <= rect.top) {
                                            Log.d(TAG, "skip bottom bounding rect");
                                            continue;
                                        }

                                        savedBoundingRect.add(rect);
                                    }
                                }

                                // Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE,
                                // later written into the JSON as a number string.
                                savedOrientation = activity.getResources().getConfiguration().orientation;

                            } else {
                                Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                            }
                        } else {
                            Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                        }

                    }

                    // The insets are returned unchanged, so normal inset handling still runs for
                    // the WebView.
                    return insets;
                }
            });
        }
    }

    /**
     * Uses the location-info title when location is LOCATION_INFO and the general terms title
     * otherwise, reading from resourceContext when one exists. A missing string resource is caught
     * and leaves the title unchanged.
     */
    private void initTitleTextView() {
        // Title
        titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));
        if (null == titleTextView) {
            Log.w(TAG, "nm_termsOfService_view_title is not found. nm_tos_view.xml is modified?");
        } else {
            try {
                String title;
                if (TermsOfService.LOCATION_INFO == location) {
                    if (null == resourceContext) {
                        int resId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_lbs_title");
                        title = activity.getApplicationContext().getResources().getString(resId);
                    } else {
                        int resId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_lbs_title");
                        title = resourceContext.getString(resId);
                    }
                } else {
                    if (null == resourceContext) {
                        int resId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_title");
                        title = activity.getApplicationContext().getResources().getString(resId);
                    } else {
                        int resId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_title");
                        title = resourceContext.getString(resId);
                    }
                }

                titleTextView.setText(title);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the bars in the new layout and restores each one's visibility from the flags the
     * page-load callbacks maintain.
     */
    private void initProgressBar() {
        // Progress Bar (Terms)
        termsProgressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_progressbar"));
        if (null == termsProgressBar) {
            Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
        }

        // Progress Bar (Personal)
        personalProgressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_progressbar"));
        if (null == personalProgressBar) {
            Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
        }

        if (isVisibleTermsProgressBar) {
            setTermsProgressBar(View.VISIBLE);
        } else {
            setTermsProgressBar(View.GONE);
        }

        if (isVisiblePersonalProgressBar) {
            setPersonalProgressBar(View.VISIBLE);
        } else {
            setPersonalProgressBar(View.GONE);
        }
    }

    private void setTermsProgressBar(int visibility) {
        if (null == termsProgressBar) {
            Log.w(TAG, "termsProgressBar is null");
            return;
        }
        termsProgressBar.setVisibility(visibility);
    }

    private void setPersonalProgressBar(int visibility) {
        if (null == personalProgressBar) {
            Log.w(TAG, "personalProgressBar is null");
            return;
        }
        personalProgressBar.setVisibility(visibility);
    }

    /**
     * Sets the agree and cancel labels from resourceContext, or from the application context when
     * it is null; the personal agree label reuses the terms accept text. It carries on past the
     * labels only in location-info mode, where it gives the terms agree button the pressed
     * background and black text.
     */
    private void initButton() {
        termsAgreeCheckImageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_imageview"));
        personalAgreecheckImageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_imageview"));

        termsAgreeCancelCheckImageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_imageview"));
        personalAgreeCancelcheckImageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_imageview"));

        termsAgreeTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_textview"));

        if (null != resourceContext) {
            int resId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_accept");
            String acceptText = resourceContext.getString(resId);
            termsAgreeTextView.setText(acceptText);

            termsAgreeCancelTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_textview"));
            resId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_cancel");
            String text = resourceContext.getString(resId);
            termsAgreeCancelTextView.setText(text);

            personalAgreeTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview"));
            personalAgreeTextView.setText(acceptText); //terms와 동일함

            personalAgreeCancelTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_textview"));

            if (TermsOfService.LOCATION_INFO != location) {
                return;
            }
        } else {
            int resId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_accept");
            String acceptText = activity.getApplicationContext().getResources().getString(resId);
            termsAgreeTextView.setText(acceptText);

            termsAgreeCancelTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_textview"));
            resId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_cancel");
            String text = activity.getApplicationContext().getResources().getString(resId);
            termsAgreeCancelTextView.setText(text);

            personalAgreeTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview"));
            personalAgreeTextView.setText(acceptText); //terms와 동일함

            personalAgreeCancelTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_textview"));

            if (TermsOfService.LOCATION_INFO != location) {
                return;
            }
        }

        // Reached only when location is LOCATION_INFO; both branches above return otherwise.
        int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_pressed");

        termsAgreeButtonLayout.setBackgroundResource(resId);
        termsAgreeTextView.setTextColor(Color.BLACK);
    }

    /**
     * Finds the four toggle layouts and gives each a click handler that flips its selected state,
     * swaps its check image and mirrors the state into the matching field. Each handler then calls
     * checkAllAgree, so a dialog-closing combination takes effect at once.
     */
    private void initButtonLayout() {
        termsAgreeButtonLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_button_layout"));
        personalAgreeButtonLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_button_layout"));

        termsAgreeCancelButtonLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_button_layout"));
        personalAgreeCancelButtonLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_button_layout"));

        termsAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "termsAgreeButtonLayout click");

                // The view's selected state is what checkAllAgree reads; the field copy only
                // serves the next rebuild.
                if (true == termsAgreeButtonLayout.isSelected()) {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");

                    termsAgreeCheckImageView.setBackgroundResource(resId);
                    termsAgreeButtonLayout.setSelected(false);
                    isSelectedTermsButtonForConfigurationChanged = false;
                } else {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");

                    termsAgreeCheckImageView.setBackgroundResource(resId);
                    termsAgreeButtonLayout.setSelected(true);
                    isSelectedTermsButtonForConfigurationChanged = true;
                }

                checkAllAgree();
            }
        });

        termsAgreeCancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (true == termsAgreeCancelButtonLayout.isSelected()) {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");

                    termsAgreeCancelCheckImageView.setBackgroundResource(resId);
                    termsAgreeCancelButtonLayout.setSelected(false);
                    isSelectedTermsCancelButtonForConfigurationChanged = false;
                } else {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");

                    termsAgreeCancelCheckImageView.setBackgroundResource(resId);
                    termsAgreeCancelButtonLayout.setSelected(true);
                    isSelectedTermsCancelButtonForConfigurationChanged = true;
                }

                checkAllAgree();
            }
        });

        personalAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (true == personalAgreeButtonLayout.isSelected()) {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");

                    personalAgreecheckImageView.setBackgroundResource(resId);
                    personalAgreeButtonLayout.setSelected(false);
                    isSelectedPersonalButtonForConfigurationChanged = false;
                } else {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");

                    personalAgreecheckImageView.setBackgroundResource(resId);
                    personalAgreeButtonLayout.setSelected(true);
                    isSelectedPersonalButtonForConfigurationChanged = true;
                }

                checkAllAgree();
            }
        });

        personalAgreeCancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (true == personalAgreeCancelButtonLayout.isSelected()) {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");

                    personalAgreeCancelcheckImageView.setBackgroundResource(resId);
                    personalAgreeCancelButtonLayout.setSelected(false);
                    isSelectedPersonalCancelButtonForConfigurationChanged = false;
                } else {
                    int resId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");

                    personalAgreeCancelcheckImageView.setBackgroundResource(resId);
                    personalAgreeCancelButtonLayout.setSelected(true);
                    isSelectedPersonalCancelButtonForConfigurationChanged = true;
                }

                checkAllAgree();
            }
        });
    }

    /**
     * Decides whether the dialog is finished. With both agree buttons selected, it stores the
     * agreement for the current player and dismisses. With both cancel buttons selected, it
     * dismisses only in location-info mode. Any other state returns and leaves the dialog open.
     * Example: with personalURL empty, initLayout preselects the personal buttons, so one click on
     * the terms agree button completes.
     */
    private void checkAllAgree() {
        if ((true == termsAgreeButtonLayout.isSelected()) && (true == personalAgreeButtonLayout.isSelected())) {
            isSelectedTermsOfService = true;
            isSelectedPersonal = true;

            // Terms mode records acceptance through SessionDataManager. Location-info mode records
            // it locally through TosDataManager and also sends it to the server when the session
            // has an agreementUrl.
            if (TermsOfService.TERMS_OF_SERVICE == location) {
                SessionDataManager.setAgreeTermsOfService(activity, SessionImpl.getInstance().getPlayerID());
            } else if (TermsOfService.LOCATION_INFO == location) {
                TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());

                String url = SessionImpl.getInstance().getUrl("agreementUrl");
                if (null != url) {
                    Log.i(TAG, "agreementUrl : " + url);
                    TosNetwork.registerLBSAgreement(url, SessionImpl.getInstance().getPlayerID(), ConfigurationImpl.getInstance().getGameCode(), SessionImpl.getInstance().getGameToken());
                } else {
                    Log.i(TAG, "agreementUrl is null");
                }
            }

            // In terms mode with country code KR, shows a long Korean-language toast naming the
            // app and today's date.
            if ((TermsOfService.TERMS_OF_SERVICE == location) && (SessionImpl.getInstance().getCountryCode().equals("KR"))) {
                int labelRes = activity.getApplicationInfo().labelRes;
                String applicationName = activity.getString(labelRes);

                Toast.makeText(activity, "[ " + applicationName + " ] " + getCurrentTime() + " 게임 소식 및 광고성 정보 수신 동의가 처리되었습니다.", TERMS_OF_SERVICE_TOAST_TIME).show();
            }
        } else if ((true == termsAgreeCancelButtonLayout.isSelected()) && (true == personalAgreeCancelButtonLayout.isSelected())
                && (TermsOfService.LOCATION_INFO == location)) {
            // Cancel outcome. This branch requires location-info mode, and outside that mode the
            // cancel buttons are hidden, so cancelling can only close a location-info dialog.
            isSelectedTermsOfServiceCancel = true;
            isSelectedPersonalCancel = true;
        } else {
            return;
        }

        // Reached by both completing branches; the final else returns before it.
        dismiss();
    }

    /**
     * Formats the current time in the default locale as year, month and day separated by ". ".
     */
    private String getCurrentTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);

        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy. MM. dd");
        String time = sdfNow.format(date);

        return time;
    }

    /**
     * Finds the layout containers and hides any section whose URL is empty, marking its buttons
     * selected. Outside location-info mode it hides and preselects the cancel buttons. Finally it
     * re-applies every saved selection to the new views.
     */
    private void initLayout() {
        tosAgreeTotalLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_total_layout"));
        tosAgreeLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_layout"));
        termsAgreeLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_layout"));
        personalAgreeLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_layout"));

        termsRoundLinearLayout = (RoundLinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_round_layout"));
        personalRoundLinearLayout = (RoundLinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_round_layout"));
        // Software layers are used only for API 11 through 17.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            termsRoundLinearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            personalRoundLinearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (true == TextUtils.isEmpty(termsURL)) {
            termsAgreeLayout.setVisibility(View.GONE);
            // Preselecting both buttons of a hidden section lets checkAllAgree finish on the other
            // section's choice alone.
            termsAgreeButtonLayout.setSelected(true);
            termsAgreeCancelButtonLayout.setSelected(true);
            isSelectedTermsButtonForConfigurationChanged = true;
            isSelectedTermsCancelButtonForConfigurationChanged = true;
        }

        if (true == TextUtils.isEmpty(personalURL)) {
            personalAgreeLayout.setVisibility(View.GONE);
            personalAgreeButtonLayout.setSelected(true);
            personalAgreeCancelButtonLayout.setSelected(true);
            isSelectedPersonalButtonForConfigurationChanged = true;
            isSelectedPersonalCancelButtonForConfigurationChanged = true;
        }

        // Preselected so the hidden cancel buttons match the cancel-state fields.
        if (TermsOfService.LOCATION_INFO != location) {
            termsAgreeCancelButtonLayout.setVisibility(View.GONE);
            termsAgreeCancelButtonLayout.setSelected(true);

            personalAgreeCancelButtonLayout.setVisibility(View.GONE);
            personalAgreeCancelButtonLayout.setSelected(true);

            isSelectedTermsCancelButtonForConfigurationChanged = true;
            isSelectedPersonalCancelButtonForConfigurationChanged = true;
        }

        // With only the terms section left, it gets the full weight. The outer layout gets 50 px
        // padding on the long axis: top and bottom in portrait, left and right in landscape.
        if (true == TextUtils.isEmpty(personalURL)) {
            tosAgreeLayout.setWeightSum(1);
            tosAgreeLayout.setGravity(Gravity.NO_GRAVITY);

            if (activity.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                tosAgreeTotalLayout.setPadding(0, 50, 0, 50);
            } else {
                tosAgreeTotalLayout.setPadding(50, 0, 50, 0);
            }
        }

        // Unselected buttons keep the image from the freshly inflated layout, so only the pressed
        // image needs setting here.
        if (true == isSelectedTermsButtonForConfigurationChanged) {
            termsAgreeButtonLayout.setSelected(true);
            termsAgreeCheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
        } else {
            termsAgreeButtonLayout.setSelected(false);
        }

        if (true == isSelectedTermsCancelButtonForConfigurationChanged) {
            termsAgreeCancelButtonLayout.setSelected(true);
            termsAgreeCancelCheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
        } else {
            termsAgreeCancelButtonLayout.setSelected(false);
        }

        if (true == isSelectedPersonalButtonForConfigurationChanged) {
            personalAgreeButtonLayout.setSelected(true);
            personalAgreecheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
        } else {
            personalAgreeButtonLayout.setSelected(false);
        }

        if (true == isSelectedPersonalCancelButtonForConfigurationChanged) {
            personalAgreeCancelButtonLayout.setSelected(true);
            personalAgreeCancelcheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
        } else {
            personalAgreeCancelButtonLayout.setSelected(false);
        }
    }

    /**
     * Chooses the locale for the dialog's strings. If Locale.getDefault() differs from the primary
     * locale in the application's resource configuration, that configuration is switched to the
     * default locale and applied to the activity's base-context resources. resourceContext then
     * becomes the base context, or on API 25 and later a configuration context built from the
     * updated configuration. Example: a default of en_US against a configuration of ko_KR switches
     * the strings to en_US.
     */
    private void modifyResourcesLocale() {
        Locale l = Locale.getDefault();

        if (null == l) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Resources res = activity.getApplicationContext().getResources();
        Configuration config = res.getConfiguration();
        if (null == config) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale cl = null;
        // API 24 introduced locale lists; their first entry is the primary locale, and an empty
        // list leaves it null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = config.getLocales();
            if (localeList.size() > 0) {
                cl = localeList.get(0);
            }
        } else {
            cl = config.locale;
        }

        String clStr = "";
        if (null != cl) {
            clStr = cl.toString();
        }
        String lStr = l.toString();
        Log.d(TAG, "Locale.getDefault(): " + lStr + ", Configuration.locale: " + clStr);

        if (!lStr.equals(clStr)) {
            Log.d(TAG, "Set Default Locale.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(new LocaleList(l));
            } else {
                config.locale = l;
            }

            // The changed configuration is pushed into the base context's resources using the
            // activity's display metrics.
            Context context = activity.getBaseContext();
            res = context.getResources();
            res.updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }

        Context context = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // createConfigurationContext returns a separate context whose resources follow config.
            context = activity.getBaseContext().createConfigurationContext(config);
        }

        resourceContext = context;
    }

    /**
     * Finds the terms error overlay in the new layout and puts the localized network-error text
     * into its second child when that child is a TextView. A tap on the overlay reloads the terms
     * page. The previous overlay's visibility and enabled state carry over, so an error shown
     * before a rebuild stays shown.
     */
    private void initErrorViewTerms() {
        View errorViewContainer = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_error_layout"));
        if (null == errorViewContainer) {
            Log.w(TAG, "nm_tos_terms_error_layout is not found.");
            return;
        }

        ViewGroup viewGroup = (ViewGroup) errorViewContainer;
        if (viewGroup.getChildCount() >= 2) {
            View childView = viewGroup.getChildAt(1);
            if (null != childView && childView instanceof TextView && null != resourceContext) {
                try {
                    String text = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));

                    if (!TextUtils.isEmpty(text)) {
                        ((TextView) childView).setText(text);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        errorViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (null != termsWebView) {
                    // reload fires onPageStarted, which clears isErrorTerms; onPageFinished then
                    // hides the overlay unless the retry fails again.
                    termsWebView.reload();
                }
            }
        });

        if (null != errorViewTerms) {
            errorViewContainer.setVisibility(errorViewTerms.getVisibility());
            errorViewContainer.setEnabled(errorViewTerms.isEnabled());
        }

        // Stored so that setErrorViewTerms and the next rebuild act on the current overlay.
        errorViewTerms = errorViewContainer;
    }

    /**
     * Mirrors initErrorViewTerms for the personal page: localized text in the second child, tap to
     * reload personalWebView, and the old overlay's state copied across.
     */
    private void initErrorViewPersonal() {
        View errorViewContainer = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_error_layout"));
        if (null == errorViewContainer) {
            Log.w(TAG, "nm_tos_personal_error_layout is not found.");
            return;
        }

        ViewGroup viewGroup = (ViewGroup) errorViewContainer;
        if (viewGroup.getChildCount() >= 2) {
            View childView = viewGroup.getChildAt(1);
            if (null != childView && childView instanceof TextView && null != resourceContext) {
                try {
                    String text = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));

                    if (!TextUtils.isEmpty(text)) {
                        ((TextView) childView).setText(text);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        errorViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                // The reload clears isErrorPersonal in onPageStarted, so the overlay hides when
                // the page finishes unless the load fails again.
                if (null != personalWebView) {
                    personalWebView.reload();
                }
            }
        });

        // Copying the old overlay's state keeps a failure that was visible before the rebuild
        // visible afterwards.
        if (null != errorViewPersonal) {
            errorViewContainer.setVisibility(errorViewPersonal.getVisibility());
            errorViewContainer.setEnabled(errorViewPersonal.isEnabled());
        }

        errorViewPersonal = errorViewContainer;
    }
}
