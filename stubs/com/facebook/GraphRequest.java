package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Facebook Graph API request (see {@link FacebookSdk}): answers "/me/ids_for_business"
 * for the token's user, whose id in this app is the token's user id; other paths get no answer.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    void run() {
        JSONObject answer = null;
        if ("/me/ids_for_business".equals(graphPath) && accessToken != null) {
            try {
                JSONObject app = new JSONObject().put("id", accessToken.getApplicationId());
                JSONObject id = new JSONObject().put("id", accessToken.getUserId()).put("app", app);
                answer = new JSONObject().put("data", new JSONArray().put(id));
            } catch (JSONException e) {
                answer = null;
            }
        }
        if (callback != null) {
            callback.onCompleted(new GraphResponse(answer));
        }
    }
}
