package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Session;

public class GoogleMappingDataManager {
	private static SharedPreferences preference;
	public static final String SETTING_FILENAME = "ZalvovanS.GoogleMapping";

	private static void createPreference(Context context) {
		if (preference == null) {
			preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	private static String getMappingKey(String id) {
		return id + "_mapped";
	}

	public static boolean loadAutoSignCheck(Context context) {
		if (context == null) {
			return false;
		}
		createPreference(context);

		String playerIDKey;
		Session session = Session.getInstance();
		playerIDKey = "checkAutoSignIn_"+ session.getPlayerID();

		return preference.getBoolean(playerIDKey, false);
	}

	public static boolean loadMapping(Context context, String id) {
		if (context == null) {
			return false;
		}
		createPreference(context);

		String key = getMappingKey(id);
		return preference.getBoolean(key, false);
	}

	public static void saveAutoSignCheck(Context context) {
		if(context == null) {
			return;
		}
		createPreference(context);

		Session session = Session.getInstance();
		String playerIDKey = "checkAutoSignIn_"+ session.getPlayerID();

		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(playerIDKey, true);
		editor.apply();
	}

	public static void saveMapping(Context context, String id) {
		if (context == null) {
			return;
		}
		createPreference(context);

		String key = getMappingKey(id);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(key, true);
		editor.apply();
	}
}
