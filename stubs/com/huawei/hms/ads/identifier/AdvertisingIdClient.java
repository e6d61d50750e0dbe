package com.huawei.hms.ads.identifier;

import android.content.Context;

/**
 * Stand-in for Huawei HMS ads-identifier (not served): this device has no HMS core, so no OAID is given.
 */
public class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return null;
    }
}
