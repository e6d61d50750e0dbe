package com.zalvovan.pushnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalvovan.pushnotification.permission.PermissionRequestActivity;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.ShadowTargetSdkPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTargetSdkPackageManager.class)
public class PushPermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] permission = {Manifest.permission.POST_NOTIFICATIONS};

    /** As ZalvovanS.getAllowPushNotification asks, then the user answers in the request activity. */
    private int requestAndAnswer(boolean grant) {
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        PushNotification.requestNotificationPermission(app, code::set);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), intent.getComponent().getClassName());
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
        assertArrayEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(9999, permission,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Sdk.idleUntil(() -> code.get() != Integer.MIN_VALUE);
        assertTrue(activity.isFinishing());
        return code.get();
    }

    @Test
    public void disabledNotificationsAreRequestedThroughTheActivity() {
        shadowOf(app).denyPermissions(permission);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(PushNotification.PERMISSION_CODE_DENIED, PushNotification.getCurrentNotificationPermissionCode(app));

        assertEquals(PushNotification.PERMISSION_CODE_DENIED, requestAndAnswer(false));
        assertEquals(PushNotification.PERMISSION_CODE_GRANTED, requestAndAnswer(true));
    }
}
