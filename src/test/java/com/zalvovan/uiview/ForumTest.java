package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.contents.Forum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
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
    public void opensTheOfficialCafeThroughOven() {
        Sdk.createSession(server);
        Sdk.signIn();
        WebViews.Events events = new WebViews.Events();

        // as ZalvovanView.showForumWebView
        WebView.contents(new Forum.Official()).listener(events).config(new WebViewConfig().useProgressBar(false)).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));

        Uri loaded = Uri.parse(shadowOf(WebViews.shownWebView()).getLastLoadedUrl());
        assertEquals(server.url() + "/ovenUrl", loaded.buildUpon().clearQuery().build().toString());
        assertEquals(server.url() + "/forumWebViewUrl/cafe-sknightsmmo", loaded.getQueryParameter("redirect_url"));
        WebView.close();
        Sdk.idleUntil(() -> events.has(WebViewState.CLOSED));
    }
}
