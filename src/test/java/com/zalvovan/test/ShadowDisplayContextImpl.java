package com.zalvovan.test;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

/** Host fix: as on a device, an activity's context is associated with the default display. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowDisplayContextImpl extends ShadowContextImpl {
    @Implementation
    protected Display getDisplay() {
        return ShadowDisplay.getDefaultDisplay();
    }
}
