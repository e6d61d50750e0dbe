/*
 * Hosts an email authentication web page in a dialog over the calling Activity and reports the
 * outcome through an EmailAuthViewListener. The constructor prepares the window and copies the
 * Activity's system UI flags; onCreate sets the layout, builds and configures a WebView, starts
 * loading the URL, aligns the resource locale, and then hands the WebView and a resource context
 * to EmailAuthView, which wires up the on-screen controls. Closing from EmailAuthView or from the
 * back key tells the listener before the dialog goes away.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthDataManager;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import java.util.Locale;

public class EmailAuthDialog extends Dialog {
    private static final String TAG = EmailAuthDialog.class.getCanonicalName();
    private Activity activity;
    private String url;
    private WebView webView;
    private Executor.EmailAuthViewListener listener;
    private String trackingId;

    private Context resourceContext;

    /**
     * Read from the Activity's decor view at construction and reapplied whenever the dialog
     * regains focus, so the dialog keeps the same status and navigation bar state as the Activity
     * beneath it.
     */
    private int systemUiVisibility;

    public EmailAuthDialog(Activity activity, int theme, String url, String trackingId, Executor.EmailAuthViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.trackingId = trackingId;
        this.listener = listener;

        // Window features must be requested before any content view is set, which is why this runs
        // in the constructor, ahead of onCreate.
        Window window = getWindow();
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_email_auth_background_color"));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Makes resources resolve in the JVM default locale by comparing Locale.getDefault() with the
     * first locale of the application configuration, for example en_US against ja_JP; on a
     * mismatch it writes the default into that configuration and pushes it to the Activity's base
     * context resources. resourceContext then becomes the base context, or on API 25 and later a
     * configuration context built from it; if either early return fires, resourceContext stays
     * null.
     */
    private void modifyResourcesLocale() {
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration currConfig = activity.getApplicationContext().getResources().getConfiguration();
        if (currConfig == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale currAppLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = currConfig.getLocales();
            if (locales.size() > 0) {
                currAppLocale = locales.get(0);
            }
        } else {
            currAppLocale = currConfig.locale;
        }

        String currLocale = "";
        if (currAppLocale != null) {
            currLocale = currAppLocale.toString();
        }
        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + currLocale);

        if (!defaultLocale.toString().equals(currLocale)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currConfig.setLocales(new LocaleList(defaultLocale));
            } else {
                currConfig.locale = defaultLocale;
            }
            activity.getBaseContext()
                    .getResources()
                    .updateConfiguration(currConfig, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(currConfig);
        }
    }

    /**
     * Every close that EmailAuthView triggers comes through here, and the listener, when present,
     * receives the response before dismiss runs.
     */
    public void close(Response response) {
        if (listener != null) {
            listener.onResult(response);
        }

        dismiss();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key first walks back through the WebView history and, only when none
        // is left, reports a cancel with code -1 and "user cancel" and lets the dialog close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            Response response = new Response();
            response.resultCode = -1;
            response.resultMessage = "user cancel";

            if (listener != null) {
                listener.onResult(response);
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be in place before EmailAuthView.initView runs, because that method
        // finds every control by id in this content.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_authenticate_view"));

        EmailAuthView emailAuthView = new EmailAuthView(EmailAuthDialog.this);

        webView = new WebView(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            settings.setSupportMultipleWindows(true);
        } else {
            settings.setSupportMultipleWindows(false);
        }

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        String commonWebViewVersion = EmailAuthDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // Keeps the stock user agent and appends a CommonWebView token carrying the version from
        // EmailAuthDataManager, followed by a fixed EmailAuth token.
        String userAgent = settings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion + " EmailAuth/1.1.3.4104.1";
        Log.i(TAG, "UserAgent: " + userAgent);
        settings.setUserAgentString(userAgent);
        settings.setDomStorageEnabled(true);
        // Pinning text zoom at 100 percent stops the system font-size setting from rescaling the
        // page.
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new EmailAuthWebViewClient(activity, emailAuthView, trackingId));
        webView.setWebChromeClient(new EmailAuthWebChromeClient(activity, emailAuthView));
        webView.loadUrl(url);

        // Must run before initView, because it sets resourceContext, which initView uses to load
        // the localized network error text; if it leaves the context null, that text stays as laid
        // out.
        modifyResourcesLocale();

        emailAuthView.initView(webView, resourceContext);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The saved Activity flags are reapplied each time focus returns, undoing any change to
        // them made while the dialog was unfocused.
        if (hasFocus) {
            Window window = getWindow();
            if (null != window) {
                View decorView = window.getDecorView();
                if (null != decorView) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }
}
