/*
 * Builds requests to the auth server's channel endpoints and hands them to HttpAsyncTask, whose
 * listener receives the response. Each full request method first checks authUrl with checkAuthUrl,
 * which reports the failure to the listener and sends nothing. Otherwise the method appends a
 * fixed path to authUrl, sets an Accept: application/json header and fills a parameter map for
 * execute. The overloads that take an int channel code read authUrl from PlatformDetails and the
 * game code from Configuration, then delegate to the full versions. The class keeps no state
 * besides constants.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** ChannelApi 네트워크 로직 담당
 */
@Deprecated
public class ChannelNetwork
{
    /** 로그 태그 */
    private static final String TAG = ChannelNetwork.class.getName();

    /** 채널 정보 요청 URI */
    private static final String CHANNEL_GET = "/channel/get";

    /**
     * Path appended to authUrl by profiles.
     */
    private static final String PROFILES = "/profiles";


    /** 채널 정보 등록 URI */
    private static final String CHANNEL_SET = "/channel/set";


    @Deprecated
    public static void requestPlayerInfoByChannelID(final String accessToken,
                                                    final String playerId,
                                                    final int channelCode,
                                                    final String channelUserKey,
                                                    final String deviceKey,
                                                    final HttpAsyncTask.HttpAsyncTaskListener listener)
    {
        // Example: channelCode 3 is sent as the string "3". authUrl comes from the "authUrl" entry
        // of PlatformDetails, so an empty entry ends in the checkAuthUrl failure callback.
        requestPlayerInfoByChannelID(PlatformDetails.INSTANCE.get("authUrl"), accessToken, Configuration.getGameCode(), playerId, String.valueOf(channelCode), channelUserKey, deviceKey, listener);
    }

    @Deprecated
    public static void setChannel(Map<String, String> cookies,
                                  final int channelCode,
                                  final String accessToken,
                                  final String playerId,
                                  final String deviceKey,
                                  final String channelUserKey,
                                  final String channelUserToken,
                                  final HttpAsyncTask.HttpAsyncTaskListener listener)
    {
        // Argument order differs from the full overload, which takes gameCode right after
        // accessToken, so match positions carefully when editing either signature.
        setChannel(cookies, PlatformDetails.INSTANCE.get("authUrl"), String.valueOf(channelCode), accessToken, Configuration.getGameCode(), playerId, deviceKey, channelUserKey, channelUserToken, listener);
    }

    @Deprecated
    public static void requestPlayerInfoByChannelID(String authUrl,
                                                    final String accessToken,
                                                    final String gameCode,
                                                    final String playerId,
                                                    final String channelCode,
                                                    final String channelUserKey,
                                                    final String deviceKey,
                                                    final HttpAsyncTask.HttpAsyncTaskListener listener)
    {
        Log.d(TAG, "Request PlayerInfoByChannelID");

        // On a null or empty authUrl the listener has already been called with an error, so the
        // method returns without sending.
        if(!checkAuthUrl(authUrl, listener)) {
            return;
        }

        String url = authUrl + CHANNEL_GET;

        // This read uses GET, while setChannel and profiles use POST; the parameters go to the
        // task through execute.
        HttpAsyncTask ri = new HttpAsyncTask(url, HttpAsyncTask.GET);
        ri.addHeader("Accept", "application/json");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gameToken", accessToken);
        params.put("gameCode", gameCode);
        params.put("playerId", playerId);
        params.put("channelCode", channelCode);
        params.put("channelUserKey", channelUserKey);
        params.put("deviceKey", deviceKey);

        ri.execute(params, listener);
    }

    @Deprecated
    public static void setChannel(Map<String, String> cookies,
                                  String authUrl,
                                  final String channelCode,
                                  final String accessToken,
                                  final String gameCode,
                                  final String playerId,
                                  final String deviceKey,
                                  final String channelUserKey,
                                  final String channelUserToken,
                                  final HttpAsyncTask.HttpAsyncTaskListener listener)
    {
        Log.d(TAG, "Request setChannel");

        if(!checkAuthUrl(authUrl, listener)) {
            return;
        }

        String url = authUrl + CHANNEL_SET;

        HttpAsyncTask ri = new HttpAsyncTask(url, HttpAsyncTask.POST);
        ri.addHeader("Accept", "application/json");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channelCode", channelCode);
        params.put("gameToken", accessToken);
        params.put("gameCode", gameCode);
        params.put("playerId", playerId);
        params.put("deviceKey", deviceKey);
        // Wire names differ from the parameter names: channelUserKey is sent as targetPlayerId and
        // channelUserToken as nmDeviceKey.
        params.put("targetPlayerId", channelUserKey);
        params.put("nmDeviceKey", channelUserToken);

        // Cookies are merged after the fixed fields, so a cookie whose name matches one of them,
        // such as gameCode, replaces that value.
        if(cookies != null) {
            for(String key: cookies.keySet()) {
                params.put(key, cookies.get(key));
            }
        }

        ri.execute(params, listener);
    }

    /**
     * Returns false after calling listener.onReceive on the caller's thread with a Result of code
     * 65538 and a null second argument. The listener must be non-null here, or this path throws.
     */
    private static boolean checkAuthUrl(String authUrl, HttpAsyncTask.HttpAsyncTaskListener listener) {
        if(TextUtils.isEmpty(authUrl)) {
            Result result = new Result(65538, "authUrl is null or empty");
            listener.onReceive(result, null);
            return false;
        }
        return true;
    }

    @Deprecated
    public static void profiles(String authUrl, String playerId, String channelCode, String gameCode, List<String> channelKeys, String accessToken, HttpAsyncTask.HttpAsyncTaskListener listener) {

        Log.d(TAG, "Request profiles");

        if(!checkAuthUrl(authUrl, listener)) {
            return;
        }

        String url = authUrl + PROFILES;

        HttpAsyncTask ri = new HttpAsyncTask(url, HttpAsyncTask.POST);
        ri.addHeader("Accept", "application/json");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gameCode", gameCode);
        params.put("playerId", playerId);
        // A null channelCode leaves the key out of the request instead of sending it.
        if(channelCode != null) {
            params.put("channelCode", channelCode);
        }

        // Joins the keys with commas and no spaces, so [a, b, c] becomes "a,b,c". An empty list
        // sends an empty string, and a null list throws before execute is reached.
        StringBuffer keys = new StringBuffer();
        for(String channelKey: channelKeys) {
            if(keys.length() > 0) {
                keys.append(",");
            }
            keys.append(channelKey);
        }
        params.put("channelKeys", keys.toString());
        params.put("gameToken", accessToken);

        ri.execute(params, listener);
    }
}
