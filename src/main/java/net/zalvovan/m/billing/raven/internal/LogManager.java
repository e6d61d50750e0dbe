/*
 * Builds and sends billing platform logs for purchase requests, purchase responses, consumption,
 * remaining-transaction queries and SDK versions. Each success path fills a string-keyed map with
 * the game code and order or purchase fields and passes it to LogImpl.sendPlatformLog with a pair
 * of numeric codes. The consume and remain logs do this once per purchase on a new thread. When a
 * consume or remain query fails, the error goes instead to a crash reporter class looked up by
 * name through reflection, and any exception is discarded, so an absent class causes no failure.
 * Version logs are sent at most once per SDK name per process, and only when the version differs
 * from the one stored last.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

public class LogManager
{
    // SDK names whose version has already been checked in this process
    private static Map sentVersions = new HashMap();

    /**
     * A null context returns before anything is sent. On success, one log is sent per purchase
     * with the overall consume result and, when consumeData has a result for that transaction id,
     * its per-transaction detail code. On failure the crash report is labelled
     * "getRemainTransactions".
     */
    public static void sendConsumeLog(Context context, IAPResult iapResult, final List<Purchase> purchases, final ConsumeData consumeData)
    {
        if (context == null) {
            return;
        }
        if (iapResult.isSuccess())
        {
            if ((purchases == null) || (purchases.size() <= 0)) {
                return;
            }
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // 10 is Android's background thread priority, so this logging thread runs
                    // below normal scheduling priority.
                    android.os.Process.setThreadPriority(10);
                    List<ConsumeData.Result> results = new ArrayList();
                    if (consumeData != null) {
                        results = consumeData.getResults();
                    }
                    // Indexes the per-transaction results by transaction id, so each purchase
                    // below finds its detail code in one lookup; duplicate ids keep the last
                    // result.
                    Map<Long, Object> verifyResultMap = new HashMap();
                    for (ConsumeData.Result result : results) {
                        verifyResultMap.put(result.transactionId, result.result);
                    }
                    for (Purchase purchase : purchases)
                    {
                        Map<String, Object> logInfo = new HashMap();
                        logInfo.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                        if (purchase == null)
                        {
                            Log.i("LogManager", "purchase is null");
                            // A null entry is replaced by an empty PurchaseImpl, so a log is still
                            // sent for it, filled with whatever that default object reports.
                            purchase = new PurchaseImpl();
                        }
                        else
                        {
                            Log.i("LogManager", purchase.toJSONString());
                        }
                        logInfo.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                        logInfo.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                        logInfo.put("marketProductCode", purchase.getProductId());
                        logInfo.put("marketName", purchase.getStoreType());
                        logInfo.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                        logInfo.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
                        if (consumeData != null)
                        {
                            logInfo.put("verifyResultCode", consumeData.getResult());
                            // The long from getTransactionId is boxed to Long here, which matches
                            // the map's Long keys.
                            if (verifyResultMap.containsKey(purchase.getTransactionId())) {
                                logInfo.put("verifyDetailCode", verifyResultMap.get(purchase.getTransactionId()));
                            }
                        }
                        LogImpl.getInstance().sendPlatformLog(500, 50, logInfo);
                    }
                }
            });
            thread.start();
        }
        else
        {
            try
            {
                Class clazz = Class.forName("net.zalvovan.crash.CrashReporter");
                // The method is looked up with the signature (String, String, int, String). invoke
                // is given null as the receiver, so reportPlatformLog must be static.
                Method method = clazz.getDeclaredMethod("reportPlatformLog", new Class[] { String.class, String.class, Integer.TYPE, String.class });
                method.invoke(null, new Object[] { "getRemainTransactions", "IAP_DOMAIN", iapResult.getResponse(), iapResult.getMessage() });
            }
            catch (Exception e) {}
        }
    }

    /**
     * Reports an error to the crash reporter with the given module name and the tag "IAP_DOMAIN".
     * If the class or method cannot be found, or the call fails, the exception is discarded and
     * nothing is reported.
     */
    public static void sendCrashreportPlatformLog(String moduleName, int errorCode, String message)
    {
        try
        {
            Class clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("reportPlatformLog", new Class[] { String.class, String.class, Integer.TYPE, String.class });
            method.invoke(null, new Object[] { moduleName, "IAP_DOMAIN", Integer.valueOf(errorCode), message });
        }
        catch (Exception e) {}
    }

    /**
     * Unlike sendConsumeLog, there is no context check. Each entry carries the purchase state but
     * no verify codes.
     */
    public static void sendGetRemainLog(Context context, IAPResult iapResult, final List<Purchase> purchases)
    {
        if (iapResult.isSuccess())
        {
            if ((purchases == null) || (purchases.size() <= 0)) {
                return;
            }
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (Purchase purchase : purchases)
                    {
                        Map<String, Object> logInfo = new HashMap();
                        logInfo.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                        if (purchase == null)
                        {
                            Log.i("LogManager", "purchase is null");
                            purchase = new PurchaseImpl();
                        }
                        else
                        {
                            Log.i("LogManager", purchase.toJSONString());
                        }
                        logInfo.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                        logInfo.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                        logInfo.put("marketProductCode", purchase.getProductId());
                        logInfo.put("marketName", purchase.getStoreType());
                        logInfo.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                        logInfo.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
                        logInfo.put("marketPurchaseState", purchase.getPurchaseState());
                        LogImpl.getInstance().sendPlatformLog(500, 40, logInfo);
                    }
                }
            });
            thread.start();
        }
        else
        {
            try
            {
                Class clazz = Class.forName("net.zalvovan.crash.CrashReporter");
                Method method = clazz.getDeclaredMethod("reportPlatformLog", new Class[] { String.class, String.class, Integer.TYPE, String.class });
                method.invoke(null, new Object[] { "getRemainTransactions", "IAP_DOMAIN", iapResult.getResponse(), iapResult.getMessage() });
            }
            catch (Exception e) {}
        }
    }

    /**
     * Some field values come from getters and others from keys read out of the purchase data's own
     * JSON. If one of those keys is missing, get throws, the map keeps only the fields put before
     * it, and the log is still sent.
     */
    public static void sendPurchaseRequestLog(Context context, PurchaseData purchaseData, String purchaseType)
    {
        if (context == null) {
            return;
        }
        Map<String, Object> logInfo = new HashMap();
        com.zalvovan.Log.d("LogManager", purchaseData.toJSONString());
        try
        {
            JSONObject object = new JSONObject(purchaseData.toJSONString());
            logInfo.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            logInfo.put("marketProductCode", purchaseData.getProductId());
            logInfo.put("payCurrency", object.get("currencyUnit"));
            logInfo.put("payAmount", object.get("amount"));
            logInfo.put("productType", object.get("productTypeCd"));
            logInfo.put("productCode", object.get("itemId"));
            logInfo.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
            logInfo.put("purchaseType", purchaseType);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        LogImpl.getInstance().sendPlatformLog(500, 30, logInfo);
    }

    /**
     * The result fields are always logged. With purchaseData, the order number and product code
     * come from it while the market fields come from the purchase, or from an empty one if
     * purchase is null. Without purchaseData, every field comes from the purchase and productCode
     * is empty.
     */
    public static void sendPurchaseResponseLog(Context context, IAPResult iapResult, Purchase purchase, PurchaseData purchaseData)
    {
        if (context == null) {
            return;
        }
        Map<String, Object> logInfo = new HashMap();
        logInfo.put("resultCode", iapResult.getResponse());
        logInfo.put("resultMessage", iapResult.getMessage());
        logInfo.put("resultDetailCode", iapResult.getDetailCode());
        logInfo.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        if (purchase == null)
        {
            Log.i("LogManager", "purchase is null");
            purchase = new PurchaseImpl();
        }
        else
        {
            Log.i("LogManager", purchase.toJSONString());
        }
        if (purchaseData != null)
        {
            logInfo.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            logInfo.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            logInfo.put("marketProductCode", purchaseData.getProductId());
            logInfo.put("marketName", purchase.getStoreType());
            logInfo.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            logInfo.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
            try
            {
                JSONObject object = new JSONObject(purchaseData.toJSONString());
                logInfo.put("productCode", object.get("itemId"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            logInfo.put("payOrderNo", Long.toString(purchase.getTransactionId()));
            logInfo.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            logInfo.put("marketProductCode", purchase.getProductId());
            logInfo.put("marketName", purchase.getStoreType());
            logInfo.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            logInfo.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
            logInfo.put("productCode", "");
        }
        LogImpl.getInstance().sendPlatformLog(500, 31, logInfo);
    }

    /**
     * The in-memory map is checked first, so repeat calls for the same name skip even the
     * preferences read for the rest of the process. A null context returns without marking the
     * name.
     */
    public static void sendVersionLog(Context context, String cpName, String cpVersion, String gameCode)
    {
        if (sentVersions.containsKey(cpName)) {
            return;
        }
        if (context == null) {
            return;
        }
        try
        {
            // Skip the log when the stored version is unchanged
            String storedVersion = PreferencesManager.read(context, "iapversions", cpName);
            // read returns "" for a name that was never stored, which never matches a non-empty
            // version, so a name seen for the first time is logged.
            if ((storedVersion != null) && (storedVersion.equalsIgnoreCase(cpVersion)))
            {
                com.zalvovan.Log.d("LogManager", "sdk version not changed : " + cpName + " > " + cpVersion);
                sentVersions.put(cpName, Boolean.valueOf(true));
                return;
            }
        }
        catch (Exception exception)
        {
            // A failed read falls through, and the log is sent as if the version had changed.
            exception.printStackTrace();
        }
        Map<String, Object> versionMap = new HashMap();
        versionMap.put("kitName", cpName);
        versionMap.put("version", cpVersion);
        versionMap.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(6, 1, versionMap);
        com.zalvovan.Log.d("LogManager", "version stored : " + cpName + " > " + cpVersion);
        // Storing the version after sending means a later process sends again only when the
        // version changes. Marking sentVersions afterwards stops a second send within this
        // process.
        PreferencesManager.update(context, "iapversions", cpName, cpVersion);
        sentVersions.put(cpName, Boolean.valueOf(true));
    }
}
