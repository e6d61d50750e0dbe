/*
 * Sets up a terms-of-service web screen whose main page is the terms URL, with a dimmed default
 * config that adds its own user-agent token. When the controller is a TermsOfServiceController, a
 * TermsOfServiceViewManager is built and given the location and personal URL; any other controller
 * gets a generic ViewManager. Resume, pause and activity-result broadcasts are passed to the web
 * view of the controller's personal sub-controller before the base class handles them.
 */
package com.zalvovan.uiview.tos.tos;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.manager.ViewManager;
import com.zalvovan.uiview.internal.template.BaseViewManager;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.internal.webkit.NMWebView;

public final class TermsOfServiceContents extends Contents {
    public static final Companion Companion = new Companion();
    private static final String TAG = TermsOfServiceContents.class.getName();
    private final WebViewConfig defaultConfig;
    private boolean hardwareAcceleration;
    private final int location;
    private final String personalUrl;
    private final String termsUrl;

    public static final class Companion {}

    public TermsOfServiceContents(int location, String termsUrl, String personalUrl) {
        this.location = location;
        this.termsUrl = termsUrl;
        this.personalUrl = personalUrl;
        // Built once per instance, so every getDefaultConfig call returns this same object.
        this.defaultConfig = new WebViewConfig().useDim(true).addUserAgent("TermsOfService/4.7.0.1.8");
    }

    protected WebViewConfig getDefaultConfig() {
        return this.defaultConfig;
    }

    protected Contents.Global getGlobal() {
        return TermsOfServiceGlobal.INSTANCE;
    }

    protected boolean getHardwareAcceleration() {
        return this.hardwareAcceleration;
    }

    public final int getLocation() {
        return this.location;
    }

    public final String getPersonalUrl() {
        return this.personalUrl;
    }

    /**
     * The instanceof test picks the manager, so only a TermsOfServiceController gets the location
     * and personal URL.
     */
    protected BaseViewManager getViewManager(WebViewController controller, WebViewConfig.Value config) {
        if (controller instanceof TermsOfServiceController) {
            return new TermsOfServiceViewManager((TermsOfServiceController) controller, config, this.location, this.personalUrl);
        }
        return new ViewManager(controller, config);
    }

    protected Contents.URLResult onLoadUrl(Context context) {
        // Only the terms URL is loaded here; the second URLResult argument is always null.
        return new Contents.URLResult(this.termsUrl, null);
    }

    protected boolean onReceivedBroadcast(Activity activity, String action, Bundle bundle, WebViewController controller) {
        // Forward lifecycle events to the embedded personal-info web view, if any.
        TermsOfServiceController termsOfServiceController = controller instanceof TermsOfServiceController ? (TermsOfServiceController) controller : null;
        WebViewController personalController;
        BaseViewManager viewManager;
        WebView webView = null;
        // The && chain stops at the first missing link, so webView stays null when there is no
        // personal controller or view manager, and each branch below checks for that.
        if (termsOfServiceController != null
                && (personalController = termsOfServiceController.getPersonalController$termsofservice_release()) != null
                && (viewManager = personalController.getViewManager()) != null) {
            webView = viewManager.getWebView();
        }
        if (action.equals(WebViewBroadcast.getACTION_ON_RESUME())) {
            if (webView != null) {
                webView.onResume();
            }
        } else if (action.equals(WebViewBroadcast.getACTION_ON_PAUSE())) {
            if (webView != null) {
                webView.onPause();
            }
        } else if (action.equals(WebViewBroadcast.getACTION_ON_ACTIVITY_RESULT())) {
            // Only an NMWebView takes the activity-result bundle; a plain WebView gets nothing for
            // this action.
            NMWebView nMWebView = webView instanceof NMWebView ? (NMWebView) webView : null;
            if (nMWebView != null) {
                nMWebView.onActivityResult(bundle);
            }
        }
        // Runs for every action, matched or not, so the base class's result is always what gets
        // returned.
        return super.onReceivedBroadcast(activity, action, bundle, controller);
    }
}
