package com.zalvovan.plugin;

import android.net.Uri;

/**
 * The interface used to be notified of Deep link information.
 *
 */
public interface IDeepLink {
    /**
     * Provide the {@link Uri} when the application opens.
     *
     * @param deepLink an URI with deep link information.
     */
    void onDeepLink(Uri deepLink);
}
