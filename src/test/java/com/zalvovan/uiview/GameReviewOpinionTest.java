package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.zalvovan.Session;
import com.zalvovan.gamereview.R;
import com.zalvovan.test.Reviews;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class GameReviewOpinionTest {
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
    public void opensTheReplyPageAndRewardsTheSentOpinion() {
        Sdk.createSession(server);
        Sdk.signIn();
        Reviews.installStore();
        Reviews.Events events = new Reviews.Events();

        com.zalvovan.UIView.show(GameReview.GAME_REVIEW, events);
        Sdk.idleUntil(() -> events.states.contains("opened"));
        ShadowDialog.getLatestDialog().findViewById(R.id.nm_gamereview_opinion).performClick();
        Sdk.idleUntil(() -> WebViews.shownWebView() != null && shadowOf(WebViews.shownWebView()).getLastLoadedUrl() != null);

        android.webkit.WebView webView = WebViews.shownWebView();
        Uri reply = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals(server.url() + "/reviewConsultUrl/game/sknightsmmo/reply", reply.buildUpon().clearQuery().build().toString());
        assertEquals(Session.getInstance().getPlayerID(), reply.getQueryParameter("pinId"));

        // the reply page goes to its result once the opinion is sent
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/reviewConsultUrl/game/sknightsmmo/reply/result");
        Sdk.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RewardReviewDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.nm_gamereview_confirm).performClick();
        Sdk.idleUntil(() -> events.states.contains("closed"));
        assertEquals(List.of("opened", "closed"), events.states);
        assertEquals("POST", server.received("/reviewInfoUrl/v2/goodReview").get(1).method);
    }
}
