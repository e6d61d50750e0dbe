package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingClient;

import net.zalvovan.m.billing.raven.Purchase;

import org.junit.Test;

public class IAPPurchaseTest extends IAPTesting {
    @Test
    public void unpaidPurchaseEndsInTheMarketErrorTheGameReads() throws Exception {
        Object[] answer = purchase(registration(100000000000000001L)).get();

        IAPResult result = (IAPResult) answer[0];
        assertEquals(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponse());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result.getDetailCode());
        assertEquals(100000000000000001L, ((Purchase) answer[1]).getTransactionId());
        assertNull(remainTransactions());
    }
}
