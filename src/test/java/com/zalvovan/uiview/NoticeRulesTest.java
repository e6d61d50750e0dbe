package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;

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
public class NoticeRulesTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int failure(Notice notice) {
        WebViews.Events events = new WebViews.Events();
        WebView.contents(notice).listener(events).show();
        Sdk.idleUntil(() -> !events.states().isEmpty());
        assertEquals(events.toString(), WebViewState.FAILED, events.states().get(0));
        return events.result(WebViewState.FAILED).getResultCode();
    }

    @Test
    public void introNeedsSignInThenSkipsTheFirstSignInsAndAnEmptyList() {
        server.setNoticeCount(0);
        Sdk.createSession(server);
        // result codes: -(65 * 100000 + 1 (notice) * 1000) - error
        assertEquals(-6501001, failure(new Notice.InGame()));  // not signed in

        for (int signIn = 1; signIn <= 3; signIn++) {
            Sdk.signIn();
            assertEquals(-6501006, failure(new Notice.Intro()));  // skipped while sign-ins <= GMC2 skipCount (3)
        }
        Sdk.signIn();
        assertEquals(-6501101, failure(new Notice.Intro()));  // notice count 0
    }
}
