package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;
import com.zalvovan.test.WebViews;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PublisherServer;

/** The purchase age limit as ZalvovanView asks for it (getBuyLimitLevel, BuyLevel). */
@RunWith(RobolectricTestRunner.class)
public class BuyLimitTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        server.setConstant("useBuyLimit", "true");
        server.setConstant("buyLimitCountries", "JP,KR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anUnknownLevelOpensTheBuyLimitPageWhoseLevelIsThenGivenByTheServer() throws Exception {
        Sdk.createSession(server);
        Sdk.signIn();
        Session session = Session.getInstance();
        List<Integer> levels = new CopyOnWriteArrayList<>();
        List<TermsOfServiceState> states = new CopyOnWriteArrayList<>();

        TermsOfService.getBuyLimitLevel(levels::add);
        Sdk.idleUntil(() -> levels.size() == 1);
        assertEquals(-1, (int) levels.get(0));

        TermsOfService.show(TermsOfService.BUY_LIMIT, states::add);
        Sdk.idleUntil(() -> states.contains(TermsOfServiceState.OPENED));
        android.webkit.WebView page = WebViews.shownWebView();
        assertEquals(String.format(Locale.US, "%s/buyLimitUrl/buylimit?gameCode=sknightsmmo&playerId=%s&language=%s&gameToken=%s",
                server.url(), session.getPlayerID(), Locale.getDefault(), session.getGameToken()), shadowOf(page).getLastLoadedUrl());

        // the page sends the birth date to its server and calls back with the level
        JSONObject answer = new JSONObject(Terms.post(server.url() + "/buyLimitUrl/v1/buylimit/user", "application/x-www-form-urlencoded",
                "playerId=" + session.getPlayerID() + "&birthDate=" + LocalDate.now().minusYears(17))).getJSONObject("resultData");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nmsknightsmmo://nmwebview/buylimit?level="
                + answer.getInt("userLevel") + "&expire=" + answer.getLong("expiration"));
        Sdk.idleUntil(() -> states.size() == 2);
        assertEquals("[OPENED, CLOSED]", states.toString());

        // closed with the level unknown before: the game asks again
        TermsOfService.getBuyLimitLevel(levels::add);
        Sdk.idleUntil(() -> levels.size() == 2);
        assertEquals(2, (int) levels.get(1));

        // a known level shows nothing
        TermsOfService.show(TermsOfService.BUY_LIMIT, states::add);
        Sdk.idleUntil(() -> states.size() == 3);
        assertEquals(TermsOfServiceState.CLOSED, states.get(2));
    }
}
