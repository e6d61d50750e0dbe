package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

/** The agreements the server keeps (made on another device) decide whether the terms are shown again. */
@RunWith(RobolectricTestRunner.class)
public class TermsServerAgreementTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void agreeElsewhere(String privacyFlag) {
        Terms.post(server.url() + "/agreementUrl/agreement/multiple", "application/json",
                "{\"playerId\":\"" + Session.getInstance().getPlayerID() + "\",\"agreementList\":["
                        + "{\"type\":\"terms_of_service_ko\",\"agreementFlag\":\"Y\"},"
                        + "{\"type\":\"privacy_policy_ko\",\"agreementFlag\":\"" + privacyFlag + "\"},"
                        + "{\"type\":\"game_news_and_offers_ko\",\"agreementFlag\":\"Y\"}]}");
    }

    @Test
    public void aDeclinedRequiredTermIsAskedAgainAndBackingOutFails() {
        Sdk.createSession(server);
        Terms.Events events = new Terms.Events();
        agreeElsewhere("N");

        TermsOfService.show(events);
        Sdk.idleUntil(() -> events.size() == 1);
        assertEquals("opened", events.last());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        Sdk.idleUntil(() -> events.size() == 2);
        assertEquals("failed -1", events.last());

        // agreed on the other device meanwhile: read from the server, nothing shown
        agreeElsewhere("Y");
        TermsOfService.show(events);
        Sdk.idleUntil(() -> events.size() == 3);
        assertEquals("closed 1", events.last());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
