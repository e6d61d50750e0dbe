/*
 * Routes incoming VIEW intents to deep-link handlers chosen by URI host. Handlers are registered
 * per host in a map held by the single lazily created instance. onNewIntent parses the intent's
 * data, looks up its host and passes the whole Uri to the matching handler.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkDispatcher {
    private static final String TAG = DeepLinkDispatcher.class.getName();

    Map<String, IDeepLink> deepLinkMap = new HashMap<>();

    private static class DeepLinkDispatcherHolder {
        static final DeepLinkDispatcher instance = new DeepLinkDispatcher();
    }

    public static DeepLinkDispatcher getInstance() {
        return DeepLinkDispatcherHolder.instance;
    }

    private DeepLinkDispatcher() {
    }

    /**
     * Registering a second handler for the same host replaces the first one.
     */
    void addDeepLink(String host, IDeepLink deepLink) {
        deepLinkMap.put(host, deepLink);
    }

    void onNewIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        String action = intent.getAction();
        String dataString = intent.getDataString();

        Log.i(TAG, "onNewIntent: " + dataString);

        // Intents with another action or with no data are ignored.
        if (!Intent.ACTION_VIEW.equals(action) || null == dataString) {
            return;
        }

        // An exception from parsing or from the handler is printed here and does not reach the
        // caller.
        try {
            Uri uri = Uri.parse(dataString);
            String host = uri.getHost();

            Log.i(TAG, "uri host: " + host);

            IDeepLink deepLink = deepLinkMap.get(host);

            if(deepLink != null){
                deepLink.onDeepLink(uri);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
