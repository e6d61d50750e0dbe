package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class CommonWebViewTest {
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
    public void opensTheGamesAddressAndReportsClosed() {
        Sdk.createSession(server);
        String page = server.url() + "/event/page.html";
        WebViews.Events events = new WebViews.Events();

        // as ZalvovanView.showCommonWebView
        WebView.contents(page).listener(events).config(new WebViewConfig().useDim(false).useTitleBar(true)
                .strokeColor("#222222").useFloatingBackButton(false).useControllerBar(false).useProgressBar(false)
                .useNotShowToday(false)).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));

        assertEquals(page, shadowOf(WebViews.shownWebView()).getLastLoadedUrl());
        WebView.close();
        Sdk.idleUntil(() -> events.has(WebViewState.CLOSED));
        assertTrue(events.toString(), events.states().equals(java.util.List.of(WebViewState.OPENED, WebViewState.CLOSED)));
    }
}
