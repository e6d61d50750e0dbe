package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;
import com.zalvovan.test.WebViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PublisherServer;

/** COPPA in a COPPA country: a child's parent gives the consent on the e-mail page. */
@RunWith(RobolectricTestRunner.class)
public class CoppaParentEmailTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        server.setConstant("useCoppa", "true");
        server.setConstant("coppaCountries", "US,KR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aChildGoesFromTheAgeDialogToTheParentEmailPageAndIsAgreedOnceTheParentConsents() {
        Sdk.createSession(server);
        Sdk.signIn();
        List<TermsOfServiceState> states = new CopyOnWriteArrayList<>();

        // as ZalvovanView.showCOPPA
        TermsOfService.show(TermsOfService.COPPA, states::add);
        Sdk.idleUntil(() -> states.contains(TermsOfServiceState.OPENED));
        assertEquals(1, server.received("/coppaUrl/v1/coppa/status").size());
        assertEquals(1, TermsOfService.getCoppaStatus());

        Terms.enterBirthDate(10);
        Sdk.idleUntil(() -> WebViews.shownWebView() != null);
        assertEquals(7, TermsOfService.getCoppaStatus());
        android.webkit.WebView page = WebViews.shownWebView();
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/coppaUrl/coppa?gameCode=sknightsmmo&playerId="
                + Session.getInstance().getPlayerID()));
        assertTrue(url, url.endsWith("&age=13"));
        assertEquals("[OPENED]", states.toString());

        // the page calls back once the parent has consented
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nmsknightsmmo://nmwebview/coppa?status=4");
        Sdk.idleUntil(() -> states.size() == 2);
        assertEquals("[OPENED, CLOSED]", states.toString());
        assertEquals(4, TermsOfService.getCoppaStatus());
    }
}
