package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class IAPSkuListTest extends IAPTesting {
    @Test
    public void skuListIsFetchedAndMappedToItemIdAndDisplayAmount() throws Exception {
        setMetaData("net.zalvovan.m.billing.raven.sku.host", server.httpsHost());
        AtomicReference<IAPResult> answer = new AtomicReference<>();
        AtomicReference<List<IAPSku>> skus = new AtomicReference<>();
        IAP.skuList(new SkuData("googleplay"), (result, list) -> {
            skus.set(list);
            answer.set(result);
        });
        Sdk.idleUntil(() -> answer.get() != null);

        assertTrue(answer.get().toString(), answer.get().isSuccess());
        assertEquals(2, skus.get().size());
        assertEquals("sknightsmmo_item2", skus.get().get(1).getItemId());
        assertEquals("\u20a92200", skus.get().get(1).getDispAmount());
        assertTrue(server.received("/product/product_list_select").get(0).body
                .contains(Uri.encode("\"userKey\":\"" + Session.getInstance().getPlayerID() + "\"")));
    }
}
