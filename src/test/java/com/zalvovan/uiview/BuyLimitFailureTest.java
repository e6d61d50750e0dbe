package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;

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
public class BuyLimitFailureTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        server.setConstant("useBuyLimit", "true");
        server.setConstant("buyLimitCountries", "KR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withoutSignInOrWithThePageClosedWithoutALevelTheBuyLimitFails() {
        Sdk.createSession(server);
        List<Integer> levels = new CopyOnWriteArrayList<>();
        List<TermsOfServiceState> states = new CopyOnWriteArrayList<>();

        TermsOfService.getBuyLimitLevel(levels::add);
        assertEquals("[-999]", levels.toString());
        TermsOfService.show(TermsOfService.BUY_LIMIT, states::add);
        assertEquals("[FAILED]", states.toString());

        Sdk.signIn();
        TermsOfService.show(TermsOfService.BUY_LIMIT, states::add);
        Sdk.idleUntil(() -> states.contains(TermsOfServiceState.OPENED));
        ShadowDialog.getLatestDialog().onBackPressed();
        Sdk.idleUntil(() -> states.size() == 3);
        assertEquals("[FAILED, OPENED, FAILED]", states.toString());
    }
}
