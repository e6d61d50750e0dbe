package com.zalvovan.test;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Robolectric's package manager lacks getTargetSdkVersion (API 31): the app's target SDK from its manifest. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowTargetSdkPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected int getTargetSdkVersion(String packageName) {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
    }
}
