package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GooglePlusDataManager {
	private static SharedPreferences preferences;
	public static final String SETTING_FILENAME = "ZalvovanS.Google";
	public static final String KEY_VERSION = "ZalvovanS.GoogleVersion";

	public static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	public static String getVersion(Context context) {
		if (context == null) {
			return null;
		}
		createPreference(context);

		String version = preferences.getString(KEY_VERSION, "1.0.0");
		return version;
	}

	public static void setVersion(Context context, String version) {
		if (context == null) {
			return;
		}
		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();
		if (TextUtils.isEmpty(version)) {
			editor.remove(KEY_VERSION);
		} else {
			editor.putString(KEY_VERSION, version);
		}
		editor.apply();
	}
}
