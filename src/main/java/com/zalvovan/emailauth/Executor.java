package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthContents;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an email account request: the account screens (authenticate, account setting, recovery email)
 * and the token check, on the email account server (GMC2 "authUrl"). The answer goes to the request's
 * callback on the UI thread.
 */
public class Executor {
    private static final String TAG = Executor.class.getName();

    // automatic sign-in: checks and renews the stored token
    static final int AUTO_SIGN_IN = 99;

    static final String PATH_AUTHENTICATE = "/emailauth/authenticate";
    static final String PATH_ACCOUNT_SETTING = "/emailauth/account";
    static final String PATH_RECOVERY_EMAIL = "/emailauth/recovery";
    static final String PATH_TOKEN = "/emailauth/token";

    public interface EmailAuthViewListener {
        void onResult(Response response);
    }

    private final Request request;
    private final EmailAuthAPI emailAuthAPI;

    public Executor(Request request, EmailAuthAPI emailAuthAPI) {
        this.request = request;
        this.emailAuthAPI = emailAuthAPI;
    }

    /**
     * @return 1 when the request runs, -1 when EmailAuth is not initialized, -2 when the request is null,
     * -3 for an action that is not run, -4 when there is no activity to show a screen on
     */
    public int execute() {
        if (emailAuthAPI == null) {
            return -1;
        }
        if (request == null) {
            return -2;
        }

        switch (request.action) {
            case EmailAuth.AUTHENTICATE:
                return showPage(PATH_AUTHENTICATE, false);
            case EmailAuth.ACCOUNT_SETTING:
                return showPage(PATH_ACCOUNT_SETTING, true);
            case EmailAuth.SET_RECOVERY_EMAIL:
                return showRecoveryEmail();
            case EmailAuth.REFRESH_ACCESS_TOKEN:
            case AUTO_SIGN_IN:
                refreshToken();
                return 1;
            default:
                Log.w(TAG, "not supported action: " + request.action);
                return -3;
        }
    }

    private int showRecoveryEmail() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            return -4;
        }
        if (!emailAuthAPI.getToken().isSessionValid()) {
            respond(196609, "not authenticated EmailAuth");
            return 1;
        }

        final String emailAddress = EmailAuthDataManager.getEmailAddress(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RecoveryEmailDialog(activity, android.R.style.Theme_Translucent_NoTitleBar, emailAddress, new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        if (response.resultCode == 0) {
                            showPage(PATH_RECOVERY_EMAIL, true);
                        } else {
                            respond(response);
                        }
                    }
                }).show();
            }
        });
        return 1;
    }

    /**
     * Shows an email account page; the signed-in pages get the account's token. The authenticate page
     * closes with the account that signed in, which becomes the token; other pages answer "close".
     */
    private int showPage(String path, boolean signedIn) {
        if (ActivityManager.getInstance().getActivity() == null) {
            return -4;
        }
        final EmailAuthToken token = emailAuthAPI.getToken();
        if (signedIn && !token.isSessionValid()) {
            respond(196609, "not authenticated EmailAuth");
            return 1;
        }
        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        if (TextUtils.isEmpty(authUrl)) {
            respond(-1, "authUrl is null or empty");
            return 1;
        }

        Uri.Builder url = Uri.parse(authUrl + path).buildUpon()
                .appendQueryParameter("clientId", emailAuthAPI.getClientId() == null ? "" : emailAuthAPI.getClientId())
                .appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        if (signedIn) {
            url.appendQueryParameter("userKey", token.userKey).appendQueryParameter("accessToken", token.accessToken);
        }

        final boolean authenticate = !signedIn;
        WebView.contents(new EmailAuthContents(url.build().toString())).listener((state, result) -> {
            if (state == WebViewState.FAILED) {
                respond(result.getResultCode(), result.getMessage());
            } else if (state == WebViewState.CLOSED) {
                if (!authenticate) {
                    respond(0, "close");
                } else if (result.getResultCode() == 1 && result.getData() instanceof Map) {
                    signIn((Map<?, ?>) result.getData());
                } else {
                    respond(-1, "user cancel");
                }
            }
        }).show();
        return 1;
    }

    /** Keeps the account that signed in on the authenticate page. */
    private void signIn(Map<?, ?> resultData) {
        Context context = emailAuthAPI.getContext();
        EmailAuthToken token = emailAuthAPI.getToken();
        token.userKey = String.valueOf(resultData.get("userKey"));
        token.accessToken = String.valueOf(resultData.get("accessToken"));
        try {
            token.expiresIn = Utils.getCurrentTimeMillis() / 1000 + Long.parseLong(String.valueOf(resultData.get("expiresIn")));
        } catch (NumberFormatException e) {
            token.expiresIn = 0;
        }
        EmailAuthDataManager.setUserKey(context, token.userKey);
        EmailAuthDataManager.setAccessToken(context, token.accessToken);
        EmailAuthDataManager.setExpiresIn(context, token.expiresIn);
        EmailAuthDataManager.setRefreshToken(context, String.valueOf(resultData.get("refreshToken")));
        EmailAuthDataManager.setEmailAddress(context, String.valueOf(resultData.get("emailAddress")));

        Map<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : resultData.entrySet()) {
            values.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        emailAuthAPI.setValues(values);

        Response response = new Response();
        response.resultCode = 0;
        response.resultMessage = "success";
        response.resultData = values;
        respond(response);
    }

    /** Renews the access token with the refresh token; the server refuses a token that it did not give. */
    private void refreshToken() {
        final Context context = emailAuthAPI.getContext();
        final EmailAuthToken token = emailAuthAPI.getToken();
        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        if (TextUtils.isEmpty(authUrl)) {
            respond(-1, "authUrl is null or empty");
            return;
        }

        Object accessToken = request.params.get("accessToken");
        Map<String, String> params = new HashMap<String, String>();
        params.put("clientId", emailAuthAPI.getClientId() == null ? "" : emailAuthAPI.getClientId());
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("userKey", token.userKey);
        params.put("accessToken", accessToken == null ? token.accessToken : accessToken.toString());
        params.put("refreshToken", EmailAuthDataManager.getRefreshToken(context));

        HttpAsyncTask task = new HttpAsyncTask(authUrl + PATH_TOKEN, HttpAsyncTask.POST);
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                if (!result.isSuccess()) {
                    respond(result.getCode(), result.getMessage());
                    return;
                }
                try {
                    JSONObject json = new JSONObject(data);
                    int resultCode = json.getInt("resultCode");
                    if (resultCode == 0) {
                        JSONObject resultData = json.getJSONObject("resultData");
                        token.accessToken = resultData.getString("accessToken");
                        token.expiresIn = Utils.getCurrentTimeMillis() / 1000 + resultData.getLong("expiresIn");
                        EmailAuthDataManager.setAccessToken(context, token.accessToken);
                        EmailAuthDataManager.setExpiresIn(context, token.expiresIn);
                    }
                    respond(resultCode, json.optString("resultMessage"));
                } catch (JSONException e) {
                    respond(-1, e.getMessage());
                }
            }
        });
    }

    private void respond(int resultCode, String resultMessage) {
        Response response = new Response();
        response.resultCode = resultCode;
        response.resultMessage = resultMessage;
        respond(response);
    }

    private void respond(final Response response) {
        if (request.callback == null) {
            return;
        }
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            request.callback.onReceived(response);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request.callback.onReceived(response);
            }
        });
    }
}
