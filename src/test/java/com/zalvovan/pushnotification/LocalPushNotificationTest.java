package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest {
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

    /** As ZalvovanS.addLocalNotification schedules one. */
    private int schedule(int seconds, String message) {
        PushNotificationPayload payload = new PushNotificationPayload();
        payload.setMessage(message);
        return LocalPushNotification.INSTANCE.setLocalNotification(app, seconds, 0, payload);
    }

    private WorkInfo.State state(int notificationId) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NSP-Local-" + notificationId).get();
        return infos.get(infos.size() - 1).getState();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Lets time pass on the main looper (WorkManager's delays run there) until the check holds. */
    private static void runUntil(Check check) {
        Sdk.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void scheduleReplaceCancelAndShowWhenDue() throws Exception {
        Sdk.createSession(server);

        int first = schedule(60, "first");
        assertTrue(first > 0);
        assertEquals(WorkInfo.State.ENQUEUED, state(first));
        // replaced: the game cancels the earlier id before scheduling again
        assertTrue(LocalPushNotification.INSTANCE.cancelLocalNotification(app, first));
        int second = schedule(60, "second");
        int third = schedule(120, "third");
        assertEquals(WorkInfo.State.CANCELLED, state(first));
        assertEquals(WorkInfo.State.ENQUEUED, state(second));
        LocalPushNotification.INSTANCE.cancelAllLocalNotifications(app);
        assertEquals(WorkInfo.State.CANCELLED, state(second));
        assertEquals(WorkInfo.State.CANCELLED, state(third));

        // due while the game is in the foreground: not shown (foreground local notifications are off)
        int hidden = schedule(1, "hidden while playing");
        runUntil(() -> state(hidden) == WorkInfo.State.SUCCEEDED);
        assertTrue(posted().isEmpty());

        setForeground(false);
        int due = schedule(1, "Your energy is full");
        runUntil(() -> posted().size() == 2);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(due);
        assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", notification.getChannelId());
    }
}
