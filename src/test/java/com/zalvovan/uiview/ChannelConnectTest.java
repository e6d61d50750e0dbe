package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.contents.ChannelConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelConnectTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String open(ChannelConnect location) {
        WebViews.Events events = new WebViews.Events();
        WebView.contents(location).listener(events).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));
        String loaded = shadowOf(WebViews.shownWebView()).getLastLoadedUrl();
        WebView.close();
        Sdk.idleUntil(() -> events.has(WebViewState.CLOSED));
        return loaded;
    }

    @Test
    public void opensTheChannelRewardPageAsGuestDefaultAndLink() {
        Sdk.createSession(server);
        Sdk.signIn();
        String page = server.url() + "/channel_connect_url/channelreward?gameCode=sknightsmmo&playerId="
                + Session.getInstance().getPlayerID() + "&localeCode=" + Locale.getDefault() + "&os=AOS";

        // as ZalvovanView.showChannelConnect(guest | default | link)
        assertEquals(page, open(new ChannelConnect.Guest()));
        assertEquals(page, open(new ChannelConnect.Default()));
        assertEquals(page, open(new ChannelConnect.Link()));

        // the default page is shown once a day: -(65 * 100000 + 5 (channel connect) * 1000) - 103
        WebViews.Events again = new WebViews.Events();
        WebView.contents(new ChannelConnect.Default()).listener(again).show();
        Sdk.idleUntil(() -> again.has(WebViewState.FAILED));
        assertEquals(-6505103, again.result(WebViewState.FAILED).getResultCode());
    }
}
