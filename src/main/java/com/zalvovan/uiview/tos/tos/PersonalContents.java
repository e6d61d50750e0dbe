/*
 * Supplies a web view content that builds no address from its context: a dimmed default
 * configuration with an extra user-agent token, the shared terms-of-service global, and a
 * PersonalViewManager for its views.
 */
package com.zalvovan.uiview.tos.tos;

import android.content.Context;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseViewManager;

public final class PersonalContents extends Contents {
    private final WebViewConfig defaultConfig;
    private boolean hardwareAcceleration;

    /**
     * Each instance builds its config once, and getDefaultConfig returns that same object on every
     * call.
     */
    public PersonalContents() {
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

    protected BaseViewManager getViewManager(WebViewController controller, WebViewConfig.Value config) {
        return new PersonalViewManager(controller, config);
    }

    protected Contents.URLResult onLoadUrl(Context context) {
        return new Contents.URLResult("", null);
    }
}
