package com.zalvovan.googleplus;

import com.google.android.gms.games.stats.PlayerStats;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class GooglePlusLog {

	public static final int GOOGLE_PLUS = 1000;
	public static final int ACCOUNT = 1;
	public static final int COMMUNITY = 101;

	public static final int SDK_VERSION = 6;

	// Google Plus								
	public static void playerStats(PlayerStats player) {
		Map<String, Object> logData = new HashMap<String, Object>();
		logData.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
		logData.put("AverageSessionLength", player.getAverageSessionLength());
		logData.put("DaysSinceLastPlayed", player.getDaysSinceLastPlayed());
		logData.put("ChurnProbability", player.getChurnProbability());
		logData.put("NumberOfPurchases", player.getNumberOfPurchases());
		logData.put("NumberOfSessions", player.getNumberOfSessions());
		logData.put("SessionPercentile", player.getSessionPercentile());
		logData.put("SpendPercentile", player.getSpendPercentile());
		logData.put("SpendProbability", player.getSpendProbability());
		logData.put("HighSpenderProbability", player.getHighSpenderProbability());
		logData.put("TotalSpendNext28Days", player.getTotalSpendNext28Days());
		LogImpl.getInstance().sendPlatformLog(GOOGLE_PLUS, ACCOUNT, logData);
	}

	// sdk
	public static void sendNewVersion(String kitName, String version, String gameCode) {
		Map<String, Object> logData = new HashMap<String, Object>();
		logData.put("kitName", kitName);
		logData.put("version", version);
		logData.put("gameCode", gameCode);
		LogImpl.getInstance().sendPlatformLog(SDK_VERSION, ACCOUNT, logData);
	}

	// googleplus
	public static void sendGooglePlusSignInFailLog(int failCnt, String id) {
		Map<String, Object> logData = new HashMap<String, Object>();
		logData.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
		logData.put("FailureCount", failCnt);
		logData.put("GoogleGamesID", id);
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 444, logData);
	}

	// googleplus
	public static void getBuddyList(int playBuddy, int unPlayBuddy, String channelCode) {
		Map<String, Object> logData = new HashMap<String, Object>();
		logData.put("PlayBuddy_CNT", playBuddy);
		logData.put("UnplayBuddy_CNT", unPlayBuddy);
		logData.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
		logData.put("ChannelCode", channelCode);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, ACCOUNT, logData);
	}
	
	// googleplus
	public static void getMyProfile(String channelCode) {
		Map<String, Object> logData = new HashMap<String, Object>();
		logData.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
		logData.put("ChannelCode", channelCode);
		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, logData);
	}
}
