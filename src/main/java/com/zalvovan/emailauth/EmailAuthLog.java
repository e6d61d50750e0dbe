/*
 * Builds and sends platform log events for the email sign-in flow. Each method puts the game code
 * and its own fields into a new map and passes it to LogImpl.sendPlatformLog. All but
 * sendNewVersion pass LOG_ID with an event number: signIn 52, autoSignIn 53, sendEmail 54,
 * changePassword 56 and setRecoveryEmail 57.
 */
package com.zalvovan.emailauth;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class EmailAuthLog {
    /**
     * The first argument of every event here except sendNewVersion, which passes it second.
     */
    public static final int LOG_ID = 1;
    /**
     * Passed only by sendNewVersion, as the first argument, with LOG_ID second.
     */
    public static final int SDK_VERSION = 6;

    public static void signIn(int resultCode, int type, String uniqueId){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logParam.put("email_login_result", resultCode);
        logParam.put("email_login_type", type);
        logParam.put("email_ui_tid", uniqueId);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 52, logParam);
    }

    /**
     * Same event 52 as the overload above, but without the email_login_type and email_ui_tid keys.
     */
    public static void signIn(int resultCode){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logParam.put("email_login_result", resultCode);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 52, logParam);
    }

    public static void autoSignIn(int resultCode){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logParam.put("email_auto_login_result", resultCode);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 53, logParam);
    }

    public static void sendEmail(int type, String tid, String uniqueId){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logParam.put("email_send_type", type);
        logParam.put("email_tid", tid);
        logParam.put("email_ui_tid", uniqueId);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 54, logParam);
    }

    /**
     * Same event 54 as the overload above, without the email_ui_tid key.
     */
    public static void sendEmail(int type, String tid){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logParam.put("email_send_type", type);
        logParam.put("email_tid", tid);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 54, logParam);
    }

    public static void changePassword(int resultCode, String uniqueId){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logParam.put("email_change_password_result", resultCode);
        logParam.put("email_ui_tid", uniqueId);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 56, logParam);
    }

    public static void setRecoveryEmail(int resultCode, String uniqueId){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logParam.put("email_set_submail_result", resultCode);
        logParam.put("email_ui_tid", uniqueId);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 57, logParam);
    }

    /**
     * Takes the game code as a parameter instead of reading ConfigurationImpl, so the caller
     * supplies it; EmailAuthImpl passes the configured game code.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode){
        Map<String, Object> logParam = new HashMap<String, Object>();
        logParam.put("kitName", kitName);
        logParam.put("version", version);
        logParam.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_ID, logParam);
    }
}
