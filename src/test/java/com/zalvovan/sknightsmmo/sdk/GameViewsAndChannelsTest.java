package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.epicgames.ue4.GameActivity;
import com.zalvovan.Session;
import com.zalvovan.test.Channels;
import com.zalvovan.test.Engine;
import com.zalvovan.test.Reviews;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

/** The web view, terms and channel funcNames reach their parts through GameActivity and ZalvovanS. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class GameViewsAndChannelsTest {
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
    public void viewsTermsAndChannelConnectAnswerTheEngine() throws Exception {
        GameActivity activity = Engine.launch(server).get();
        Engine.call("SetConfiguration", "{\"zone\":\"real\",\"isUseLog\":false,\"isAppReview\":false,\"notice\":true,"
                + "\"promotion\":true,\"forum\":true,\"cs\":true,\"gamereview\":true,\"gameguide\":true,\"location\":\"{\\\"shop\\\":7}\"}");
        Engine.call("CreateSession", "");
        Engine.call("SignIn", "");
        Engine.await("SignInResult");

        Engine.call("NoticeView", "{\"location\":\"ingame\"}");
        Engine.await("PrintDebugString", "showNoticeView onOpened");
        assertEquals(server.url() + "/noticeUrl/sknightsmmo/list", shadowOf(WebViews.shownWebView()).getLastLoadedUrl());
        WebView.close();
        assertEquals("", Engine.await("WebviewOnClosed"));

        // a promotion location the game configured
        Engine.call("PromotionView", "{\"location\":\"shop\"}");
        assertEquals("", Engine.await("WEBSOUNDOFF"));
        assertEquals(7, new JSONObject(server.received("/promotionUrl/v1").get(0).body).getInt("location"));
        WebView.close();
        assertEquals("", Engine.await("WEBSOUNDON"));

        Engine.call("TermsOfService", "");
        assertEquals("", Engine.await("TermsOfServiceOpened"));

        // no buy limit for the game: closed at once, and the level the game didn't know yet is asked for
        Engine.call("BuyLevel", "{\"goodsid\":12,\"productcode\":\"sknightsmmo_item1\"}");
        assertEquals("{\"goodsid\":12,\"productcode\":\"sknightsmmo_item1\",\"result\":\"-2\"}", Engine.await("buyLevelResult"));
        assertEquals("{\"buyLimitLevel\":0,\"goodsid\":12,\"productcode\":\"sknightsmmo_item1\",\"result\":true}",
                Engine.await("getBuyLimitLevel"));

        // the other web views open on the stand-in's pages and report to the game's listeners
        String[][] views = {{"CouponView", "", "showCouponView"}, {"GameGuide", "{\"menuID\":\"3\"}", "GameReview.GAME_GUIDE"},
                {"ForumWebView", "", "showForumWebView"}, {"CommonWebView", "{\"url\":\"" + server.url() + "/page\"}", "showCommonWebView"},
                {"ChannelConnect", "{\"location\":\"link\"}", "ChannelConnect.showChannelConnect"}};
        for (String[] view : views) {
            Engine.call(view[0], view[1]);
            Sdk.idleUntil(() -> Engine.params("PrintDebugString").stream().anyMatch(p -> p.startsWith(view[2] + " onOpened")));
            assertTrue(view[0], shadowOf(WebViews.shownWebView()).getLastLoadedUrl().startsWith(server.url()));
            WebView.close();
            Sdk.idleUntil(() -> Engine.params("PrintDebugString").stream().anyMatch(p -> p.startsWith(view[2] + " onClosed")));
        }

        Engine.call("GooglePlusConnect", "");
        // the account chooser's result comes back through GameActivity
        Engine.pickAccount(activity, "knight@gmail.com", "com.google");
        assertEquals("{\"result\":true,\"code\":0,\"detailCode\":0,\"channelName\":\"GooglePlus\"}",
                Engine.await("ConnectToChannelResult"));
        String channelID = Session.getInstance().getChannelID("GooglePlus");
        assertNotNull(channelID);
        Engine.call("GetConnectedChannelsByAuthServer", "");
        assertEquals("", Engine.await("ResetChannelConnectLeastOnce"));
        assertEquals("{\"google\":\"" + channelID + "\"}", Engine.await("ConnectedChannelLeastOnce"));
        assertEquals("{\"google\":\"" + channelID + "\"}", Engine.await("ConnectedChannelsByAuthServerResult"));

        Engine.call("GooglePlusAuth", "");
        assertEquals("{\"result\":true}", Engine.await("AuthenticateResult"));
        Engine.call("GooglePlusDiscon", "");
        assertEquals("{\"result\":true,\"code\":0,\"detailCode\":0,\"channelName\":\"GooglePlus\"}",
                Engine.await("ChannelDisconResult"));
        assertNull(Session.getInstance().getChannelID("GooglePlus"));

        // the account now linked to another player: the game is offered the options and loads that player
        String otherPlayer = "0123456789ABCDEF0123456789ABCDEF";
        server.linkChannel("2", channelID, otherPlayer);
        Engine.call("GooglePlusConnect", "");
        Channels.pickAccount(activity, "knight@gmail.com");
        JSONObject load = new JSONObject(Engine.await("ShowChannelAlertView")).getJSONArray("channelOption").getJSONObject(1);
        assertEquals("LoadChannelConnection", load.getString("channelConnectOptionType"));
        Engine.call("SelectChannelConnectOption", load.toString());
        Engine.await("SelectChannelSuccess");
        assertEquals(otherPlayer, Session.getInstance().getPlayerID());

        // COPPA's age gate; the status the game reads back is in the answer's name
        Engine.call("COPPA", "");
        Engine.await("PrintDebugString", "showUIView onOpened");
        Terms.enterBirthDate(16);
        Engine.await("PrintDebugString", "showUIView onClosed");
        Engine.call("getCOPPAStatus", "");
        Engine.await("getCoppaStatus 2", "");

        Reviews.installStore();
        Engine.call("GameReviewView", "");
        Engine.await("PrintDebugString", "GameReview.GAME_REVIEW onOpened");
        assertEquals(AskReviewDialog.class, ShadowDialog.getLatestDialog().getClass());
    }
}
