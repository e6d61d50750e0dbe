/*
 * Builds Android Uri values for deep links, callbacks and purchase requests, and dispatches them.
 * Most builders combine a scheme of "nm" plus the configured game code with a given or fixed host
 * and a fixed path, then append query parameters. The purchase builder uses the "nmiap" prefix and
 * fills its parameters from configuration, session and NetworkExtensionCache. startDeepLink sends
 * a Uri in the app's own scheme to ActivityManager in-process and launches any other through the
 * system.
 */
package com.zalvovan.uiview.tos;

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
import com.zalvovan.uiview.TermsOfService;

import java.util.Map;
import java.util.Set;

public class TosDeepLinkManager {
    private static final String TAG = TosDeepLinkManager.class.getCanonicalName();

    public static Uri appendCallback(String url, String scheme) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("callback", scheme);
        Uri outputUri = builder.build();
        Log.i(TAG, outputUri.toString());
        return outputUri;
    }

    /**
     * Works like appendCallback but always adds the fixed pair close=termsofservice.
     */
    public static Uri appendClose(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("close", "termsofservice");
        Uri outputUri = builder.build();
        Log.i(TAG, outputUri.toString());
        return outputUri;
    }

    public static Uri getCallbackUri(String host) {
        Uri uri = new Uri.Builder().scheme(TosDeepLinkManager.getScheme()).authority(host).path("callback").build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri getCloseUri(String host) {
        Uri uri = new Uri.Builder().scheme(TosDeepLinkManager.getScheme()).authority(host).path("close").build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Produces nm<gameCode>://host/buylimit/isshow?result=true or result=false, then appends the
     * caller's extra parameters in the map's iteration order, skipping keys that are empty or
     * equal "host" ignoring case; a null or empty map adds nothing.
     */
    public static Uri getIsShowUri(String host, boolean isShow, Map<String, String> callbackQueryParam) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(TosDeepLinkManager.getScheme())
                .authority(host)
                .path("buylimit")
                .appendPath("isshow")
                .appendQueryParameter("result", String.valueOf(isShow));

        if (callbackQueryParam != null && callbackQueryParam.size() > 0) {
            Set<String> set = callbackQueryParam.keySet();
            for (String key : set) {
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host")) {
                    builder.appendQueryParameter(key, callbackQueryParam.get(key));
                }
            }
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Has the same shape as getIsShowUri with the path buylimit/level; the level is written in
     * decimal, so level 3 gives result=3.
     */
    public static Uri getLimitLevelUri(String host, int level, Map<String, String> callbackQueryParam) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(TosDeepLinkManager.getScheme())
                .authority(host)
                .path("buylimit")
                .appendPath("level")
                .appendQueryParameter("result", String.valueOf(level));

        if (callbackQueryParam != null && callbackQueryParam.size() > 0) {
            Set<String> set = callbackQueryParam.keySet();
            for (String key : set) {
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host")) {
                    builder.appendQueryParameter(key, callbackQueryParam.get(key));
                }
            }
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Builds nm<gameCode>://host/showResult with location set to TermsOfService.BUY_LIMIT and the
     * given viewState; level is added only when it is non-null.
     */
    public static Uri getShowResultCallbackUri(String host, String viewState, String level, Map<String, String> callbackQueryParam) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(TosDeepLinkManager.getScheme())
                .authority(host)
                .path("showResult")
                .appendQueryParameter("location", String.valueOf(TermsOfService.BUY_LIMIT))
                .appendQueryParameter("viewState", viewState);

        if (level != null) {
            builder.appendQueryParameter("level", level);
        }

        // Caller keys named location or showResult, ignoring case, are dropped so they cannot
        // repeat those names; unlike the buylimit builders, a host key is copied through.
        if (callbackQueryParam != null && callbackQueryParam.size() > 0) {
            Set<String> set = callbackQueryParam.keySet();
            for (String key : set) {
                if (!TextUtils.isEmpty(key)
                        && !key.equalsIgnoreCase("location")
                        && !key.equalsIgnoreCase("showResult")) {
                    builder.appendQueryParameter(key, callbackQueryParam.get(key));
                }
            }
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * Reads the game code on every call, so the scheme follows the current configuration;
     * startDeepLink compares against this value to choose its route.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * Builds the fixed link nm<gameCode>://app.event.manager/coppa/resetsession with no query;
     * unlike the other builders it is not logged.
     */
    public static Uri getParentCanceledUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("coppa/resetsession");
        return builder.build();
    }

    public static Uri getRewardedUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri getPurchaseUri(String trackingID, String productCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getIAPScheme());
        builder.authority("purchase");
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingID);
        builder.appendQueryParameter("pMode", "WV");
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Each cached extension entry is appended after the fixed parameters under its own key, so
        // a key matching a fixed name produces a duplicate parameter; a null key set adds nothing.
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();

        if (keySet != null) {
            for (String key : keySet) {
                builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
            }
        }

       String worldID = SessionImpl.getInstance().getWorld();

        // worldId is sent only when the session has a non-empty world.
        if (!TextUtils.isEmpty(worldID)) {
            builder.appendQueryParameter("worldId", worldID);
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
     * context such as the application context below. The Uri must carry a scheme, because its
     * scheme is dereferenced without a null check.
     */
    public static void startDeepLink(Uri uri) {
        Intent requestIntent = new Intent();
        requestIntent.setAction(Intent.ACTION_VIEW);
        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestIntent.setData(uri);

        // Links in the app's own scheme go straight to ActivityManager.onNewIntent instead of
        // being resolved by the system.
        if (uri.getScheme().equals(getScheme())) {
            ActivityManager.getInstance().onNewIntent(requestIntent);
        } else {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            try {
                // Other schemes go to whatever app the system picks; if none handles them, the
                // exception is only printed and the call returns normally.
                applicationContext.startActivity(requestIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
