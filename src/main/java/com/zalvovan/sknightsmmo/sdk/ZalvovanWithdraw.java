/*
 * Sends account-withdrawal register or cancel requests and a subscription check over HTTP with
 * OkHttp, and reports the withdrawal outcome back to the game. Each request reads the player ID
 * and game token from Session and the game code from ZalvovanS, and picks test or live hosts from
 * isDev. Because isDev starts true, SetZone must run before the requests for them to reach live
 * hosts. PostWithdraw stores the requested action in isAccountWithdrawRegister, and its
 * asynchronous callback passes a result code to sendWithdrawResult. sendWithdrawResult forwards
 * that code and the stored action to the game as a JSON string.
 */
package com.zalvovan.sknightsmmo.sdk;

import android.util.Log;

import com.zalvovan.Session;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ZalvovanWithdraw {
    private final static String TAG = "ZalvovanWithdraw";

    /**
     * Read at the start of each request to choose the URL; only SetZone changes it.
     */
    private boolean isDev = true; // 테스트 서버.

    private ZalvovanS ns = null;
    /**
     * Caches the instance on first success; returns null if getInstance throws or yields null, so
     * a later call retries.
     */
    private ZalvovanS getZalvovanS() {
        try {
            if (ns == null) {
                ns = ZalvovanS.getInstance();
            }
            if (ns != null) {
                return ns;
            }
        } catch (Exception e) {
            Log.d(TAG, "callGameFunction: " + e.getMessage());
            return null;
        }
        return null;
    }

    public static ZalvovanWithdraw getInstance() {
        return Singleton.getInstance();
    }

    /**
     * Holder idiom: the instance is built when this class is first loaded on the first getInstance
     * call, and class initialisation makes that happen once across threads.
     */
    private static class Singleton {
        private static final ZalvovanWithdraw instance = new ZalvovanWithdraw();

        static ZalvovanWithdraw getInstance() {
            return instance;
        }
    }

    /**
     * Holds the action of the most recent PostWithdraw call so the asynchronous result can report
     * which action it answers.
     */
    private boolean isAccountWithdrawRegister = false;

    public void GetSubscription() {
        String url;
        if (isDev) {
            // 테스트 서버
            url = "https://dev-apis.example/subscription-check/v1";
        } else {
            // 라이브 서버
            url = "https://apis.example/subscription-check/v1";
        }

        OkHttpClient httpClient = new OkHttpClient();
        Session sessionobj = Session.getInstance();
        String playerID = sessionobj.getPlayerID();
        String gameCode = getZalvovanS().GetGameCode();
        String accessToken = sessionobj.getGameToken();

        // Produces for example "...v1?playerId=P1&gameCode=G1&gameToken=T1" by plain string
        // joining.
        url = url + "?playerId=" + playerID;
        url = url + "&gameCode=" + gameCode;
        url = url + "&gameToken=" + accessToken;

        //Request 객체 생성 key/value 방식
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        //Async request
        Call call = httpClient.newCall(request);
        // Runs on an OkHttp worker thread; the body is parsed as JSON and a parse error is only
        // printed.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    String responseStr;

                    try {
                        responseStr = responseBody.string();

                        JSONObject responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void PostWithdraw(boolean isRegister) {
        String hostname;
        if (isDev) {
            // 테스트 서버
            hostname = "dev-apis.example/mobileauth/v2";
        } else {
            // 라이브 서버
            hostname = "apis.example/mobileauth/v2";
        }

        Session sessionobj = Session.getInstance();
        String playerID = sessionobj.getPlayerID();
        String accessToken = sessionobj.getGameToken();

        String url = String.format("https://%s/players/%s/withdraw/%s",
                hostname, // hostname
                playerID, // playerid
                isRegister ? "register" : "cancel"); // register인지 cancel인지

        //Request 객체 생성
        OkHttpClient httpClient = new OkHttpClient();
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        // Sends an empty JSON object; the request's inputs travel in the path and headers.
        RequestBody body = RequestBody.create(mediaType, "{}");
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("AccessToken", accessToken)
                .addHeader("GameCode", getZalvovanS().GetGameCode())
                .post(body)
                .build();

        // Set before enqueue so the callback, which may run at any later time, reads the action
        // this request asked for.
        isAccountWithdrawRegister = isRegister;

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "PostWithdraw onFailure: " + e.getMessage());
                // -1 tells the game the request never got an HTTP response, keeping it apart from
                // status codes.
                sendWithdrawResult(-1);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    String responseStr;

                    int responsecode = response.code();

                    // Only a 400 body is read: its "errorCode" replaces the status, so the game
                    // gets e.g. 200 on success or the server's error code on 400; if the body
                    // lacks the field, 400 is kept.
                    if (responsecode == 400) {
                        try {
                            responseStr = responseBody.string();

                            JSONObject responseJson = new JSONObject(responseStr);
                            responsecode = responseJson.getInt("errorCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached only when a body exists; with no body the game receives nothing.
                    sendWithdrawResult(responsecode);
                }
            }
        });
    }

    private void sendWithdrawResult(int responseCode) {
        if (getZalvovanS() != null) {
            JSONObject jsonObject = new JSONObject();
            try {

                // Produces for example {"responseCode":200,"isregister":true}.
                jsonObject.put("responseCode", responseCode);
                jsonObject.put("isregister", isAccountWithdrawRegister);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            getZalvovanS().callGameFunction("SetAccountWithdrawResult", jsonObject.toString());
        }
    }

    public void SetZone(String zone) {
        // Any zone other than "real" selects the test hosts; a null zone throws
        // NullPointerException.
        if (zone.equals("real")) {
            isDev = false;
        } else {
            isDev = true;
        }
    }
}
