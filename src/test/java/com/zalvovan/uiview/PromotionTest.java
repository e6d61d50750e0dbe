package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.contents.Promotion;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        // the promotion's address is its page list: a device's cookie manager finds no cookie for it
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new android.webkit.RoboCookieManager() {
            @Override
            public String getCookie(String url) {
                return url.startsWith("[") ? null : super.getCookie(url);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensThePromotionOfItsLocationOnlyOnce() throws Exception {
        Sdk.createSession(server);
        Sdk.signIn();
        WebViews.Events events = new WebViews.Events();
        WebViews.Events again = new WebViews.Events();

        // as ZalvovanView.showPromotionView("fakead")
        WebView.contents(new Promotion(100)).listener(events).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));
        WebView.contents(new Promotion(100)).listener(again).show();
        Sdk.idleUntil(() -> again.has(WebViewState.FAILED));

        assertEquals(100, new JSONObject(server.received("/promotionUrl/v1").get(0).body).getInt("location"));
        assertEquals(server.url() + "/promotionUrl/page/100", shadowOf(WebViews.shownWebView()).getLastLoadedUrl());
        assertEquals(-6509008, again.result(WebViewState.FAILED).getResultCode());  // already showing
        WebView.close();
        Sdk.idleUntil(() -> events.has(WebViewState.CLOSED));

        // a location with no promotion posted fails
        server.setPromotionsPosted(false);
        WebViews.Events none = new WebViews.Events();
        WebView.contents(new Promotion(200)).listener(none).show();
        Sdk.idleUntil(() -> none.has(WebViewState.FAILED));
    }
}
