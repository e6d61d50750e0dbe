/*
 * Builds small key-value maps describing community actions and SDK version reports, then hands
 * them to LogImpl's platform logger tagged with a category code and a detail number. Community
 * events use category 101 with detail numbers 1, 3, 6, 7, 8 and 9. The version report uses
 * category 6 with detail 1, and deep links use category 7777 with detail 1. Each method builds a
 * fresh map per call, so no state is shared between calls.
 */
package com.zalvovan.facebook;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class FacebookLog {

    /**
     * Category codes, passed as the first argument of sendPlatformLog, that group the detail
     * numbers used below.
     */
    public static final int COMMUNITY = 101;
    public static final int SDK_VERSION = 6;
    public static final int FACEBOOK_DEEP_LINK = 7777;

    public static void requestFriends(int playBuddyCount, int unplayBuddyCount, String gameCode, String channelCode) {
        Map<String, Object> context = new HashMap<String, Object>();
        // Counts are stored as boxed Integers under the keys the platform log expects.
        context.put("PlayBuddy_CNT", playBuddyCount);
        context.put("UnplayBuddy_CNT", unplayBuddyCount);
        context.put("GameCode", gameCode);
        context.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 1, context);
    }

    public static void postStatusUpdate(String gameCode, String channelCode) {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("GameCode", gameCode);
        context.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 3, context);
    }

    public static void inviteFriends(int inviteCount, String gameCode, String channelCode) {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("Invite_CNT", inviteCount);
        context.put("GameCode", Configuration.getGameCode());
        context.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 6, context);
    }

    public static void requestMyProfile(String gameCode, String channelCode) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("GameCode", gameCode);
        context.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, context);
    }

    public static void requestInviters(String gameCode, String channelCode) {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("GameCode", gameCode);
        context.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 8, context);
    }

    public static void deleteInviters(String gameCode, String channelCode) {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("GameCode", gameCode);
        context.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 9, context);
    }

    public static void sendNewVersion(String kitName, String currentVersion, String gameCode) {
        Map<String, Object> context = new HashMap<String, Object>();
        // Keys here are lower camel case, unlike the capitalised keys of the community events.
        context.put("kitName", kitName);
        context.put("version", currentVersion);
        context.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, context);
    }

    /**
     * The caller's map is passed through unchanged as the log context.
     */
    public static void sendFacebookDeepLinkLog(Map<String, Object> context) {
        LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, context);
    }
}
