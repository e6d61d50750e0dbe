package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.zalvovan.core.TransferManager;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.test.Sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalvovan.m.billing.raven.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class IAPPaidPurchaseTest extends IAPTesting {
    @Test
    public void paidPurchaseIsListedUntilConsumedAndTheConsumeIsLogged() throws Exception {
        List<String> platformLogs = new CopyOnWriteArrayList<>();
        TransferManager.getInstance().addTransfer(new ITransfer() {
            @Override
            public String getKitName() {
                return "Log";
            }

            @Override
            public void onReceived(Transfer.TransferMessage message) {
                platformLogs.add(message.requestParams.getString("logDataJSON"));
            }
        });
        BillingClient.setPaid(PRODUCT);

        Object[] answer = purchase(registration(100000000000000002L)).get();
        IAPResult result = (IAPResult) answer[0];
        Purchase purchase = (Purchase) answer[1];
        assertTrue(result.toString(), result.isSuccess());
        assertEquals(100000000000000002L, purchase.getTransactionId());
        assertEquals(PRODUCT, purchase.getProductId());
        assertEquals(purchase.getToken(), new JSONObject(purchase.toJSONString()).getString("token"));

        List<Purchase> remaining = remainTransactions();
        assertEquals(1, remaining.size());
        assertEquals(100000000000000002L, remaining.get(0).getTransactionId());

        String verified = new JSONObject().put("resCode", 0).put("results", new JSONArray()
                .put(new JSONObject().put("transactionId", "100000000000000002").put("result", 0))).toString();
        assertTrue(consume(true, verified).isSuccess());
        assertTrue(remainTransactions().isEmpty());
        Sdk.idleUntil(() -> platformLogs.stream().anyMatch(log -> log.contains("\"I_LogDetailId\":50")));
        String consumeLog = platformLogs.stream().filter(log -> log.contains("\"I_LogDetailId\":50")).findFirst().get();
        assertTrue(consumeLog, consumeLog.contains("100000000000000002"));
    }
}
