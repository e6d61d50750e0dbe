package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;
import com.zalvovan.uiview.tos.TosDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PublisherServer;

/** COPPA outside the COPPA countries: the age gate, a child's agreement registered on the server. */
@RunWith(RobolectricTestRunner.class)
public class CoppaAgeGateTest {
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
    public void anAdultIsKeptLocallyAndAChildIsRegisteredAndReadBack() {
        Activity activity = Sdk.createSession(server);
        Sdk.signIn();
        String playerId = Session.getInstance().getPlayerID();
        List<TermsOfServiceState> states = new CopyOnWriteArrayList<>();

        TermsOfService.show(TermsOfService.COPPA, states::add);
        Sdk.idleUntil(() -> states.contains(TermsOfServiceState.OPENED));
        Terms.enterBirthDate(16);
        Sdk.idleUntil(() -> states.size() == 2);
        assertEquals("[OPENED, CLOSED]", states.toString());
        assertEquals(2, TermsOfService.getCoppaStatus());
        assertEquals(0, server.received("/coppaUrl/v1/coppa/register").size());

        // asked again with the answer unknown: under the age gate's 16 the agreement is registered
        TosDataManager.setCoppaStatus(activity, playerId, 1);
        states.clear();
        TermsOfService.show(TermsOfService.COPPA, states::add);
        Sdk.idleUntil(() -> states.contains(TermsOfServiceState.OPENED));
        Terms.enterBirthDate(15);
        Sdk.idleUntil(() -> states.size() == 2);
        assertEquals("[OPENED, CLOSED]", states.toString());
        assertEquals(4, TermsOfService.getCoppaStatus());
        PublisherServer.Request register = server.received("/coppaUrl/v1/coppa/register").get(0);
        assertTrue(register.body, register.body.contains("level=4"));
        assertTrue(register.body, register.body.contains("playerId=" + playerId));

        // the status is read back from the server once the channel is loaded
        TosDataManager.setCoppaStatus(activity, playerId, 1);
        TermsOfService.getInstance().onUpdatedSession(4);
        Sdk.idleUntil(() -> TermsOfService.getCoppaStatus() == 4);
    }
}
