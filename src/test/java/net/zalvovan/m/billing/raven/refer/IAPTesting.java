package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.zalvovan.test.Sdk;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.PublisherServer;

/**
 * Base of the IAP job tests: a signed-in session on the stand-in servers, the meta-data hosts pointed at them, and
 * the facade called as the game's ZalvovanIAP calls it. One job a class: the SDK keeps its session in singletons.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class IAPTesting {
    static final String PRODUCT = "com.zalvovan.sknightsmmo.sknightsmmo_item1";

    PublisherServer server;
    Activity game;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        setMetaData("net.zalvovan.m.billing.raven.proxy.host", server.url());
        game = Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The meta-data host settings, as a game's manifest gives them. */
    static void setMetaData(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(key, value);
    }

    /** The game server's registration of a purchase. */
    static String registration(long transactionId) throws Exception {
        return new JSONObject().put("resCode", 0).put("transactionId", String.valueOf(transactionId))
                .put("applicationId", "com.zalvovan.sknightsmmo").put("productId", PRODUCT)
                .put("itemId", "sknightsmmo_item1").put("amount", 1100).put("currencyUnit", "KRW").toString();
    }

    /** Purchases as ZalvovanIAP does; the purchase activity it starts runs as Android would run it. */
    AtomicReference<Object[]> purchase(String registration) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IAP.purchase(new PurchaseData(registration), (result, purchase) -> answer.set(new Object[] {result, purchase}));
        if (answer.get() == null) {
            Sdk.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
            Robolectric.buildActivity(GooglePlayIAP.class, shadowOf(game).getNextStartedActivity()).setup();
            Sdk.idleUntil(() -> answer.get() != null);
        }
        return answer;
    }

    static List<Purchase> remainTransactions() {
        AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
        AtomicReference<IAPResult> answer = new AtomicReference<>();
        IAP.getRemainTransactions((result, list) -> {
            purchases.set(list);
            answer.set(result);
        });
        Sdk.idleUntil(() -> answer.get() != null);
        assertTrue(answer.get().toString(), answer.get().isSuccess());
        return purchases.get();
    }

    static IAPResult consume(boolean isPurchase, String serverResponse) {
        AtomicReference<IAPResult> answer = new AtomicReference<>();
        IAP.consumeItems(new ConsumeData(isPurchase, serverResponse), answer::set);
        Sdk.idleUntil(() -> answer.get() != null);
        return answer.get();
    }
}
