package com.miui.referrer.api;

import android.content.Context;

/**
 * Stand-in for Xiaomi's GetApps install referrer client (not served), which AppsFlyer's client links to: this
 * device has no GetApps store, so a connection finishes at once as unavailable and no referrer is ever given.
 */
public class GetAppsReferrerClient {
    public static final int SERVICE_UNAVAILABLE = 1;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Builder newBuilder(Context context) {
            return new Builder();
        }
    }

    public static final class Builder {
        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient();
        }
    }

    public void startConnection(GetAppsReferrerStateListener listener) {
        listener.onGetAppsReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public boolean isReady() {
        return false;
    }

    public GetAppsReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("GetApps is not connected");
    }

    public void endConnection() {
    }
}
