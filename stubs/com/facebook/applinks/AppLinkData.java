package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for Facebook's deferred app links (see com.facebook.FacebookSdk): the install came from no
 * Facebook ad here, so there is no deferred link.
 */
public class AppLinkData {
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
