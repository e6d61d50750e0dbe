package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.zalvovan.Session;
import com.zalvovan.gamereview.R;
import com.zalvovan.test.Reviews;
import com.zalvovan.test.Sdk;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {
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
    public void asksForAReviewInTheStoreThenRewardsIt() {
        Activity activity = Sdk.createSession(server);
        Sdk.signIn();
        Reviews.installStore();
        Reviews.Events events = new Reviews.Events();

        // as ZalvovanView.showGameReviewView
        com.zalvovan.UIView.show(GameReview.GAME_REVIEW, events);
        Sdk.idleUntil(() -> events.states.contains("opened"));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(AskReviewDialog.class, ask.getClass());
        ask.findViewById(R.id.nm_gamereview_market).performClick();
        assertEquals("market://details?id=com.zalvovan.sknightsmmo",
                shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

        // the player comes back from the store: the game hands the result on
        Session.getInstance().onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        Sdk.idleUntil(() -> events.states.contains("rewarded") && ShadowDialog.getLatestDialog() instanceof RewardReviewDialog);
        Sdk.idleUntil(() -> server.received("/reviewInfoUrl/v2/goodReview").size() == 2);
        PublisherServer.Request reward = server.received("/reviewInfoUrl/v2/goodReview").get(1);
        assertEquals("POST", reward.method);
        assertEquals(true, reward.body.contains("userKey=" + Session.getInstance().getPlayerID()));
        ShadowDialog.getLatestDialog().findViewById(R.id.nm_gamereview_confirm).performClick();
        Sdk.idleUntil(() -> events.states.contains("closed"));
        assertEquals(List.of("opened", "rewarded", "closed"), events.states);
    }
}
