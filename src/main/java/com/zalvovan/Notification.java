/*
 * Exposes static entry points for notification data and defines the record that moves between JSON
 * and Java. The count lookup logs its parameter and result around a call into the
 * NotificationManager singleton, while the list lookup delegates to it directly without logging.
 * NotificationDetails is a plain mutable holder: one constructor reads a JSONObject field by
 * field, and toJSONObject writes the same keys back, so the pair round-trips a record except for
 * the filter losses noted on them.
 */
package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.notification.NotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    private static final String TAG = Notification.class.getCanonicalName();

    /**
     * Returns whatever count NotificationManager reports for the given service name; the name is
     * only concatenated into log text here, so a null name is logged as "null" and passed on as
     * null.
     */
    public static int getNewNotificationCount(String serviceName) {
        String parameterLogStr = "Parameters\n" + "serviceName : " + serviceName;
        Log.APICalled("void Notification.getNewNotificationCount()", parameterLogStr);
        Log.d(TAG, parameterLogStr);

        int count = NotificationManager.getInstance().getNewNotificationCount(serviceName);
        String resultStr = "getNewNotificationCount : " + count;
        Log.d(TAG, resultStr);
        Log.APIReturn("void Notification.getNewNotificationCount()", resultStr);

        return count;
    }

    public static List<NotificationDetails> getNotificatonDetailsList() {
        return NotificationManager.getInstance().getNotificationDetailsList();
    }


    public static class NotificationDetails {
        private static final String TAG = NotificationDetails.class.getCanonicalName();

        public long sequence;
        public int type;
        public String serviceCode;
        public String serviceDataKey;
        public long startDate;
        public long endDate;
        /**
         * Maps each filter key to its values and stays null when the JSON has no Filter object,
         * which is what toJSONObject checks to decide whether to emit one.
         */
        public Map<String, List<String>> filter;
        public String extraData;
        public boolean deleted;
        /**
         * Starts as false, so an instance from the empty constructor, or from a null JSON object,
         * counts as unread.
         */
        public boolean read = false;

        public NotificationDetails() {

        }

        /**
         * Missing keys fall back to the org.json opt defaults (0 for numbers, "" for strings,
         * false for booleans) instead of throwing, and a null argument leaves every field at its
         * Java default.
         */
        public NotificationDetails(JSONObject jsonObject) {
            if (jsonObject == null) {
                Log.e(TAG, "jsonObject is null");
                return;
            }
            sequence = jsonObject.optLong("Sequence");
            type = jsonObject.optInt("Type");
            serviceCode = jsonObject.optString("ServiceCode");
            serviceDataKey = jsonObject.optString("ServiceDataKey");
            startDate = jsonObject.optLong("StartDate");
            endDate = jsonObject.optLong("EndDate");
            JSONObject filter = jsonObject.optJSONObject("Filter");
            if (filter != null) {
                Map<String, List<String>> map = new HashMap<>();
                Iterator<String> keys = filter.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A key whose value is not a JSON array is dropped from the map entirely, and
                    // empty strings inside an array are skipped, so {"a":["x",""],"b":"y"} becomes
                    // {a=[x]}.
                    JSONArray array = filter.optJSONArray(key);
                    List<String> list = new ArrayList<>();
                    if (array != null) {
                        int length = array.length();
                        for (int index = 0; index < length; ++index) {
                            String value = array.optString(index);
                            if (!TextUtils.isEmpty(value)) {
                                list.add(value);
                            }
                        }
                        map.put(key, list);
                    }
                }
                this.filter = map;
            }
            this.extraData = jsonObject.optString("ExtraData");
            this.deleted = jsonObject.optBoolean("Deleted");
            this.read = jsonObject.optBoolean("Read");
        }

        /**
         * Writes back the same keys the JSON constructor reads; a JSONException during a put is
         * printed and the partly filled object is still returned.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sequence", this.sequence);
                jsonObject.put("Type", this.type);
                jsonObject.put("ServiceCode", this.serviceCode);
                jsonObject.put("ServiceDataKey", this.serviceDataKey);
                jsonObject.put("StartDate", this.startDate);
                jsonObject.put("EndDate", this.endDate);
                jsonObject.put("Filter", this.filter);
                // Filter entries whose list is null or empty are left out, so a key that parsed to
                // an empty list, such as {"a":[""]}, is lost on a round trip.
                if (this.filter != null) {
                    JSONObject filter = new JSONObject();
                    for (String key : this.filter.keySet()) {
                        List<String> list = this.filter.get(key);
                        if (list != null && list.size() > 0) {
                            JSONArray array = new JSONArray();
                            for (String value : list) {
                                array.put(value);
                            }
                            filter.put(key, array);
                        }
                    }
                    jsonObject.put("Filter", filter);
                }
                jsonObject.put("ExtraData", this.extraData);
                jsonObject.put("Deleted", this.deleted);
                jsonObject.put("Read", this.read);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return "NotificationDetails{" +
                    "sequence=" + sequence +
                    ", type=" + type +
                    ", serviceCode='" + serviceCode + '\'' +
                    ", serviceDataKey='" + serviceDataKey + '\'' +
                    ", startDate=" + startDate +
                    ", endDate=" + endDate +
                    ", filter=" + filter +
                    ", extraData='" + extraData + '\'' +
                    ", deleted='" + deleted + '\'' +
                    ", read='" + read + '\'' +
                    '}';
        }
    }
}
