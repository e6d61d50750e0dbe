package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.zalvovan.test.Engine;
import com.zalvovan.test.PatchBuild;
import com.zalvovan.test.Patching;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class PatchDownloadFailureTest {
    @Test
    public void aChunkTheCdnLacksFailsTheDownloadWithItsErrorCode() throws Exception {
        Patching game = new Patching();
        PatchBuild build = new PatchBuild("sknightsmmo_Main", "", 3, Map.of("Paks/main.pak", PatchBuild.contents(1500000, 3)));
        build.serve(game.served("Main"));
        String lacking = build.chunkPath("Paks/main.pak", 0);
        assertTrue(new File(game.served("Main"), lacking).delete());
        assertTrue(game.sizeCheck("Main", build.manifestName(), 1, 0).getBoolean("success"));
        game.call("InitBackgroundDownload", "{\"RetryCount\":1,\"RetryIntervaltime\":1.1}");
        game.call("CDNThreadSleepValue", "500");

        game.load();
        JSONObject end = game.awaitDownloadEnd();
        assertEquals(13, end.getInt("status"));
        assertEquals(EBuildPatchInstallError.HttpRequestTimeOutError.getValue(), end.getInt("errorcode"));
        assertFalse(end.getBoolean("complete"));
        assertTrue(game.cdn.received(Patching.CDN_URL + "/Main/" + lacking).size() >= 2);
        assertFalse(game.installed("Paks/main.pak").exists());

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Sdk.idleUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(notification ->
                "Failed 20003".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        // its icon is the one the service names
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).getSmallIcon().loadDrawable(RuntimeEnvironment.getApplication()));
        game.stop();
    }
}
