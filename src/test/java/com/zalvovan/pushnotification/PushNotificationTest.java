package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.pushnotification.PushNotification.AllowType;
import com.zalvovan.pushnotification.PushNotification.AllowTypes;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private PublisherServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As ZalvovanS.getAllowPushNotification asks. */
    private AllowTypes getAllow() {
        AtomicReference<Result> result = new AtomicReference<>();
        AtomicReference<AllowTypes> types = new AtomicReference<>();
        PushNotification.INSTANCE.getAllowPushNotification(context, (r, t) -> {
            types.set(t);
            result.set(r);
            return Unit.INSTANCE;
        });
        Sdk.idleUntil(() -> result.get() != null);
        assertTrue(result.get().toString(), result.get().isSuccess());
        return types.get();
    }

    /** As ZalvovanS.setAllowPushNotification sets them. */
    private Result setAllow(AllowTypes types) {
        AtomicReference<Result> result = new AtomicReference<>();
        PushNotification.INSTANCE.setAllowPushNotification(context, types, r -> {
            result.set(r);
            return Unit.INSTANCE;
        });
        Sdk.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void signInRegistersTheTokenAndTheAllowFlagsAreSetAndReadBack() throws Exception {
        Activity activity = Sdk.createSession(server);
        context = activity.getApplicationContext();
        AllowTypes on = new AllowTypes(AllowType.ON, AllowType.ON, AllowType.OFF);

        // no game token yet: refused before any request
        Result refused = setAllow(on);
        assertEquals(1048578, refused.getCode());
        assertEquals(-8902003, refused.getDetailCode());
        assertTrue(server.received("/push/").isEmpty());

        assertTrue(Sdk.signIn().isSuccess());
        Sdk.idleUntil(() -> PushNotification.INSTANCE.isRegistered(context));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        PublisherServer.Request device = server.received("/push/v4/devices").get(0);
        JSONObject body = new JSONObject(device.body);
        assertEquals(token, body.getString("registrationId"));
        assertEquals(Session.getInstance().getPlayerID(), body.getString("playerId"));
        assertEquals("U", body.getString("operateType"));
        assertEquals(Session.getInstance().getGameToken(), device.headers.get("accesstoken"));

        // unchanged device data is not sent again
        AtomicReference<Result> again = new AtomicReference<>();
        PushNotification.INSTANCE.updatePushToServer(context, token, "U", null, r -> {
            again.set(r);
            return Unit.INSTANCE;
        });
        Sdk.idleUntil(() -> again.get() != null);
        assertEquals(2, again.get().getDetailCode());
        assertEquals(1, server.received("/push/v4/devices").size());

        assertEquals(new AllowTypes(AllowType.OFF, AllowType.OFF, AllowType.OFF), getAllow());
        assertTrue(setAllow(on).isSuccess());
        JSONObject set = new JSONObject(server.received("/push/v1/push/allow").get(1).body);
        assertTrue(set.getBoolean("allowNoticePush"));
        assertFalse(set.getBoolean("allowNightNoticePush"));
        assertEquals(token, set.getString("registrationId"));
        assertEquals(on, getAllow());
        // the agreed flags are kept as 1 000 notice game night
        assertEquals(1000110, PushNotification.INSTANCE.getPushDM(context).loadPushAllowFlag("", 0));

        // NONE leaves a flag as it is: only the night flag is sent and changed
        assertTrue(setAllow(new AllowTypes(AllowType.NONE, AllowType.NONE, AllowType.ON)).isSuccess());
        assertFalse(new JSONObject(server.received("/push/v1/push/allow").get(3).body).has("allowNoticePush"));
        assertEquals(1000111, PushNotification.INSTANCE.getPushDM(context).loadPushAllowFlag("", 0));
        assertEquals(new AllowTypes(AllowType.ON, AllowType.ON, AllowType.ON), getAllow());
        // all NONE: nothing to send
        assertEquals(2, setAllow(new AllowTypes(AllowType.NONE, AllowType.NONE, AllowType.NONE)).getDetailCode());
        assertEquals(5, server.received("/push/v1/push/allow").size());
    }
}
