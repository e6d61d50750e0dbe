package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.zalvovan.Session;
import com.zalvovan.test.Sdk;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.pay.PayView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IAPAntiFraudTest extends IAPTesting {
    @Test
    public void antiFraudVerifiesLeftTransactionsOpensPayViewOnTheFrontPageAndReportsBack() throws Exception {
        BillingClient.setPaid(PRODUCT);
        assertTrue(((IAPResult) purchase(registration(500000000000000001L)).get()[0]).isSuccess());

        AtomicReference<IAPResult> answer = new AtomicReference<>();
        IAP.antiFraud(new TransactionData("googleplay"), answer::set);
        Sdk.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        PayView payView = Robolectric.buildActivity(PayView.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Field field = PayView.class.getDeclaredField("webHelper");
        field.setAccessible(true);
        WvHelper page = (WvHelper) field.get(payView);
        Sdk.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);

        assertTrue(server.received("/v1/verify").get(0).body.contains("500000000000000001"));
        assertTrue(remainTransactions().isEmpty());
        Uri front = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals(server.url() + "/fraudFrontUrl", front.buildUpon().clearQuery().build().toString());
        assertEquals(Session.getInstance().getPlayerID(), front.getQueryParameter("userAccount"));
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        ((PayView.PaymentBridge) shadowOf(page).getJavascriptInterface("IAP")).closeView();
        Sdk.idleUntil(() -> answer.get() != null);

        assertTrue(answer.get().toString(), answer.get().isSuccess());
        assertTrue(payView.isFinishing());
    }
}
