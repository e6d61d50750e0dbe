package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.test.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PublisherServer;

/** The engine's permission request goes through the headless fragment and its results back to the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class PermissionsTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theGrantResultsReachTheEngine() {
        GameActivity game = Engine.launch(server).get();

        Engine.acquirePermissions(game, "android.permission.POST_NOTIFICATIONS", "android.permission.RECORD_AUDIO");
        assertEquals("{\"android.permission.POST_NOTIFICATIONS\":0,\"android.permission.RECORD_AUDIO\":-1}",
                Engine.await("nativeOnAcquirePermissions"));
        // a second request uses the fragment already attached
        Engine.answers.clear();
        Engine.acquirePermissions(game, "android.permission.INTERNET");
        assertEquals("{\"android.permission.INTERNET\":0}", Engine.await("nativeOnAcquirePermissions"));
        assertEquals(1, game.getFragmentManager().getFragments().stream().filter(f -> f instanceof PermissionsFragment).count());

        // no activity: nothing asked
        ZalvovanS.getInstance().acquirePermissions(new String[] {"android.permission.CAMERA"}, null);
        assertEquals("ZalvovanS.acquirePermissions(): activity is null", Engine.await("PrintDebugString"));
    }
}
