/*
 * Persists two purchase records in the preferences file named "Preference": a JSON object that
 * maps pending purchase tokens to transaction ids, and a JSON array of stored transactions. Each
 * public method calls initPreferences before touching storage, so callers need no setup step.
 * Transactions are read as a whole list, changed in memory and written back as a whole, so
 * saveTransaction and removeTransactions each run a load, edit and save sequence. Only the raw
 * read and the raw write of "transactions" are held under the class lock; the sequence as a whole
 * is not.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager
{
    /**
     * Reassigned on every call by initPreferences, so it always refers to the file opened from the
     * most recent context.
     */
    private static SharedPreferences preferences = null;

    private static void initPreferences(Context context)
    {
        preferences = PreferencesManager.create(context, "Preference");
    }

    private static JSONObject loadPendingPurchases(Context context)
    {
        if (context == null) {
            return null;
        }
        initPreferences(context);
        // The "{}" default makes a missing entry parse as an empty map instead of failing; only
        // corrupt stored text yields null.
        String data = preferences.getString("pendingPurchases", "{}");
        try
        {
            JSONObject object = new JSONObject(data);
            return object;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static void addInappPendingPurchase(Context context, Purchase purchase)
    {
        if (context == null) {
            return;
        }
        if (purchase == null) {
            return;
        }
        initPreferences(context);
        JSONObject object = loadPendingPurchases(context);
        if (object == null) {
            return;
        }
        try
        {
            // A token that is already present is overwritten, so for a duplicate token only the
            // latest transaction id is kept.
            object.put(purchase.getToken(), purchase.getTransactionId());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Runs even if the put failed, in which case the map read earlier is written back
        // unchanged.
        preferences.edit().putString("pendingPurchases", object.toString()).apply();
    }

    /**
     * Returns the transaction id stored for the token, or 0 when the context, the token or the
     * stored map is missing, or when the token is absent.
     */
    public static long findInappPendingPurchase(Context context, String token)
    {
        if (context == null) {
            return 0L;
        }
        if (TextUtils.isEmpty(token)) {
            return 0L;
        }
        initPreferences(context);
        JSONObject object = loadPendingPurchases(context);
        if (object == null) {
            return 0L;
        }
        return object.optLong(token, 0L);
    }

    /**
     * Returns null for both an absent entry and corrupt JSON; a stored empty array gives an empty
     * list.
     */
    public static List<Purchase> loadTransactions(Context context)
    {
        String data;
        synchronized (DataManager.class)
        {
            initPreferences(context);
            data = preferences.getString("transactions", "");
        }
        if (data.length() == 0) {
            return null;
        }
        try
        {
            List<Purchase> list = new ArrayList();
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                list.add(new PurchaseImpl(object));
            }
            return list;
        }
        catch (JSONException e) {}
        return null;
    }

    /**
     * Removes from storage each stored transaction whose id matches one in removedTransactions,
     * and returns copies of the removed entries rebuilt from their JSON. For each id only the
     * first stored match is taken, and ids with no match are skipped. Returns null when nothing is
     * stored.
     */
    public static List<Purchase> removeTransactions(Context context, List<Purchase> removedTransactions)
    {
        PurchaseImpl clone = null;
        if (context == null) {
            return null;
        }
        initPreferences(context);
        List<Purchase> transactions = loadTransactions(context);
        if ((transactions == null) || (transactions.size() == 0)) {
            return null;
        }

        List<Purchase> outList = new ArrayList();
        for (Purchase removed : removedTransactions)
        {
            long removedId = removed.getTransactionId();
            for (Purchase org : transactions) {
                if (org.getTransactionId() == removedId)
                {
                    try
                    {
                        // Rebuilding through JSON hands the caller a new PurchaseImpl instead of
                        // the element taken out of the list.
                        JSONObject object = PurchaseImpl.getJSONObject(org);
                        clone = new PurchaseImpl(object);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Removing inside the for-each works only because break leaves the inner loop
                    // at once; iterating further after the removal would throw
                    // ConcurrentModificationException.
                    transactions.remove(org);
                    outList.add(clone);
                    break;
                }
            }
        }
        // The list is written back even when no ids matched.
        saveTransactions(context, transactions);
        return outList;
    }

    /**
     * Replaces the whole pending map instead of merging into it, so stored tokens that are absent
     * from pendingMap are dropped.
     */
    public static void saveInappPendingPurchases(Context context, Map<String, Long> pendingMap)
    {
        if (context == null) {
            return;
        }
        if (pendingMap == null) {
            return;
        }
        initPreferences(context);
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Long> entry : pendingMap.entrySet())
        {
            try
            {
                String key = (String)entry.getKey();
                Long val = entry.getValue();
                json.put(key, val);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        preferences.edit().putString("pendingPurchases", json.toString()).apply();
    }

    /**
     * Appends without checking for an entry with the same transaction id, so saving the same
     * purchase twice stores two copies.
     */
    public static void saveTransaction(Context context, Purchase purchase)
    {
        if (context == null) {
            return;
        }
        initPreferences(context);
        List<Purchase> list = loadTransactions(context);
        if (list == null) {
            list = new ArrayList();
        }
        list.add(purchase);
        saveTransactions(context, list);
    }

    public static void saveTransactions(Context context, List<Purchase> transactions)
    {
        String data;
        if (context == null) {
            return;
        }
        if (transactions == null) {
            return;
        }
        // Each purchase is serialized through PurchaseImpl.getJSONObject; a purchase that throws
        // is left out of the saved array.
        JSONArray array = new JSONArray();
        for (Purchase purchase : transactions)
        {
            try
            {
                JSONObject object = PurchaseImpl.getJSONObject(purchase);
                array.put(object);
            }
            catch (JSONException e) {}
        }
        data = array.toString();
        synchronized (DataManager.class)
        {
            initPreferences(context);
            preferences.edit().putString("transactions", data).apply();
        }
    }
}
