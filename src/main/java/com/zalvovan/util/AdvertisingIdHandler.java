package com.zalvovan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

/**
 * Asks Google Play services for the advertising ID on the looper it is given.
 */
public class AdvertisingIdHandler extends Handler {
    private static final String TAG = AdvertisingIdHandler.class.getName();

    public interface AdvertisingIdCallback {
        void onReceived(String id, boolean isLimitAdTrackingEnabled);
    }

    private final Context context;
    private final AdvertisingIdCallback callback;

    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback callback) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        String id = "";
        boolean isLimitAdTrackingEnabled = false;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info.getId() != null) {
                id = info.getId();
            }
            isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            Log.w(TAG, "advertising ID is not available : " + e);
        }
        callback.onReceived(id, isLimitAdTrackingEnabled);
    }
}
