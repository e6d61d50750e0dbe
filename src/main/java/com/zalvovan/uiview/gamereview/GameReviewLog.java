/*
 * Sends review-flow analytics events through LogImpl.sendPlatformLog, each with a category number,
 * an event number and a field map. Review events use category GAMEREVIEW, and every one of them
 * carries "GameCode" from Configuration. The event numbers are 19 when the review view is shown,
 * 20 for a button click, 21 when the good-review view is shown, 22 for a reward success and 23 for
 * a reward failure. sendNewVersion instead uses category SDK_VERSION with event 1, lowercase keys
 * and a game code passed in by the caller.
 */
package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class GameReviewLog {

    /**
     * Category numbers passed as the first argument to sendPlatformLog.
     */
    public static final int GAMEREVIEW = 102;
    public static final int SDK_VERSION = 6;

    /**
     * The button value is logged exactly as given, under "ClickButton".
     */
    public static void clickReviewButton(int button) {
        Map<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("GameCode", Configuration.getGameCode());
        logMap.put("ClickButton", button);

        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 20, logMap);
    }

    public static void rewardFail() {
        Map<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 23, logMap);
    }

    public static void rewardSuccess(String rewardCode) {
        Map<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("GameCode", Configuration.getGameCode());
        logMap.put("RewardCode", rewardCode);

        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 22, logMap);
    }

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("kitName", kitName);
        logMap.put("version", version);
        logMap.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logMap);
    }

    public static void showGoodReviewViewSuccess() {
        Map<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 21, logMap);
    }

    public static void showReviewView() {
        Map<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 19, logMap);
    }
}
