/*
 * Binds the views of an inflated web view dialog layout to their behavior. It finds each view by
 * resource name and wires click handlers that drive the shared WebView: back, forward, reload,
 * stop, open in browser and share. It then shows, hides or enables views according to the
 * CommonWebViewConfiguration. The constructor runs initLayout only when a dialog is given, and
 * initLayout calls the private init steps in a fixed order; each step stores the views it finds in
 * fields exposed through the getters. A missing view is logged and, in most steps, ends that step
 * early, leaving its remaining fields null. The WebView and an optional full-screen view are taken
 * from their current parents and attached into containers of the dialog.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewLayout {

    private static final String TAG = CommonWebViewLayout.class.getName();

    /**
     * Its application context is used to resolve every view id and is passed to the data manager;
     * the activity itself starts the browser and share intents.
     */
    private Activity activity;
    /**
     * Source of the localized error text and not-show-today label; when null, both texts keep
     * whatever the layout declares.
     */
    private Context resourceContext;
    private CommonWebViewDialog dialog;
    /**
     * Shared WebView that initWebView moves into the dialog; every navigation handler checks it
     * for null at click time rather than at setup.
     */
    private WebView webView;
    private CommonWebViewConfiguration configuration;
    /**
     * Optional view that initWebView moves into the nm_common_webview_Frame container; may be
     * null, in which case nothing is added there.
     */
    private FrameLayout fullScreenView;

    private Button closeButton;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;

    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;

    private ImageButton browserButton;
    private ImageButton shareButton;

    private View errorView;

    /**
     * Container inside the dialog that receives webView; stays null until initWebView finds it.
     */
    private FrameLayout webViewView;

    private Button floatingBackButton;

    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    private ProgressBar progressBar;


    public CommonWebViewLayout(Activity activity, Context resourceContext, CommonWebViewDialog dialog, WebView webView, FrameLayout fullScreenView
                             , CommonWebViewConfiguration configuration) {

        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        // With a null dialog no lookups happen, so every view field and every getter result stays
        // null.
        if (null != this.dialog) {
            initLayout();
        }
    }

    /**
     * If the close button is absent, only a warning is logged and no close handler exists.
     */
    private void initCloseButton() {
        closeButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));
        if (null == closeButton) {
            Log.w(TAG, "nm_common_webview_close is not found. nm_common_webview.xml is modified?");
            return;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    /**
     * Wires the controller bar buttons one after another, then applies the configuration. Each
     * failed lookup returns at once, so a missing button leaves every later button unwired and
     * skips the visibility and enabled settings at the end. For example, a missing refresh button
     * leaves stop, browser and share null and the bar's visibility as declared.
     */
    private void initController() {
        controllerLayout = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
            return;
        }

        backPressedButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
        if (null == backPressedButton) {
            Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            return;
        }
        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                // Navigates only when the history holds an earlier entry.
                if (null != webView && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        forwardButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));
        if (null == forwardButton) {
            Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
            return;
        }
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (null != webView && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        refreshButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));
        if (null == refreshButton) {
            Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
            return;
        }
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");
                // Reloading swaps the pair so the stop button is the one shown while the page
                // loads; the stop handler below swaps them back.
                if (null != webView) {
                    webView.reload();
                    if (null != refreshButton) {
                        refreshButton.setVisibility(View.GONE);
                    }
                    if (null != stopButton) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        stopButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));
        if (null == stopButton) {
            Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
            return;
        }
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");
                if (null != webView) {
                    // Stopping puts the refresh button back in place of the stop button.
                    webView.stopLoading();
                    if (null != stopButton) {
                        stopButton.setVisibility(View.GONE);
                    }
                    if (null != refreshButton) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        browserButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));
        if (null == browserButton) {
            Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
            return;
        }
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if (null != webView) {
                    // Opens the currently loaded URL, not necessarily the one the dialog was
                    // opened with, in an app that handles ACTION_VIEW; with no such app the
                    // exception is printed and nothing else happens.
                    String url = webView.getUrl();

                    if (! TextUtils.isEmpty(url)) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        shareButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));
        if (null == shareButton) {
            Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
            return;
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if (null != webView) {
                    // Sends the current URL as plain text to an app that accepts ACTION_SEND for
                    // text/plain; an empty or null URL makes the click do nothing.
                    String url = webView.getUrl();

                    if (! TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The configuration decides only visibility and enabled state; the click handlers above
        // are attached either way. A null configuration or a disabled controller bar hides the
        // whole bar.
        if (null != configuration && configuration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);

            // back, forward
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                backPressedButton.setEnabled(true);
            } else {
                backPressedButton.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }

            // refresh/stop
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            // browser, share
            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                browserButton.setEnabled(true);
            } else {
                browserButton.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseShare()) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        } else {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the error layout, puts a localized message into its second child if that child is a
     * TextView, and makes a tap anywhere on the layout reload the page. The cast requires the
     * found view to be a ViewGroup.
     */
    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_error_layout"));
        if (null == errorView) {
            Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Index 1 is read, so the layout needs at least two children for the text to be replaced;
        // with fewer, the layout's own text stays.
        if (((ViewGroup) errorView).getChildCount() >= 2) {
            View childView = ((ViewGroup) errorView).getChildAt(1);

            if (null != childView && childView instanceof TextView && null != resourceContext) {
                // A lookup that throws Resources.NotFoundException is printed and the text is left
                // as declared.
                try {
                    int stringId = Utils.getStringId(resourceContext, "nm_uiview_network_error");
                    String errorText = resourceContext.getString(stringId);

                    if (! TextUtils.isEmpty(errorText)) {
                        ((TextView)childView).setText(errorText);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");

                if (null != webView) {
                    webView.reload();
                }
            }
        });
    }

    /**
     * Wires the floating back button the same way as the controller's back button, then sets its
     * initial margin and visibility.
     */
    private void initFloatingBack() {
        floatingBackButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_floating_back"));
        if (null == floatingBackButton) {
            Log.w(TAG, "floatingBackButton is not found. nm_common_webview.xml is modified?");
            return;
        }
        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (null != webView && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        if (null != configuration) {
            // With no dim and the not-show-today row in use, the bottom margin becomes 16; layout
            // margins are in pixels, unlike the stroke width later, which is converted from dp.
            // The cast requires the button's parent to be a LinearLayout.
            if (! configuration.isUseDim() && configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
                layoutParams.bottomMargin =  16;
                floatingBackButton.setLayoutParams(layoutParams);
            }
            // The button is only ever made visible here, and only when the history already has a
            // page to go back to at this moment; otherwise it keeps the visibility the layout
            // declares.
            if (configuration.isUseFloatingBackButton()) {

                if (null != webView && webView.canGoBack()) {
                    floatingBackButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the not-show-today row only when configured, then makes both its checkbox and its
     * label save a record and close the dialog. A missing checkbox returns before the label is
     * looked up, so the label then gets neither text nor handler.
     */
    private void initNotShowToday() {
        notShowToday = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
        if (null == notShowToday) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
            return;
        }

        // not show today
        if (null != configuration && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        // checkbox
        notShowTodayCheckBox = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
        if (null == notShowTodayCheckBox) {
            Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // A tap records the dismissal and closes the dialog; the box's checked state is never
        // read. A record is saved only when the web view has a non-empty current URL, yet the URL
        // stored is dialog.getUrl(), not the web view's. The date is today in yyyyMMdd form, eight
        // digits. The dialog closes even when nothing is saved or a JSON put failed.
        notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if (null != webView && ! TextUtils.isEmpty(webView.getUrl())) {
                   String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                   JSONObject saveInfo = new JSONObject();
                   try {
                       saveInfo.put("date", today);
                       saveInfo.put("url", dialog.getUrl());
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }

                   Log.v(TAG, "User clicked checkbox. save info.\n" + saveInfo);
                   CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), saveInfo);
               }
               dialog.close();
            }
        });

        // textview
        notShowTodayTextView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview"));
        if (null == notShowTodayTextView) {
            Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // The label takes the string from resourceContext only when it resolves to non-empty text;
        // otherwise the layout's text stays.
        if (null != resourceContext) {
            try {
                int stringId = Utils.getStringId(resourceContext, "nm_common_webview_not_show_today");
                String notShowTodayText = resourceContext.getString(stringId);
                if (! TextUtils.isEmpty(notShowTodayText)) {
                    notShowTodayTextView.setText(notShowTodayText);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // Same handler as the checkbox, so tapping the label has exactly the same effect as
        // tapping the box.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if (null != webView && ! TextUtils.isEmpty(webView.getUrl())) {
                   String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                   JSONObject saveInfo = new JSONObject();
                   try {
                       saveInfo.put("date", today);
                       saveInfo.put("url", dialog.getUrl());
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }

                   Log.v(TAG, "User clicked checkbox. save info.\n" + saveInfo);
                   CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), saveInfo);
               }
                dialog.close();
            }
        });


    }

    /**
     * Finds the progress bar, shifts it below the title bar when one is used, and always starts it
     * hidden.
     */
    private void initProgressBar() {
        progressBar = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
        if (null == progressBar) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (null != configuration && configuration.isUseTitleBar()) {
            // The top margin grows by the declared height of titleTextView, so this step must run
            // after initTitleBar has set that field; initLayout keeps that order. The cast
            // requires the bar's parent to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)progressBar.getLayoutParams();
            layoutParams.topMargin += titleTextView.getLayoutParams().height;
            progressBar.setLayoutParams(layoutParams);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Colors the title-bar stroke and the dimmed frame's stroke with the configured stroke color.
     * A null configuration or an empty color string falls back to the literal default, and a
     * string that Color.parseColor rejects falls back to it as well.
     */
    private void initStroke() {
        String strokeColor;
        if (null == configuration) {
            strokeColor = null;
        } else {
            strokeColor = configuration.getStrokeColor();
        }
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }

        if (null != configuration && configuration.isUseTitleBar()) {
            View strokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title_stroke_view"));
            if (null == strokeView) {
                Log.w(TAG, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
                // Returning here also skips the dim stroke below when the title stroke view is
                // missing.
                return;
            } else {
                try {
                    strokeView.setBackgroundColor(Color.parseColor(strokeColor));
                } catch (IllegalArgumentException e) {
                    strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
                }
            }
        }

        // StrokeView (Dim)
        if (null != configuration && configuration.isUseDim()) {
            View dimStroke = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view"));
            if (null != dimStroke) {

                // The width is 6.0 dp converted to pixels for the dialog's context. It is applied
                // with the chosen color to the view's background, which must be a GradientDrawable
                // for the cast to succeed; a null background is skipped.
                int strokeWidth = Utils.dpToPixel(6.0f, dialog.getContext());
                GradientDrawable gradientDrawable = (GradientDrawable)dimStroke.getBackground();
                if (null != gradientDrawable) {
                    try {
                        gradientDrawable.setStroke(strokeWidth, Color.parseColor(strokeColor));
                    } catch (IllegalArgumentException e) {

                        gradientDrawable.setStroke(strokeWidth, Color.parseColor("#FFCC00"));
                    }
                }
            } else {
                Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
            }
        }
    }

    /**
     * Finds the title bar and its title text, and shows the bar only when configured. A missing
     * title text view returns before visibility is applied, leaving the bar as the layout
     * declares.
     */
    private void initTitleBar() {
        titlebarLayout = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
        if (null == titlebarLayout) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
            return;
        }
        titleTextView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title"));
        if (null == titleTextView) {
            Log.w(TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (null != configuration && configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            titlebarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Moves webView into the dialog's web view container and fullScreenView into the frame
     * container. Each is first removed from its current parent, because a view that has a parent
     * cannot be added to another; the casts require those parents to be FrameLayouts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webViewView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
        if (null == webViewView) {
            Log.w(TAG, "nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (null != webView) {
            if (null != webView.getParent()) {
                ((FrameLayout)webView.getParent()).removeView(webView);
            }
            // Index 0 places it first among the container's children, so children already there
            // are drawn over it.
            webViewView.addView(webView, 0);
        }

        FrameLayout frameLayout = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_Frame"));
        if (null != frameLayout) {

            if (fullScreenView != null) {
                if (fullScreenView.getParent() != null) {
                    ((FrameLayout)fullScreenView.getParent()).removeView(fullScreenView);
                }
                frameLayout.addView(fullScreenView);
            }
        } else {
            Log.w(TAG, "nm_common_webview_Frame is not found. nm_common_webview.xml is modified?");
        }
    }

    /**
     * Each getter returns what the init steps found; the result is null if the view was missing,
     * if its step returned early, or if no layout was built.
     */
    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public View getErrorView() {
        return errorView;
    }

    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }

    public RelativeLayout getNotShowToday() {
        return notShowToday;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    /**
     * Order matters: initProgressBar reads titleTextView, so initTitleBar must run first.
     * initFloatingBack checks webView's history after initWebView has run, and initStroke and
     * initProgressBar read the configuration set in the constructor.
     */
    public void initLayout() {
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
}
