/*
 * Packs a kit name, version and game code into a map and sends it as a platform log, with
 * SDK_VERSION (6) as the first value and 1 as the second.
 */
package com.zalvovan.log.impl;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class CommonVersionLog {

    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, params);
    }
}
