/*
 * Offers three static lookups: an advertising id delivered asynchronously through a listener, a
 * device key taken from the Android ID, and the time zone. Each logs an API-called entry first and
 * an API-return entry when it finishes. The first two need the application context held by the
 * ActivityManager singleton; when it is null they log an error and give back nothing.
 */
package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.Utils;

/**
 * Util class.
 */
@SuppressWarnings("unused")
public class Util {
    private static final String TAG = Util.class.getCanonicalName();

    /**
     * Event listener through which you receive the advertising id once it is retrieved.
     */
    public interface AdvertisingIdListener {
        /**
         * Call the callback onAdvertisingId.
         * @param advertisingId Advertising Id.
         */
        void onAdvertisingId(String advertisingId);
    }

    /**
     * Get Advertising id.
     * @param listener Callback Listener for retrieving the Advertising ID
     */
    public static void getAdvertisingId(final AdvertisingIdListener listener) {
        com.zalvovan.Log.APICalled("String Util.getAdvertisingId()", null);

        Context context = ActivityManager.getInstance().getApplicationContext();
        // With no context the listener is never called, so a caller waiting on the callback gets
        // no result.
        if (null == context) {
            com.zalvovan.Log.e(TAG, "context is null");
            com.zalvovan.Log.w(TAG, "Maybe Session.createSession(Activity activity) not called");

            com.zalvovan.Log.APIReturn("String Util.getAdvertisingId()", null);
            return;
        }

        // The id arrives later through this callback, so the API-return entry is written here
        // rather than before the method returns.
        Utils.getAdvertisingId(context, advertisingId -> {
            // With a null listener the lookup still runs, but no return entry is logged and the id
            // is dropped.
            if (null == listener)
                return;

            String returnValue = "AdvertisingId : " + advertisingId;
            com.zalvovan.Log.d(TAG, returnValue);
            com.zalvovan.Log.APIReturn("String Util.getAdvertisingId()", returnValue);

            listener.onAdvertisingId(advertisingId);
        });
    }

    /**
     * Get NMDeviceKey.
     * @return NMDeviceKey.
     */
    public static String getNMDeviceKey() {
        com.zalvovan.Log.APICalled("String Util.getNMDeviceKey()", null);

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            com.zalvovan.Log.e(TAG, "context is null");
            com.zalvovan.Log.w(TAG, "Maybe Session.createSession(Activity activity) not called");

            com.zalvovan.Log.APIReturn("String Util.getNMDeviceKey()", null);
            return null;
        }

        // The Android ID itself is returned as the device key and also written to the debug log.
        String deviceKey = Utils.getAndroidID(context);

        String returnValue = "NMDeviceKey : " + deviceKey;
        com.zalvovan.Log.d(TAG, returnValue);
        com.zalvovan.Log.APIReturn("String Util.getNMDeviceKey()", returnValue);

        return deviceKey;
    }

    /**
     * Get TimeZone
     * @return TimeZone
     */
    public static String getTimeZone() {
        com.zalvovan.Log.APICalled("String Util.getTimeZone()", null);

        // Unlike the other lookups this one needs no context, so it never returns early.
        String timeZone = Utils.getTimeZoneOnLog();
        String returnValue = "timeZone : " + timeZone;
        com.zalvovan.Log.d(TAG, returnValue);
        com.zalvovan.Log.APIReturn("String Util.getTimeZone()", returnValue);

        return timeZone;
    }
}
