package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.WebViews;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.CustomerSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Uri open(Contents location) {
        WebViews.Events events = new WebViews.Events();
        WebView.contents(location).listener(events).show();
        Sdk.idleUntil(() -> events.has(WebViewState.OPENED));
        Uri loaded = Uri.parse(shadowOf(WebViews.shownWebView()).getLastLoadedUrl());
        WebView.close();
        Sdk.idleUntil(() -> events.has(WebViewState.CLOSED));
        return loaded;
    }

    @Test
    public void opensTheConsultPageAtEachLocation() {
        Sdk.createSession(server);
        Sdk.signIn();

        // as ZalvovanView.showCustomerSupport(home | faq | guide | inquiry | inquiry_history)
        Uri home = open(new CustomerSupport.Home());
        assertEquals(server.url() + "/consultUrl", home.buildUpon().clearQuery().build().toString());
        assertEquals("home", home.getQueryParameter("urlparam"));
        assertEquals(Session.getInstance().getPlayerID(), home.getQueryParameter("userId"));
        assertEquals("sknightsmmo", home.getQueryParameter("gameCode"));
        assertEquals("faq", open(new CustomerSupport.Faq()).getQueryParameter("urlparam"));
        assertEquals("guide", open(new CustomerSupport.Guide()).getQueryParameter("urlparam"));
        assertEquals("consult", open(new CustomerSupport.Inquiry()).getQueryParameter("urlparam"));
        assertEquals("myList", open(new CustomerSupport.InquiryHistory()).getQueryParameter("urlparam"));
    }
}
