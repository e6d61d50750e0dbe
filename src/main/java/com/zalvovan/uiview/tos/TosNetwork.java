/*
 * Sends terms-of-service HTTP requests through HttpAsyncTask for the LBS agreement, the buy-limit
 * level and COPPA status, and passes each outcome to a caller-supplied listener. Callers supply
 * the base URLs, and each method adds its endpoint path by concatenation or through a format
 * template. registerLBSAgreement wraps postLBSAgreement in its own listener. On errorCode 0 that
 * listener records the agreement through TosDataManager. For two specific result codes it retries
 * after one minute while the session game token is still the same object. The buy-limit and COPPA
 * methods report code 65538 without sending anything when their base URL is empty.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosNetwork {
    private static final String TAG = TosNetwork.class.getCanonicalName();

    static final String BUY_LIMIT_USER = "%s/v1/buylimit/user";
    static final String COPPA_REGISTER = "%s/v1/coppa/register";
    static final String COPPA_STATUS = "%s/v1/coppa/status";
    public static final String LBS_AGREEMENT = "/lbs/agreement";


    /**
     * Returns at once and reports nothing to its caller; the listener below records success or
     * schedules a retry.
     */
    public static void registerLBSAgreement(final String agreementUrl, final String playerId, final String gameCode, final String gameToken) {

        postLBSAgreement(agreementUrl, playerId, gameCode, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
            // The activity is captured when the listener is created, at request time, and is not
            // read again when the response arrives.
            final Activity activity = ActivityManager.getInstance().getActivity();
            @Override
            public void onReceive(Result result, String json) {
                Log.v(TAG, "registerLBSAgreement response : " + json);

                if (result.isSuccess()) {
                    try {
                        JSONObject responseJson = new JSONObject(json);
                        // A missing errorCode defaults to -1, so only an explicit 0 counts as
                        // success.
                        int errorCode = responseJson.optInt("errorCode", -1);
                        if (errorCode != 0) {
                            String errorMessage = responseJson.optString("errorMessage");
                            Log.w(TAG, "ZalvovanS.Tag Server error(" + errorCode + ") : " + errorMessage);
                        } else {
                            // Records the agreement for the session's current player ID, not for
                            // the playerId argument sent in the request.
                            TosDataManager.setServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (65540 == result.getCode() || 65539 == result.getCode()) {
                    // The one-minute wait runs on a new thread so the callback's thread is not
                    // blocked; an interrupt cuts the wait short and the retry goes ahead.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final long RETRY_TIME = 1000L * 60; // retry the lbs register request after 1 minute
                            try {
                                Thread.sleep(RETRY_TIME);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Log.d(TAG, "retry registerLBSAgreement");
                            // == compares references, so the retry runs only while the session
                            // returns the same String object that was passed in. Once the token is
                            // replaced, the chain stops. While it matches, each retry that fails
                            // with those codes schedules another one a minute later.
                            if (SessionImpl.getInstance().getGameToken() == gameToken) {
                                registerLBSAgreement(agreementUrl, playerId, gameCode, gameToken);
                            } else {
                                Log.d(TAG, "retry registerLBSAgreement stopped");
                            }
                        }
                    }).start();
                }
            }
        });
    }
    /**
     * Sends playerId (taken from userKey), gameToken and gameCode as a JSON body with JSON
     * headers; the listener receives the result and the response text.
     */
    public static void postLBSAgreement(String agreementUrl, String userKey, String gameCode, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "post LBS Agreement");

        String function = agreementUrl + LBS_AGREEMENT;
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("playerId", userKey);
            paramJson.put("gameToken", gameToken);
            paramJson.put("gameCode", gameCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(function, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(paramJson, listener);
    }

    /**
     * Reads the agreement with a GET to the same path and passes the same three values as a
     * parameter map instead of a JSON body.
     */
    public static void requestLBSAgreement(String agreementUrl, String userKey, String gameCode, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "request LBS Agreement");


        String function = agreementUrl + LBS_AGREEMENT;
        HttpAsyncTask task = new HttpAsyncTask(function, "GET");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("playerId", userKey);
        params.put("gameToken", gameToken);
        params.put("gameCode", gameCode);
        task.execute(params, listener);
    }
    
    
    
    public static void requestBuyLimitLevel(String buyLimitUrl, String userKey, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestBuyLimitLevel");

        // For an empty or null base URL, the listener is called at once on the caller's thread
        // with code 65538 and null json, so listeners must accept a null body; the COPPA methods
        // do the same.
        if (TextUtils.isEmpty(buyLimitUrl)) {
            listener.onReceive(new Result(65538, "buyLimitUrl is null or empty"), null);
        } else {
            String function = String.format(Locale.US, BUY_LIMIT_USER, buyLimitUrl);
            HttpAsyncTask task = new HttpAsyncTask(function, "GET");
            task.addHeader("Accept", "application/json");

            Map<String, String> params = new HashMap<>();
            params.put("playerId", userKey);
            params.put("gameCode", gameCode);
            task.execute(params, listener);
        }
    }
    /**
     * POSTs gameCode, playerId, the fixed serviceType GAME and the level as decimal text, so 13 is
     * sent as "13".
     */
    public static void registerCoppaStatus(String coppaUrl, String userKey, String gameCode, int mLevel,  HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "registerCoppaStatus");

        if (TextUtils.isEmpty(coppaUrl)) {
            listener.onReceive(new Result(65538, "coppaUrl is null or empty"), null);
        } else {
            String function = String.format(Locale.US, COPPA_REGISTER, coppaUrl);
            HttpAsyncTask task = new HttpAsyncTask(function, "POST");
            task.addHeader("Accept", "application/json");

            Map<String, String> params = new HashMap<>();
            params.put("gameCode", gameCode);
            params.put("serviceType", "GAME");
            params.put("playerId", userKey);
            params.put("level", String.valueOf(mLevel));
            task.execute(params, listener);
        }
    }

    /**
     * Sends a GET for the player's COPPA status in the given game to the formatted status path.
     */
    public static void requestCoppaStatus(String coppaUrl,String userKey, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCoppaStatus");

        if (TextUtils.isEmpty(coppaUrl)) {
            listener.onReceive(new Result(65538, "coppaUrl is null or empty"), null);
        } else {
            String function = String.format(Locale.US, COPPA_STATUS, coppaUrl);
            HttpAsyncTask task = new HttpAsyncTask(function, "GET");
            task.addHeader("Accept", "application/json");

            Map<String, String> params = new HashMap<>();
            params.put("playerId", userKey);
            params.put("gameCode", gameCode);
            task.execute(params, listener);
        }
    }
}
