package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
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
    public void resumeRestoresTheLanguageAndPauseRefreshesTheToken() {
        Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Session session = Session.getInstance();
        Configuration.setLanguage(Configuration.Language.KOREAN);

        session.onStop();
        Locale.setDefault(Locale.US);
        session.onResume();
        assertEquals(Locale.KOREA, Locale.getDefault());

        session.onPause();
        Sdk.idleUntil(() -> server.received("/mobileauth/").size() == 2);
        PublisherServer.Request refresh = server.received("/mobileauth/").get(1);
        assertEquals("PUT", refresh.method);
        assertTrue(refresh.path, refresh.path.startsWith("/mobileauth/v2/players/" + session.getPlayerID() + "/"));
        assertEquals(session.getGameToken(), refresh.headers.get("accesstoken"));

        session.onActivityResult(1, Activity.RESULT_OK, null);
        session.onDestroy();
    }
}
