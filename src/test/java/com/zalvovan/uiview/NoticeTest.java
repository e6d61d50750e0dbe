package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.contents.Notice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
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
    public void introAsksTheNoticeCountThenOpensTheNoticeList() {
        server.setConstant("skipCount", "0");
        server.setNoticeCount(2);
        Activity activity = Sdk.createSession(server);
        Sdk.signIn();
        WebViews.Events events = new WebViews.Events();

        // as ZalvovanView.showNoticeView("intro")
        WebView.contents(new Notice.Intro()).listener(events).config(new WebViewConfig().useDim(true)
                .useTitleBar(false).strokeColor("#222222").useFloatingBackButton(false).useControllerBar(false)
                .useProgressBar(false).useNotShowToday(false)).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));

        assertFalse(server.received("/webviewUrl/mobileNotice/sknightsmmo/getNoticeCount").isEmpty());
        assertEquals(server.url() + "/noticeUrl/sknightsmmo/list", shadowOf(WebViews.shownWebView()).getLastLoadedUrl());

        // a run link names the game's package: the store opens its page
        android.webkit.WebView page = WebViews.shownWebView();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "run://othergame?packageName=com.zalvovan.other"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.zalvovan.other"));
        WebView.close();
        Sdk.idleUntil(() -> events.has(WebViewState.CLOSED));
    }
}
