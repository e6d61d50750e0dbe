/*
 * A single shared descriptor that both Contents classes in this package return from getGlobal. It
 * gives the content's name, numeric code and preference settings, and it creates controllers. It
 * picks TermsOfServiceController when the contents is a TermsOfServiceContents, and a plain
 * WebViewController otherwise.
 */
package com.zalvovan.uiview.tos.tos;

import android.app.Activity;
import android.app.Dialog;

import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.util.WebViewPreference;

public final class TermsOfServiceGlobal extends Contents.Global {
    private static final int contentsCode = 0;
    private static String contentsName = "termsofservice";
    public static final TermsOfServiceGlobal INSTANCE = new TermsOfServiceGlobal();
    private static final String TAG = TermsOfServiceGlobal.class.getName();
    private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.Tos", null, 2, null);

    /**
     * The private constructor leaves INSTANCE as the only object.
     */
    private TermsOfServiceGlobal() {
    }

    protected int getContentsCode() {
        return contentsCode;
    }

    public String getContentsName() {
        return contentsName;
    }

    protected WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }

    protected WebViewController getWebViewController(Activity activity, Dialog dialog, Contents contents, OnWebViewEventListener listener, WebViewConfig.Value config) {
        // PersonalContents shares this global but takes the plain WebViewController branch, since
        // only TermsOfServiceContents is matched here.
        if (contents instanceof TermsOfServiceContents) {
            return new TermsOfServiceController(activity, dialog, (TermsOfServiceContents) contents, listener, config);
        }
        return new WebViewController(activity, dialog, contents, listener, config);
    }
}
