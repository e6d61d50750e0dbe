/*
 * Supplies one shared Contents.Global for the "chinarnauth" contents, whose overridden getters
 * return its fixed name, number 7 and preference config.
 */
package com.zalvovan.uiview.contents;

import com.zalvovan.uiview.internal.util.WebViewPreference;

public final class ChinaRNAuthGlobal extends Contents.Global {

    public static final ChinaRNAuthGlobal INSTANCE = new ChinaRNAuthGlobal();

    /**
     * Static fields initialise in declaration order, so INSTANCE is already set here; moving this
     * line above it would dereference null.
     */
    private static final String TAG = INSTANCE.getClass().getName();
    private static String contentsName = "chinarnauth";
    /**
     * Package-visible and not final, so the getter returns whatever value is current.
     */
    static int contentsNum = 7;
    private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("", null, 2, null);

    private ChinaRNAuthGlobal() {}

    @Override
    public String getContentsName$webview_release() {
        return contentsName;
    }

    @Override
    public int getContentsNum$webview_release() {
        return contentsNum;
    }

    @Override
    public WebViewPreference.Config getPreferenceConfig$webview_release() {
        return preferenceConfig;
    }
}
