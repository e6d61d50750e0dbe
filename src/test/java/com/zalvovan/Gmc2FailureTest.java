package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class Gmc2FailureTest {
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
    public void signInRetriesTheConstantsThatFailed() {
        Sdk.installApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration.setGMC2Url(server.url());
        server.fail("/gmc2/", 500, "maintenance");
        server.fail("/gmc2/", 500, "maintenance");

        assertTrue(Session.createSession(activity));
        Sdk.idleUntil(() -> server.received("/gmc2/").size() == 1
                && SessionImpl.getInstance().getStatus() == SessionStatus.NONE);

        Result result = Sdk.signIn();
        assertEquals(65538, result.getCode());
        assertEquals(-101101, result.getDetailCode());
        assertEquals(2, server.received("/gmc2/").size());

        assertTrue(Sdk.signIn().isSuccess());
        assertEquals(1, server.received("/mobileauth/").size());
    }
}
