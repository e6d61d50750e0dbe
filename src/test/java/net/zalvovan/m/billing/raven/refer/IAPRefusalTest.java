package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class IAPRefusalTest extends IAPTesting {
    @Test
    public void refusesMalformedOrMismatchedRegistrationsAndUnsuccessfulConsumeAnswers() throws Exception {
        JSONObject good = new JSONObject(registration(100000000000000003L));
        String invalid = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage();
        Object[][] cases = {
            {"", invalid + " - PurchaseData.serverResponse is null."},
            {"{not json", invalid + " - JSON Exception has occured (PurchaseData.serverResponse)."},
            {"{\"transactionId\":\"1\"}", invalid + " - resCode is null."},
            {new JSONObject(good.toString()).put("resCode", 9).toString(), invalid},
            {withOut(good, "applicationId"), invalid + " - applicationId is invalid."},
            {withOut(good, "productId"), invalid + " - productId is invalid."},
            {withOut(good, "transactionId"), invalid + " - transactionId is empty(0)."},
            {new JSONObject(good.toString()).put("kindType", "P").toString(), "Subscription purchases are deprecated as of v4.9.0.1."},
        };
        for (Object[] refused : cases) {
            IAPResult result = (IAPResult) purchase((String) refused[0]).get()[0];
            int expected = refused[1].toString().startsWith("Subscription")
                    ? IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse() : IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
            assertEquals(refused[0].toString(), expected, result.getResponse());
            assertEquals(refused[1], result.getMessage());
        }
        assertNull(shadowOf(game).peekNextStartedActivity());

        IAPResult consumed = consume(true, "{\"resCode\":-7}");
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), consumed.getResponse());
        assertTrue(consumed.getMessage(), consumed.getMessage().endsWith(" - Nothing to consume"));
    }

    private static String withOut(JSONObject json, String key) throws Exception {
        JSONObject copy = new JSONObject(json.toString());
        copy.remove(key);
        return copy.toString();
    }
}
