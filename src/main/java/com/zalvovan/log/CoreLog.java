/*
 * Defines the "Core" logger, which fills each log's default context from the current session, the
 * configuration and the device. Zone and market names are rewritten into shorter codes before they
 * go into the map. makeDefaultContext reads the singletons at call time, so each context reflects
 * whatever session is active at that moment.
 */
package com.zalvovan.log;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class CoreLog extends Logger {

    /**
     * Maps configured market names to short codes. Names that are not listed pass through
     * unchanged.
     */
    public static HashMap<String, String> marketMap = new HashMap<String, String>() {{
            put("googleplay", "GGL");
            put("kakaomarket", "KKM");
            put("kakaoshop", "KKS");
            put("onestore", "TST");
            put("alipay", "ALP");
            put("weixin", "LTC");
            put("qq", "QQ");
            put("baidu", "BID");
            put("huawei", "LHW");
            put("lenovo", "LLV");
    }};

    public CoreLog() {
        super(new LogContext("Core", "4.9.2.1"));
    }

    private CoreLog(@NotNull LogContext logContext) {
        super(logContext);
    }

    private CoreLog(String logName, @NotNull LogContext logContext) {
        super(logName, logContext);
    }

    @Override
    public HashMap<String, Object> makeDefaultContext() {

        String zone = Configuration.getZone();
        // For example, "DEV" or "dev" becomes "cp-dev" and "Real" becomes "prod". Any other zone,
        // including null, is kept as is.
        if ("dev".equalsIgnoreCase(zone)) {
            zone = "cp-dev";
        } else if ("real".equalsIgnoreCase(zone)) {
            zone = "prod";
        }

        String market = Configuration.getMarket();
        // For example, "onestore" becomes "TST". A name such as "GooglePlay" stays as given,
        // because the map lookup is case-sensitive.
        if (market != null && market.length() > 0 && marketMap.containsKey(market)) {
            market = marketMap.get(market);
        }

        // The anonymous HashMap initializer can read only effectively final locals, which is why
        // zone is copied here.
        final String finalZone = zone;
        return new HashMap<String, Object>() {{
            put(LogConst.contextKey("playerId"), SessionImpl.getInstance().getPlayerID());
            put(LogConst.contextKey("worldId"), SessionImpl.getInstance().getWorld());
            put(LogConst.contextKey("region"), SessionImpl.getInstance().getRegion());
            put(LogConst.contextKey("zone"), finalZone);
            put(LogConst.contextKey("language"), ConfigurationImpl.getInstance().getLanguage());
            put(LogConst.contextKey("joinedCountryCode"), SessionImpl.getInstance().getJoinedCountryCode());
            put(LogConst.contextKey("countryCode"), SessionImpl.getInstance().getCountryCode());
            put(LogConst.contextKey("gameCode"), ConfigurationImpl.getInstance().getGameCode());
            // udid is the Android ID read through the application context.
            put(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()));
        }};
    }
}
