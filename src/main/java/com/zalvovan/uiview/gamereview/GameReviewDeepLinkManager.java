/*
 * Builds the deep-link URIs used by the review flow and dispatches them. Its own URIs use the
 * scheme "nm" plus the configured game code; appendCallback and appendClose instead add a query
 * parameter to an external URL. startDeepLink sends a URI with the app's own scheme back into
 * ActivityManager.onNewIntent, and opens any other URI as an ACTION_VIEW activity through the
 * application context. Each builder logs the URI it returns.
 */
package com.zalvovan.uiview.gamereview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

public class GameReviewDeepLinkManager {

    private static final String TAG = GameReviewDeepLinkManager.class.getName();

    public static Uri appendCallback(String url, String callback) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("callback", callback);
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri appendClose(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("close", "review");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * method becomes the authority, and Uri.Builder makes the path absolute, giving
     * "nm<gameCode>://<method>/callback".
     */
    public static Uri getCallbackUri(String method) {
        Uri uri = new Uri.Builder()
                .scheme(getScheme())
                .authority(method)
                .path("callback")
                .build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri getCloseUri(String method) {
        Uri uri = new Uri.Builder()
                .scheme(getScheme())
                .authority(method)
                .path("close")
                .build();

        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Fixed URI "nm<gameCode>://app.event.manager/purchase?resultCode=0".
     */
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

    /**
     * The game code is read on every call, and startDeepLink compares against this same value to
     * decide whether a URI stays in-process.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required because the activity may be started from the application context
        // rather than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        // A URI with the app's own scheme goes straight to ActivityManager instead of through
        // system intent resolution.
        if (uri.getScheme().equals(getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
