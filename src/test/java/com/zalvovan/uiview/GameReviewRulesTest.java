package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import com.zalvovan.Session;
import com.zalvovan.gamereview.R;
import com.zalvovan.test.Reviews;
import com.zalvovan.test.Sdk;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class GameReviewRulesTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shows the review and presses a button of its dialog; returns the events. */
    private List<String> show(int button) {
        Reviews.Events events = new Reviews.Events();
        com.zalvovan.UIView.show(GameReview.GAME_REVIEW, events);
        Sdk.idleUntil(() -> !events.states.isEmpty());
        if (events.states.contains("opened")) {
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
        }
        return events.states;
    }

    @Test
    public void reportsAStoreErrorAndStopsAskingAfterTwoLaters() {
        Sdk.createSession(server);
        Sdk.signIn();
        Reviews.installStore();

        List<String> store = show(R.id.nm_gamereview_market);
        Session.getInstance().onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_OK, null);
        Sdk.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorReviewDialog);
        Dialog error = ShadowDialog.getLatestDialog();
        error.findViewById(R.id.nm_gamereview_error_confirm).performClick();
        Sdk.idleUntil(() -> store.contains("closed"));
        // settings without an access count ask no more once asked
        server.setReviewAccessCount(0);
        assertEquals(List.of("failed"), show(R.id.nm_gamereview_later));
        server.setReviewAccessCount(1);

        List<String> later = show(R.id.nm_gamereview_later);
        Sdk.idleUntil(() -> later.contains("closed"));
        List<String> laterAgain = show(R.id.nm_gamereview_later);
        Sdk.idleUntil(() -> laterAgain.contains("closed"));
        assertEquals(List.of("failed"), show(R.id.nm_gamereview_later));
        assertEquals(List.of("opened", "closed"), store);
    }
}
