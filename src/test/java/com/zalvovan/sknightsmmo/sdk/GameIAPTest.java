package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.android.billingclient.api.BillingClient;
import com.epicgames.ue4.GameActivity;
import com.zalvovan.test.Engine;
import com.zalvovan.test.Sdk;

import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.pay.PayView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;

import standin.PublisherServer;

/** The store funcNames of ZalvovanIAP: SKU list, purchases unpaid and paid, both consume modes, remaining transactions and anti-fraud. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GameIAPTest {
    private static final String PRODUCT = "com.zalvovan.sknightsmmo.sknightsmmo_item1";

    private PublisherServer server;
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storeCallsAnswerTheEngineInBothConsumeModes() throws Exception {
        game = Engine.launch(server).get();
        Engine.setBillingHosts(server);
        Engine.call("CreateSession", "");
        Engine.call("SignIn", "");
        Engine.await("SignInResult");

        Engine.call("CreateIAP", "");
        assertEquals("{\"result\":true}", Engine.await("CreateIAPResult"));
        Engine.call("SkuList", "");
        JSONArray skus = new JSONObject(Engine.await("ReturnSkuList")).getJSONArray("skuList");
        assertEquals("{\"itemId\":\"sknightsmmo_item2\",\"dispAmount\":\"\u20a92200\"}", skus.getJSONObject(1).toString());

        // old mode: a consume before any purchase finds no list
        Engine.call("Consume", verified(1));
        assertTrue(Engine.params("PrintDebugString").stream().anyMatch(
                line -> line.startsWith("Exception (onCallPlatformFunc) : [Name] = Consume [Error] = java.lang.NullPointerException")));

        // unpaid: the store's error code
        purchase(1);
        assertEquals("{\"resultCode\":-1004}", Engine.await("FailOnPurchase"));

        BillingClient.setPaid(PRODUCT);
        purchase(2);
        assertEquals(transactionId(2), new JSONArray(Engine.await("SuccessOnPurchase")).getJSONObject(0).getLong("transactionId"));
        Engine.call("Consume", verified(2));
        assertEquals("{\"resultCode\":0}", Engine.await("ConsumeItemsResult"));

        // new mode: a purchase left unconsumed is given again on asking for its product, then consumed
        Engine.answers.clear();
        Engine.call("UseNewConsume", "true");
        BillingClient.setPaid(PRODUCT);
        purchase(3);
        Engine.await("SuccessOnPurchase");
        Engine.answers.clear();
        Engine.call("GetRemainTransactions", "");
        assertEquals(transactionId(3), new JSONArray(Engine.await("SuccessOnPurchase")).getJSONObject(0).getLong("transactionId"));
        Engine.answers.clear();
        Engine.call("GetRemainTransactionElement", "{\"productID\":\"" + PRODUCT + "\"}");
        assertEquals(transactionId(3), new JSONArray(Engine.await("SuccessOnPurchase")).getJSONObject(0).getLong("transactionId"));
        Engine.call("Consume", verified(3));
        assertEquals("{\"resultCode\":0}", Engine.await("ConsumeItemsResult"));
        Engine.answers.clear();
        Engine.call("GetRemainTransactionElement", "{\"productID\":\"" + PRODUCT + "\"}");
        assertEquals("", Engine.await("SuccessOnPurchase"));

        // anti-fraud opens the pay view on the fraud front page; its close reaches the game
        Engine.call("AntiFraud", "");
        Sdk.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        PayView payView = Robolectric.buildActivity(PayView.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Field field = PayView.class.getDeclaredField("webHelper");
        field.setAccessible(true);
        WvHelper page = (WvHelper) field.get(payView);
        Sdk.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.url() + "/fraudFrontUrl"));
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        ((PayView.PaymentBridge) shadowOf(page).getJavascriptInterface("IAP")).closeView();
        assertEquals("", Engine.await("OnFraud"));
    }

    private static long transactionId(int n) {
        return 100000000000000000L + n;
    }

    /** The game server's verification of the purchase, which the game hands to Consume. */
    private static String verified(int n) throws Exception {
        return new JSONObject().put("resCode", 0).put("results", new JSONArray().put(new JSONObject()
                .put("transactionId", String.valueOf(transactionId(n))).put("result", 0))).toString();
    }

    /** Purchases the game server registered; the purchase activity it starts runs as Android would run it. */
    private void purchase(int n) throws Exception {
        String registration = new JSONObject().put("resCode", 0).put("transactionId", String.valueOf(transactionId(n)))
                .put("applicationId", "com.zalvovan.sknightsmmo").put("productId", PRODUCT)
                .put("itemId", "sknightsmmo_item1").put("amount", 1100).put("currencyUnit", "KRW").toString();
        Engine.call("Purchase", registration);
        Sdk.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Robolectric.buildActivity(GooglePlayIAP.class, shadowOf(game).getNextStartedActivity()).setup();
    }

}
