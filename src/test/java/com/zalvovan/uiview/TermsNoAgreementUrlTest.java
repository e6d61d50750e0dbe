package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class TermsNoAgreementUrlTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        server.setConstant("agreementUrl", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void termsWithoutAnAgreementAddressFailWithTheEmptyUrlCode() {
        Sdk.createSession(server);
        Terms.Events events = new Terms.Events();

        TermsOfService.show(events);
        Sdk.idleUntil(() -> events.size() == 1);
        // RESULT_FAILED_EMPTY_URL with the multiple terms offset
        assertEquals("failed -5101002", events.last());
        assertEquals(1, server.received("/termsUrl/game/sknightsmmo/terms").size());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
