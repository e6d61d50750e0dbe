package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalvovan.test.PushMessages;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class RemotePushRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A notice push carries a pushId; an in-game push has none. */
    private static int shown(String pushId, String alert) {
        if (pushId == null) {
            PushMessages.deliver("alert", alert);
        } else {
            PushMessages.deliver("pushId", pushId, "alert", alert);
        }
        return PushMessages.showing(alert).size();
    }

    @Test
    public void silentInGameAndNoticePushesFollowTheForegroundSwitches() {
        Sdk.createSession(server);

        PushMessages.setForeground(false);
        PushMessages.deliver("pushId", "1", "alert", "silent", "content-data", "{\"silent\":{}}");
        assertEquals(0, PushMessages.showing("silent").size());
        assertTrue(ShadowLog.getLogsForTag("PushNotificationLog").stream().anyMatch(l -> l.msg.equals("receiveSilentPush")));
        assertEquals(1, shown("2", "notice while away"));
        assertEquals(1, shown(null, "game while away"));

        // in the foreground, both kinds stay hidden until switched on
        PushMessages.setForeground(true);
        assertEquals(0, shown("3", "notice while playing"));
        assertEquals(0, shown(null, "game while playing"));
        // as ZalvovanS's constructor sets them
        PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(app, true);
        PushNotification.INSTANCE.setEnabledForegroundGameNotification(app, true);
        assertTrue(PushNotification.INSTANCE.enabledForegroundNoticeNotification(app));
        assertEquals(1, shown("4", "notice while playing"));
        assertEquals(1, shown(null, "game while playing"));
    }
}
