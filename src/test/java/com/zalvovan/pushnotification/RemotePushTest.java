package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.zalvovan.pushnotification.impl.NotificationExecuteService;
import com.zalvovan.pushnotification.remote.NotificationDismissReceiver;
import com.zalvovan.test.PushMessages;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    private static final String EVENT_URL = "https://example.com/event";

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

    private boolean logged(String event) {
        return ShadowLog.getLogsForTag("PushNotificationLog").stream().anyMatch(item -> item.msg.equals(event));
    }

    @Test
    public void noticeIsShownAndItsClickAndDismissAreHandled() throws Exception {
        Sdk.createSession(server);
        PushMessages.installLauncher();
        PushMessages.setForeground(false);

        PushMessages.deliver("pushId", "7", "abTest", "2", "title", "Event", "alert", "Double%20rewards%20today",
                "content-data", "{\"execute-data\":{\"url\":\"" + EVENT_URL + "\"}}");
        Notification notification = PushMessages.showing("Double rewards today").get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the click opens the game, which hands the intent on to the click receiver
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".push.action.CLICK", click.getAction());
        assertEquals("7", new JSONObject(click.getStringExtra("pushClickLog")).getString("pushId"));
        app.sendBroadcast(new Intent(click).setComponent(null).putExtra("broadcastSenderName", "GameActivity"));
        Sdk.idleUntil(() -> logged("clickNotification"));
        assertEquals(EVENT_URL, shadowOf(app).getNextStartedActivity().getDataString());

        assertEquals(NotificationDismissReceiver.class.getName(),
                shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName());
        notification.deleteIntent.send();
        Sdk.idleUntil(() -> logged("dismissNotification"));

        // the execute service: open starts the intent it carries, dismiss only logs
        ShadowLog.clear();
        Intent execute = new Intent(app, NotificationExecuteService.class)
                .putExtra(NotificationExecuteService.INTENT_TYPE, NotificationExecuteService.INTENT_TYPE_OPEN)
                .putExtra("gameCode", "sknightsmmo").putExtra("pushId", "8")
                .putExtra("executeIntent", new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(EVENT_URL)));
        Robolectric.buildService(NotificationExecuteService.class, execute).create().startCommand(0, 1);
        AtomicReference<Intent> started = new AtomicReference<>();
        Sdk.idleUntil(() -> {
            started.compareAndSet(null, shadowOf(app).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(EVENT_URL, started.get().getDataString());
        assertTrue(logged("clickNotification"));
        execute.putExtra(NotificationExecuteService.INTENT_TYPE, NotificationExecuteService.INTENT_TYPE_DISMISS);
        Robolectric.buildService(NotificationExecuteService.class, execute).create().startCommand(0, 2);
        Sdk.idleUntil(() -> logged("dismissNotification"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
