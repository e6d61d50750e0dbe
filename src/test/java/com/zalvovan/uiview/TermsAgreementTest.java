package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvovan.termsofservice.R;
import com.zalvovan.test.Sdk;
import com.zalvovan.test.Terms;
import com.zalvovan.uiview.tos.terms.TermsDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class TermsAgreementTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CheckBox row(RecyclerView list, int position) {
        return list.getChildAt(position).findViewById(position == 0 ? R.id.nm_tos_select_all_checkbox : R.id.nm_tos_item_checkbox);
    }

    @Test
    public void agreeingToTheRequiredTermsClosesWithTheAgreementsPostsThemAndPassesThePushChoiceOn() throws Exception {
        Activity activity = Sdk.createSession(server);
        Terms.Events events = new Terms.Events();

        // as ZalvovanView.showTermsOfService
        TermsOfService.show(events);
        Sdk.idleUntil(() -> events.size() == 1);
        assertEquals("opened", events.last());
        TermsOfService.show(events);
        assertEquals("failed -8", events.last());

        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.nm_tos_list);
        View agree = dialog.findViewById(R.id.nm_tos_agree_button);
        assertEquals(4, list.getChildCount());
        assertEquals("terms of service (Required)", row(list, 1).getText().toString());
        assertEquals("game news and offers (Optional)", row(list, 3).getText().toString());
        assertFalse(agree.isEnabled());
        row(list, 1).performClick();
        assertFalse(agree.isEnabled());
        row(list, 2).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();
        Sdk.idleUntil(() -> events.size() == 3);
        assertEquals("closed 0", events.last());
        assertEquals("{terms_of_service_ko=true, privacy_policy_ko=true, game_news_and_offers_ko=false}", events.agreements.toString());
        assertEquals("{\"terms_of_service_ko\":true,\"privacy_policy_ko\":true,\"game_news_and_offers_ko\":false}",
                TermsDataManager.with(activity).getLocalAgreement().toString());

        Sdk.idleUntil(() -> server.received("/agreementUrl/agreement/multiple").size() == 2);
        PublisherServer.Request post = server.received("/agreementUrl/agreement/multiple").get(1);
        assertEquals("POST", post.method);
        JSONArray posted = new JSONObject(post.body).getJSONArray("agreementList");
        assertEquals("{\"type\":\"game_news_and_offers_ko\",\"agreementFlag\":\"N\"}", posted.getJSONObject(2).toString());

        // the game passes the push choice on; before sign-in the push kit gets it with the KR defaults for the others
        TermsOfService.setInitialPushAllow(events.agreements.get("game_news_and_offers_ko"), null, null);
        assertEquals(1000010, activity.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE).getInt("pushAllowFlag", -1));

        // asked again: all required terms are agreed (the optional one declined), nothing is shown
        TermsOfService.show(events);
        Sdk.idleUntil(() -> events.size() == 4);
        assertEquals("closed 1", events.last());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
