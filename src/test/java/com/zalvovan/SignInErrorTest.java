package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SignInErrorTest {
    private static final String GATEWAY = "/mobileauth/";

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
    public void gatewayErrorsFailTheSignInAndARefusalShowsItsCause() {
        Sdk.createSession(server);

        server.fail(GATEWAY, 410, "withdrawn player");
        assertEquals(-101104, Sdk.signIn().getCode());

        server.fail(GATEWAY, 1008, "unknown device key");
        Result result = Sdk.signIn();
        assertEquals(65538, result.getCode());
        assertEquals(1008, result.getDetailCode());

        server.fail(GATEWAY, 403, "blocked device");
        AtomicReference<Result> answer = new AtomicReference<>();
        Session.getInstance().signIn(answer::set);
        Sdk.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("blocked device", shadowOf(dialog).getMessage().toString());
        assertNull(answer.get());
        assertNull(Session.getInstance().getGameToken());
    }
}
