package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zalvovan.test.Engine;
import com.zalvovan.test.PushMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.PublisherServer;

/** FCM hands a message to the game's push service, which shows an in-game push in its own style. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class GamePushServiceTest {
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
    public void anInGamePushWhilePlayingIsShownByTheGamesService() throws Exception {
        Engine.launch(server);
        Engine.call("CreateSession", "");
        PushMessages.setForeground(true);

        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("title", "Guild war").putExtra("alert", "Starts in 10 minutes")
                .putExtra("content-data", "{\"big-title\":\"Guild war\",\"big-alert\":\"Gather at the gate\"}");
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(message, 0);
        assertEquals(1, services.size());
        Robolectric.buildService(Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class), message)
                .create().startCommand(0, 1);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        Notification push = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Starts in 10 minutes")
                ? posted.get(0) : posted.get(1);
        assertEquals("CHANNEL_ID", push.getChannelId());
        assertEquals("Guild war", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gather at the gate", push.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Default", push.getGroup());
        Engine.await("PrintDebugString", "[PCIAPPushService] inGameNotification: ");
    }
}
