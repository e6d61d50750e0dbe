/*
 * Builds and dispatches the deep-link URIs that connect the common web view with the app: close
 * and callback links, purchase and reward links, and extra query parameters on existing URLs. The
 * app's own schemes are the configured game code prefixed with "nm" or "nmiap", so the
 * configuration singleton must hold that code before any builder runs. Purchase links also read
 * the session singleton and the network extension cache. startDeepLink sends links with the app's
 * scheme back into the activity manager and hands all others to the system.
 */
package com.zalvovan.uiview.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Iterator;
import java.util.Set;

public class CommonWebViewDeepLinkManager {
    private static final String TAG = CommonWebViewDeepLinkManager.class.getCanonicalName();

    /**
     * With game code "ab" this yields "nmab". startDeepLink compares incoming schemes against this
     * value.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * The caller's callback value becomes the authority and "close" the path. getCallbackUri
     * differs only in using the path "callback".
     */
    public static Uri getCloseUri(String callback) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(getScheme());
        uri.authority(callback);
        uri.path("close");

        Uri reUri = uri.build();
        Log.i(TAG, reUri.toString());
        return reUri;
    }

    public static Uri getCallbackUri(String callback) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(getScheme());
        uri.authority(callback);
        uri.path("callback");

        Uri reUri = uri.build();
        Log.i(TAG, reUri.toString());
        return reUri;
    }

    /**
     * Keeps any existing query and adds a "close" parameter whose value is the web view client's
     * scheme constant.
     */
    public static Uri appendClose(String url) {
        Uri.Builder reUri = Uri.parse(url).buildUpon();
        reUri.appendQueryParameter("close", CommonWebViewClient.COMMONWEBVIEW_SCHEME);

        Uri uri = reUri.build();

        Log.i(TAG, uri.toString());

        return uri;
    }

    /**
     * Links with the app's own scheme go to the activity manager's onNewIntent instead of starting
     * an activity. Other links start from the application context, which is why NEW_TASK is set. A
     * missing handler is only printed, not rethrown.
     */
    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        String scheme = uri.getScheme();
        if (CommonWebViewDeepLinkManager.getScheme().equals(scheme)) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            try {
                applicationContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static Uri getPurchaseUri(String trackingId, String productCode) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(CommonWebViewDeepLinkManager.getIAPScheme());
        uriBuilder.authority("purchase");

        // Common parameter
        uriBuilder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        uriBuilder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());

        uriBuilder.appendQueryParameter("productCode", productCode);
        uriBuilder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        uriBuilder.appendQueryParameter("trackingId", trackingId);

        uriBuilder.appendQueryParameter("pMode", "WV");
        uriBuilder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Each cached extension entry becomes a query parameter, with its value fetched by a
        // second lookup per key. A null key set skips this step.
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        if (keySet != null)
        {
            Iterator<String> iter = keySet.iterator();
            while(iter.hasNext()) {
                String key = iter.next();
                uriBuilder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
            }
        }

        // worldId is added only when the session holds a non-empty world.
        String worldId = SessionImpl.getInstance().getWorld();
        if (!TextUtils.isEmpty(worldId)) {
            uriBuilder.appendQueryParameter("worldId", worldId);
        }

        Uri uri = uriBuilder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }

    /**
     * Reports success with resultCode "0". The authority and path match the callbackUri
     * "app.event.manager/purchase" sent with purchase links.
     */
    public static Uri getRewardedUri() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(CommonWebViewDeepLinkManager.getScheme());
        uriBuilder.authority("app.event.manager");
        uriBuilder.path("purchase");
        uriBuilder.appendQueryParameter("resultCode", "0");

        Uri uri = uriBuilder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }

    /**
     * appendQueryParameter adds rather than replaces, so a URL that already has a callback
     * parameter ends up with two.
     */
    public static Uri appendCallback(String url, String callback) {
        Uri.Builder reUri = Uri.parse(url).buildUpon();
        reUri.appendQueryParameter("callback", callback);

        Uri uri = reUri.build();

        Log.i(TAG, uri.toString());

        return uri;
    }
}
