/*
 * Caches SKU lists as JSON in named SharedPreferences files, together with an optional revision
 * number per query type and product. saveSkuList wraps the raw JSON array in an object under
 * "list" and writes it and its revision through one editor. loadSkuList and isSkuList read it back
 * through loadSkuArray, which unwraps that same "list" key. The list key depends only on whether
 * the query type is "ALL" (ignoring case), while the revision key embeds the query type text
 * exactly as given. Each file is opened through PreferencesManager.create.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager
{
    /**
     * PreferencesManager.create returns null for a null context and the default preferences for an
     * empty name, so the name decides which file is used.
     */
    private static SharedPreferences getPreferences(Context context, String preferencesName)
    {
        return PreferencesManager.create(context, preferencesName);
    }

    private static JSONArray loadSkuArray(Context context, String tag, String preferencesName)
    {
        String savedData;
        // Only the raw read is held under the class lock; parsing runs after the lock is released.
        synchronized (CacheManager.class) {
            savedData = getPreferences(context, preferencesName).getString(tag, "");
        }
        // A missing key yields "" through the default, so an absent cache and an empty stored
        // string both return null.
        if (savedData.length() == 0) {
            return null;
        }

        try
        {
            JSONObject object = new JSONObject(savedData);
            // Expects the wrapper written by saveSkuList; unparseable text, or a stored object
            // with no "list" array, throws JSONException and ends in null.
            return object.getJSONArray("list");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the "skulist_<productId>" key, which is the key saveSkuList uses for query types
     * other than "ALL". A stored empty array still counts as true.
     */
    public static boolean isSkuList(Context context, String productId, String preferencesName)
    {
        String tag = "skulist_" + productId;
        JSONArray data = loadSkuArray(context, tag, preferencesName);
        if (data == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns an empty list when nothing is cached, but null when the stored JSON or any element
     * fails to parse. Example: queryType "all" and productId "p1" read the key
     * "skulist_signIn_p1".
     */
    public static List<IAPSku> loadSkuList(Context context, String productId, String preferencesName, String queryType)
    {
        try
        {
            List<IAPSku> list = new ArrayList();
            String tag = (queryType.equalsIgnoreCase("ALL") ? "skulist_signIn" : "skulist") + "_" + productId;
            JSONArray data = loadSkuArray(context, tag, preferencesName);
            if (data != null)
            {
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject object = data.getJSONObject(i);
                    list.add(new IAPSku(object));
                }
                return list;
            }
            return list;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 both for invalid arguments and for a revision that was never saved, because
     * saveSkuList does not store a zero revision.
     */
    public static long loadSkuListRevision(Context context, String productId, String preferencesName, String queryType)
    {
        if ((context == null) || (TextUtils.isEmpty(preferencesName)) || (TextUtils.isEmpty(queryType))) {
            return 0L;
        }

        // Example: queryType "ALL" and productId "p1" give "skulist_revision_ALL_p1". Case is kept
        // here, so "all" and "ALL" revisions are separate keys, although both map to the same list
        // key.
        String tag = "skulist_revision_" + queryType + "_" + productId;
        SharedPreferences preferences = getPreferences(context, preferencesName);
        return preferences.getLong(tag, 0);
    }

    public static void removeRevision(Context context, String productId, String preferencesName, String queryType)
    {
        if ((context == null) || (TextUtils.isEmpty(preferencesName)) || (TextUtils.isEmpty(queryType))) {
            return;
        }

        String tag = "skulist_revision_" + queryType + "_" + productId;
        SharedPreferences preferences = getPreferences(context, preferencesName);
        // Returns early so no editor is opened when there is nothing to remove.
        if (!preferences.contains(tag)) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(tag);
        editor.apply();
    }

    /**
     * data must be a JSON array string. If it does not parse, nothing is written: neither the list
     * nor the revision.
     */
    public static void saveSkuList(Context context, String productId, String preferencesName, String queryType, String data, long revision)
    {
        if ((context == null) || (TextUtils.isEmpty(preferencesName)) || (TextUtils.isEmpty(queryType))) {
            return;
        }
        JSONObject object = new JSONObject();
        try
        {
            JSONArray array = new JSONArray(data);
            object.put("list", array);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }
        String tag = (queryType.equalsIgnoreCase("ALL") ? "skulist_signIn" : "skulist") + "_" + productId;

        SharedPreferences preferences = getPreferences(context, preferencesName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(tag, object.toString());
        // A zero revision leaves any earlier stored revision in place, because that key is neither
        // overwritten nor removed here.
        if (revision != 0L)
        {
            String revisionTag = "skulist_revision_" + queryType + "_" + productId;
            editor.putLong(revisionTag, revision);
        }
        else
        {
            Log.d("CacheManager", "iapUseRevision is false. revision is not saved.");
        }
        // The list and the revision are committed together by this one asynchronous apply.
        editor.apply();
    }
}
