/*
 * Posts a JSON body holding the player, game and purchase tokens to a verification URL, then
 * reports one status code to an OnSubscriptionVerifyCallback. setParameters must run before send,
 * because send passes the body field as it stands at that moment. The HttpAsyncTask listener
 * reduces the Result to a code and message, and the inner NetworkCallback turns code 0 into the
 * server's errorCode. The status is stored in a field and then posted through a Handler created in
 * send, so the callback runs on the thread that called send.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionVerifyRequest {

    /**
     * Stays -1 until a response arrives, and each response overwrites it.
     */
    private int status = -1;
    private String url;
    private OnSubscriptionVerifyCallback callback;
    private JSONObject body;

    public SubscriptionVerifyRequest(final String url, OnSubscriptionVerifyCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Returns -999 when the response is empty, is not valid JSON, or has no errorCode; for example
     * {"errorCode":0} yields 0.
     */
    protected int parseErrorCode(final String response) {
        int errorCode = -999;

        if (response != null && response.length() > 0) {
            Log.d("SUBSCRIPTION_VERIFY", "server response : " + response);
            try {
                JSONObject recv = new JSONObject(response);
                if (recv.has("errorCode")) {
                    errorCode = recv.optInt("errorCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorCode;
    }

    public boolean send() {
        // Without a callback no request is made and false is returned.
        if (callback == null) return false;

        // The no-argument Handler binds to the calling thread's Looper, so send must be called on
        // a thread that has one.
        final Handler handler = new Handler();
        final NetworkCallback networkCallback = new NetworkCallback() {
            @Override
            public void onReceive(final int code, final String errorMessage, final String jsonBody) {
                // Code 0 means the transport succeeded, so the status comes from the body's
                // errorCode; any other code is passed through unchanged.
                if (code == 0) {
                    status = parseErrorCode(jsonBody);
                } else {
                    status = code;
                }

                // status is assigned before posting so the runnable reads the new value.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onSubscriptionVerify(status, errorMessage, jsonBody);
                    }
                });
            }
        };

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Content-Type", "application/json");
        task.execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                if (networkCallback != null) {
                    int errorCode;
                    // A nonzero HTTP status takes priority over the result code, so a failed
                    // request with HTTP 500 reports 500. With HTTP status 0, codes 65540 and 65539
                    // get fixed messages in place of result.getMessage().
                    if (!result.isSuccess()) {
                        if (result.getHttpStatusCode() != 0) {
                            errorCode = result.getHttpStatusCode();
                        } else {
                            if (result.getCode() == 65540) {
                                networkCallback.onReceive(result.getCode(), "network timeout", body);
                                return;
                            } else if (result.getCode() == 65539) {
                                networkCallback.onReceive(result.getCode(), "network unavailable", body);
                                return;
                            }
                            errorCode = result.getCode();
                        }
                    } else {
                        // On success the result's own code is used, and only a 0 leads to the body
                        // being parsed.
                        errorCode = result.getCode();
                    }

                    networkCallback.onReceive(errorCode, result.getMessage(), body);
                }
            }
        });
        return true;
    }

    /**
     * Reads the current session and configuration, so it should be called once the session holds
     * the player ID and game token. If a put throws, the body is left partly filled.
     */
    public void setParameters(JSONArray purchaseTokens) {
        body = new JSONObject();

        try {
            body.put("playerId", SessionImpl.getInstance().getPlayerID());
            body.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            body.put("gameToken", SessionImpl.getInstance().getGameToken());
            body.put("purchaseTokens", purchaseTokens);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
