package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class CoppaParentCanceledTest {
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
    public void aParentsRefusalOnTheServerIsShownAndClosed() {
        Sdk.createSession(server);
        Sdk.signIn();
        // the parent refused on the consent page: the server keeps status 5 for the player
        Terms.post(server.url() + "/coppaUrl/v1/coppa/register", "application/x-www-form-urlencoded",
                "gameCode=sknightsmmo&serviceType=GAME&level=5&playerId=" + Session.getInstance().getPlayerID());
        List<TermsOfServiceState> states = new CopyOnWriteArrayList<>();

        TermsOfService.show(TermsOfService.COPPA, states::add);
        Sdk.idleUntil(() -> states.contains(TermsOfServiceState.OPENED));
        assertEquals(5, TermsOfService.getCoppaStatus());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sdk.idleUntil(() -> states.size() == 2);
        assertEquals("[OPENED, CLOSED]", states.toString());
    }
}
