/*
 * Reads log settings by key through SessionImpl and turns them into typed values with fallbacks.
 * Boolean switches check a country-specific key first, then the general key, then a built-in
 * default. The two-argument checks combine a switch with an origin list: on first use,
 * initOriginLog fills the game and platform sets from comma-separated values, and an empty set
 * falls back to a built-in list holding "1-2". URL getters return null for missing or invalid
 * values, the IV and key getters return an empty string, and the save size is scaled by the send
 * count.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalvovan.core.SessionImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LogConfiguration {

    /**
     * These defaults apply only when neither the country-specific key nor the general switch key
     * has a value.
     */
    private static final boolean DEFAULT_USE_DIET_GAME_LOG = false;
    private static final boolean DEFAULT_USE_DIET_PLATFORM_LOG = false;
    /**
     * Fallback origin lists, used whenever the configured list is empty. Each entry has the form
     * "category-type".
     */
    private static final Set<String> DEFAULT_ORIGIN_GAME_LOG = new HashSet<>(Arrays.asList("1-2"));
    private static final Set<String> DEFAULT_ORIGIN_PLATFORM_LOG = new HashSet<>(Arrays.asList("1-2"));
    /**
     * Upper bound on the configured save size before it is multiplied by DEFAULT_SEND_LOG_COUNT.
     */
    private static final int DEFAULT_SAVE_LOG_MAX_SIZE = 1000;
    private static final int DEFAULT_REMOVE_LOG_SIZE = 1000;
    private static final int DEFAULT_SEND_LOG_COUNT = 50;

    private static final String KEY_USE_DIET_GAME_LOG = "useDietGameLog";
    private static final String KEY_USE_DIET_PLATFORM_LOG = "useDietPlatformLog";
    private static final String KEY_USE_DIET_GAME_LOG_IN_COUNTRY = "useDietGameLogInCountry";
    private static final String KEY_USE_DIET_PLATFORM_LOG_IN_COUNTRY = "useDietPlatformLogInCountry";
    private static final String KEY_ORIGIN_GAME_LOG = "originGameLog";
    private static final String KEY_ORIGIN_PLATFORM_LOG = "originPlatformLog";
    private static final String KEY_SAVE_LOG_MAX_SIZE = "saveLogMaxSize";
    private static final String KEY_LOG_URL = "secureLogUrl";
    private static final String KEY_LOG_CONTEXT_URL = "logContextUrl";
    private static final String KEY_MID_ENABLED = "mid";

    /**
     * Filled once by initOriginLog and never cleared, so later changes to the configured lists are
     * not seen.
     */
    private static Set<String> originGameLog = new HashSet<>();

    private static Set<String> originPlatformLog = new HashSet<>();
    /**
     * Becomes true only after both lists have been read, and stops initOriginLog from reading them
     * again.
     */
    private static boolean isInitOriginLog = false;

    static final int LOG_MAX_RETRIES_DEFAULT = 2;
    static final float LOG_MAX_MULTI_DEFAULT = 2.0f;
    static final String REQUEST_QUEUE_TAG = "Log";

    public static boolean isDietGameLog() {
        //국가별 세팅이 있을 경우
        String str = SessionImpl.getInstance().getUrl(KEY_USE_DIET_GAME_LOG_IN_COUNTRY);
        // A non-empty country value wins even if it is not "true". For example, "no" parses to
        // false, and the general key is never checked.
        if (!TextUtils.isEmpty(str)) {
            return Boolean.parseBoolean(str);
        }

        //국가별 세팅이 없을 경우 default 값 적용 및 기본값 제공
        str = SessionImpl.getInstance().getUrl(KEY_USE_DIET_GAME_LOG);

        if (!TextUtils.isEmpty(str)) {
            return Boolean.parseBoolean(str);
        }
        return DEFAULT_USE_DIET_GAME_LOG;

    }

    public static boolean isDietPlatformLog() {
        //국가별 세팅이 있을 경우
        String str = SessionImpl.getInstance().getUrl(KEY_USE_DIET_PLATFORM_LOG_IN_COUNTRY);
        if (!TextUtils.isEmpty(str)) {
            return Boolean.parseBoolean(str);
        }

        //국가별 세팅이 없을 경우 default 값 적용 및 기본값 제공
        str = SessionImpl.getInstance().getUrl(KEY_USE_DIET_PLATFORM_LOG);

        if (!TextUtils.isEmpty(str)) {
            return Boolean.parseBoolean(str);
        }

        return DEFAULT_USE_DIET_PLATFORM_LOG;
    }

    /**
     * @param category
     * @param type
     * @return true if game log diet is on and "category-type" is not in the origin game log list
     */
    public static boolean isDietGameLog(int category, int type) {
        // When the switch is off, this returns false without loading the origin lists.
        if (isDietGameLog()) {
            initOriginLog();
            // Gamelog dietting
            String s = category + "-" + type;
            // With no configured list the default applies. Category 1, type 2 gives "1-2", which
            // is in the default set, so the result is false. Category 3, type 4 gives true.
            if (originGameLog.isEmpty()) {
                return !DEFAULT_ORIGIN_GAME_LOG.contains(s);
            }

            // A configured list replaces the default entirely, so "1-2" is only excluded here if
            // the configured list names it.
            return !originGameLog.contains(s);
        }

        return false;
    }

    /**
     * @param category
     * @param type
     * @return true if platform log diet is on and "category-type" is not in the origin platform log list
     */
    public static boolean isDietPlatformLog(int category, int type) {
        if (isDietPlatformLog()) {
            initOriginLog();
            // Platformlog dietting
            String s = category + "-" + type;
            // Same rule as the game check, but against the platform list and its own default.
            if (originPlatformLog.isEmpty()) {
                return !DEFAULT_ORIGIN_PLATFORM_LOG.contains(s);
            }
            return !originPlatformLog.contains(s);
        }

        return false;
    }

    /**
     * Looks up "IV_" plus the index, for example "IV_0". A missing or empty value yields "" rather
     * than null.
     */
    public static String getIV(int index) {
        String str = SessionImpl.getInstance().getUrl("IV_" + index);
        if (!TextUtils.isEmpty(str)) {
            return str;
        }
        return "";
    }

    public static String getKey(int index) {
        String str = SessionImpl.getInstance().getUrl("KEY_" + index);
        if (!TextUtils.isEmpty(str)) {
            return str;
        }
        return "";
    }

    /**
     * Returns null both when the value is unset and when URLUtil rejects it, so callers cannot
     * tell the two cases apart and must handle null.
     */
    public static String getLogContextUrl() {
        String logUrl = SessionImpl.getInstance().getUrl(KEY_LOG_CONTEXT_URL);
        if (TextUtils.isEmpty(logUrl)) {
            return null;
        }

        if (URLUtil.isValidUrl(logUrl)) {
            return logUrl;
        }

        return null;
    }

    public static String getLogUrl() {
        String logUrl = SessionImpl.getInstance().getUrl(KEY_LOG_URL);
        if (TextUtils.isEmpty(logUrl)) {
            return null;
        }

        if (URLUtil.isValidUrl(logUrl)) {
            return logUrl;
        }

        return null;
    }

    /**
     * Fixed value that is not read from configuration.
     */
    public static int getRemoveLogSize() {
        return DEFAULT_REMOVE_LOG_SIZE;
    }

    /**
     * The configured value is a unit count that gets scaled by DEFAULT_SEND_LOG_COUNT, so the
     * result is always between 50 and 50000.
     */
    public static int getSaveLogMaxSize() {
        String size = SessionImpl.getInstance().getUrl(KEY_SAVE_LOG_MAX_SIZE);
        if (!TextUtils.isEmpty(size)) {
            int intSize;
            try {
                intSize = Integer.parseInt(size);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // An unparsable value such as "abc" gets the largest result, 1000 * 50 = 50000.
                return DEFAULT_SAVE_LOG_MAX_SIZE * DEFAULT_SEND_LOG_COUNT;
            }

            // For example, "0" or "-5" give 50, "20" gives 20 * 50 = 1000, and "5000" is capped at
            // 50000.
            if (intSize < 1) {
                return DEFAULT_SEND_LOG_COUNT;
            } else if (intSize > DEFAULT_SAVE_LOG_MAX_SIZE) {
                return DEFAULT_SAVE_LOG_MAX_SIZE * DEFAULT_SEND_LOG_COUNT;
            } else {
                return intSize * DEFAULT_SEND_LOG_COUNT;
            }
        }

        return DEFAULT_SAVE_LOG_MAX_SIZE * DEFAULT_SEND_LOG_COUNT;
    }

    /**
     * Fixed value that also serves as the multiplier in getSaveLogMaxSize.
     */
    public static int getSendLogCount() {
        return DEFAULT_SEND_LOG_COUNT;
    }

    private static void initOriginLog() {
        // Load the origin game / platform log lists once
        if (!isInitOriginLog) {
            String originGameLogVal = SessionImpl.getInstance().getUrl(KEY_ORIGIN_GAME_LOG);
            if (!TextUtils.isEmpty(originGameLogVal)) {
                // Entries are added as split, with no trimming, so they must match "category-type"
                // exactly. For example, "1-2, 3-4" stores " 3-4".
                String[] originGameLogArr = originGameLogVal.split(",");
                for (int i = 0; i < originGameLogArr.length; i++) {
                    originGameLog.add(originGameLogArr[i]);
                }
            }

            String originPlatformLogVal = SessionImpl.getInstance().getUrl(KEY_ORIGIN_PLATFORM_LOG);

            if (!TextUtils.isEmpty(originPlatformLogVal)) {
                String[] originPlatformtLogArr = originPlatformLogVal.split(",");
                for (int i = 0; i < originPlatformtLogArr.length; i++) {
                    originPlatformLog.add(originPlatformtLogArr[i]);
                }
            }
            // The flag is set even when both values were empty, so a list that is configured later
            // is not picked up.
            isInitOriginLog = true;
        }
    }

    static boolean isMidEnabled() {
        // True only when the value is "true", ignoring case. A missing value gives false.
        return Boolean.parseBoolean(SessionImpl.getInstance().getUrl(KEY_MID_ENABLED));
    }
}
