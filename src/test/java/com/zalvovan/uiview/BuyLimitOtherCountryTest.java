package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class BuyLimitOtherCountryTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        server.setConstant("useBuyLimit", "true");
        server.setConstant("buyLimitCountries", "JP");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void outsideTheBuyLimitCountriesThereIsNoLimit() {
        Sdk.createSession(server);
        Sdk.signIn();
        List<Integer> levels = new CopyOnWriteArrayList<>();
        List<TermsOfServiceState> states = new CopyOnWriteArrayList<>();

        TermsOfService.getBuyLimitLevel(levels::add);
        TermsOfService.show(TermsOfService.BUY_LIMIT, states::add);
        Sdk.idleUntil(() -> levels.size() == 1 && states.size() == 1);
        assertEquals("[0]", levels.toString());
        assertEquals("[CLOSED]", states.toString());
        assertEquals(0, server.received("/buyLimitUrl/").size());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
