package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.contents.Coupon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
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
    public void opensTheCouponEventsAndReportsTheReward() {
        Sdk.createSession(server);
        Sdk.signIn();
        WebViews.Events events = new WebViews.Events();

        // as ZalvovanView.showCouponView
        WebView.contents(new Coupon()).listener(events).config(new WebViewConfig().useDim(false).useTitleBar(true)
                .strokeColor("#222222").useFloatingBackButton(false).useControllerBar(false).useProgressBar(false)
                .useNotShowToday(false)).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));
        android.webkit.WebView webView = WebViews.shownWebView();
        assertEquals(server.url() + "/couponUrl/coupon/events", shadowOf(webView).getLastLoadedUrl());

        // the coupon page goes to its reward address once the coupon is used
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "receiverewardok?action=" + server.url() + "/couponUrl/done");
        Sdk.idleUntil(() -> events.has(WebViewState.REWARDED));
        assertEquals(server.url() + "/couponUrl/done", shadowOf(webView).getLastLoadedUrl());
    }
}
