package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.contents.GameGuide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class GameGuideTest {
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
    public void opensTheGuideAtTheMenuAskedFor() {
        Sdk.createSession(server);
        Sdk.signIn();
        WebViews.Events events = new WebViews.Events();

        // as ZalvovanView.showGameGuide({"menuID":"1204"})
        WebView.contents(new GameGuide("1204")).listener(events).config(new WebViewConfig().useDim(false)
                .useTitleBar(false).strokeColor("#222222").useFloatingBackButton(false).useControllerBar(false)
                .useProgressBar(false).useNotShowToday(false)).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));

        assertEquals(server.url() + "/gameGuideUrl/sknightsmmo#cont/1204", shadowOf(WebViews.shownWebView()).getLastLoadedUrl());
        WebView.close();
        Sdk.idleUntil(() -> events.has(WebViewState.CLOSED));
    }
}
