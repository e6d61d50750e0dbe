/*
 * Stores per-channel tokens and connected channel IDs in a private preferences file, and moves
 * them lazily from an older file. Each key is a fixed prefix plus the channel ID. Both getters
 * read the current file first. Only on a miss do they call the matching getV3 method, which reads
 * the older file and deletes what it found there; the getter then writes that result back through
 * the matching setter. A stored value therefore crosses over once, on its first read, and later
 * reads stay in the current file.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

public class ChannelDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Channel";
    public static final String KEY_CHANNEL_ID = "ZalvovanS.ChannelID";
    public static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken";
    private static final String TAG = ChannelDataManager.class.getName();
    /**
     * Opened once by createPreference and cached for the life of the process; later calls reuse it
     * whatever context they pass.
     */
    private static SharedPreferences preferences = null;
    /**
     * Opened lazily by createV3Preference; its file name equals
     * SessionDataManager.SETTING_FILENAME, so migration reads and deletes entries in that shared
     * file.
     */
    private static SharedPreferences v3Preferences = null;
    public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME,
                    Context.MODE_PRIVATE);
        }
    }

    static void createV3Preference(Context context) {
        if (v3Preferences == null) {
            v3Preferences = context.getSharedPreferences(V3_SETTING_FILENAME,
                    Context.MODE_PRIVATE);
        }
    }

    public static String getChannelToken(Context context, String channelID) {
        if (context == null) {
            return null;
        }

        if (channelID == null) {
            return null;
        }

        createPreference(context);
        // The channel ID is appended with no separator, e.g. channel "42" gives key
        // "ZalvovanS.ChannelToken42"; the older file uses the same layout.
        String key = KEY_CHANNEL_TOKEN + channelID;

        String token = preferences.getString(key, null);
        if (token == null) {
            // On a miss the older value is taken, removed there and copied here. When the older
            // file has nothing, the setter only removes the key, so the miss and the older-file
            // lookup repeat on later calls.
            token = ChannelDataManager.getV3ChannelToken(context, channelID);
            setChannelToken(context, channelID, token);
        }

        return token;
    }

    public static String getConnectedChannelID(Context context, String channelID) {
        if (context == null) {
            return null;
        }

        if (channelID == null) {
            return null;
        }

        createPreference(context);
        String connectedChannelID = preferences.getString(KEY_CHANNEL_ID + channelID, null);
        Log.d(TAG, "v4 " + channelID + ", channelID : " + connectedChannelID);

        if (connectedChannelID == null) {
            connectedChannelID = ChannelDataManager.getV3ChannelID(context, channelID);
            setConnectedChannelID(context, channelID, connectedChannelID);
        }

        return connectedChannelID;
    }

    public static String getV3ChannelID(Context context, String channelID) {
        if (context == null) {
            return null;
        }

        if (v3Preferences == null) {
            createV3Preference(context);
        }
        String key = KEY_CHANNEL_ID + channelID;
        String connectedChannelID = v3Preferences.getString(key, null);

        if (connectedChannelID != null) {
            Log.d(TAG, "v3 " + channelID + ", channelID : " + connectedChannelID);
            // Deleting right after the read makes the move one-way: once setConnectedChannelID has
            // copied it, the older entry is gone; commit finishes the removal before returning.
            v3Preferences.edit().remove(key).commit();
        }

        return connectedChannelID;
    }

    public static String getV3ChannelToken(Context context, String channelID) {
        if (context == null) {
            return null;
        }

        if (v3Preferences == null) {
            createV3Preference(context);
        }

        String key = KEY_CHANNEL_TOKEN + channelID;
        String token = v3Preferences.getString(key, null);

        if (token != null) {
            v3Preferences.edit().remove(key).commit();
        }

        return token;
    }

    public static void setChannelToken(Context context, String channelID, String token) {
        if (context == null) {
            return;
        }

        if (channelID == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        String key = KEY_CHANNEL_TOKEN + channelID;
        // A null or empty token removes the entry instead of storing "", so a later
        // getChannelToken sees a miss and tries the older file again.
        if (TextUtils.isEmpty(token)) {
            editor.remove(key);
        } else {
            editor.putString(key, token);
        }
        editor.commit();
    }

    public static void setConnectedChannelID(
            Context context,
            String channelID,
            String connectedChannelID
    ) {
        if (context == null) {
            return;
        }

        if (channelID == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        String key = KEY_CHANNEL_ID + channelID;
        if (TextUtils.isEmpty(connectedChannelID)) {
            editor.remove(key);
        } else {
            editor.putString(key, connectedChannelID);
        }
        editor.commit();
    }
}
