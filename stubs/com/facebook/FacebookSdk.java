package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Facebook SDK (its login and Graph API need Facebook's app and servers): the SDK is
 * initialized at app start, as the real one is by its content provider, and knows the app id from the
 * manifest meta-data.
 */
public final class FacebookSdk {
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo info = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            applicationId = info.metaData == null ? null : info.metaData.getString(APPLICATION_ID_PROPERTY);
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static boolean isFullyInitialized() {
        return applicationId != null;
    }

    public static String getSdkVersion() {
        return "17.0.0";
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    static String getApplicationId() {
        return applicationId;
    }
}
