package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalvovan.Session;
import com.zalvovan.test.Engine;
import com.zalvovan.test.LogBatches;
import com.zalvovan.test.Sdk;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.PublisherServer;

/** The log and push funcNames reach their parts through GameActivity and ZalvovanS. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class GameLogsAndPushTest {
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
    public void logsAndPushFlagsAnswerTheEngine() throws Exception {
        Engine.launch(server);
        Engine.call("CreateSession", "");
        Engine.call("SignIn", "");
        Engine.await("SignInResult");
        String playerID = Session.getInstance().getPlayerID();

        // the game log carries the game's keys, the three ids aside
        Engine.call("SendLog", "{\"LogId\":101,\"LogDetailID\":2,\"pcSeq\":\"pc-1\",\"ItemId\":7}");
        Sdk.idleUntil(() -> !LogBatches.logs(server, "/secureLogUrl/", 101, 2).isEmpty());
        JSONObject log = LogBatches.logs(server, "/secureLogUrl/", 101, 2).get(0);
        assertEquals("pc-1", log.getString("I_PCSeq"));
        assertEquals("{\"ItemId\":7}", log.getJSONObject("I_LogDes").toString());

        Engine.call("UpdateCommonLog", "");
        JSONObject common = new JSONObject(Engine.await("ReturnCommonLog"));
        assertEquals(Utils.getSHA256Digit(playerID), common.getString("I_PID"));
        // the session's listener hands the engine each update of the common log
        Engine.call("SetWorldID", "World1");
        Sdk.idleUntil(() -> Engine.params("ReturnCommonLog").stream().anyMatch(p -> p.contains("\"I_World\":\"world1\"")));

        // SignUp answers with the common log and goes on into SetCharacterId, whose missing key is caught
        Engine.call("SignUp", "{\"auth\":\"a-1\",\"id\":\"knight\"}");
        JSONObject signUp = new JSONObject(Engine.await("SignUpReq"));
        assertEquals("a-1", signUp.getString("auth"));
        assertEquals("knight", signUp.getString("signid"));
        assertEquals(Utils.getSHA256Digit(playerID), new JSONObject(signUp.getString("log")).getString("I_PID"));
        assertTrue(Engine.params("PrintDebugString").contains("Exception (onCallPlatformFunc) : [Name] = SignUp [Error] = "
                + "org.json.JSONException: No value for characterId"));

        // local notifications wait for the game push to be on
        File ids = new File(RuntimeEnvironment.getApplication().getFilesDir(), "localpush.json");
        Engine.call("SetLocalNotification", "{\"notificationID\":3,\"sec\":600,\"message\":\"Stamina is full\"}");
        assertFalse(ids.exists());

        Engine.call("GetPushNoti", "");
        assertEquals("{\"NoticePush\":\"false\",\"GamePush\":\"false\",\"NightPush\":\"false\"}", Engine.await("GetPushNoti"));
        // the game's notice switch also sets the game push
        Engine.answers.clear();
        Engine.call("SetPushNoti", "{\"NoticePush\":true,\"NightNoticePush\":false}");
        assertEquals("{\"NoticePush\":\"true\",\"GamePush\":\"true\",\"NightPush\":\"false\"}", Engine.await("GetPushNoti"));
        JSONObject allow = new JSONObject(server.received("/push/v1/push/allow").get(1).body);
        assertEquals(playerID, allow.getString("userKey"));
        assertTrue(allow.getBoolean("allowGamePush"));

        // the game's id is kept with the scheduled notification's, which a cancel by the game's id cancels
        Engine.call("SetLocalNotification", "{\"notificationID\":3,\"sec\":600,\"message\":\"Stamina is full\"}");
        int notificationId = new JSONObject(Files.readString(ids.toPath())).getJSONArray("3").getInt(0);
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(WorkInfo.State.ENQUEUED, state(work, notificationId));
        Engine.call("CancelPushNotification", "{\"localNotificationID\":3}");
        assertEquals("{}", Files.readString(ids.toPath()));
        Sdk.idleUntil(() -> state(work, notificationId) == WorkInfo.State.CANCELLED);

        // a game push of its own is kept apart from the notice push
        Engine.answers.clear();
        Engine.call("SetPushNoti", "{\"NoticePush\":true,\"NightNoticePush\":false,\"GamePush\":false}");
        assertEquals("{\"NoticePush\":\"true\",\"GamePush\":\"false\",\"NightPush\":\"false\"}", Engine.await("GetPushNoti"));
    }

    private static WorkInfo.State state(WorkManager work, int notificationId) {
        try {
            return work.getWorkInfosForUniqueWork("NSP-Local-" + notificationId).get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
