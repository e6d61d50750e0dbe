/*
 * Lifecycle events that ActivityManager forwards, last registered first, to every implementation
 * ClassLoader registers with it.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

public interface ApplicationCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onDestroy();

    void onPause();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onStop();
}
