/*
 * Connects email-based sign-in to the session framework as a single shared channel object.
 * checkConfiguration reads the client id, onCreatedSession builds the EmailAuthAPI with it and
 * restores the stored access token, user key and expiry, and autoSignIn, signIn, setChannel and
 * signOut then work from that token. The in-memory EmailAuthToken and its saved copies in
 * ChannelDataManager and EmailAuthDataManager are kept in step. A token found invalid or rejected
 * is blanked in both places, and a confirmed token is written back to storage. Callers get results
 * only through listener callbacks, and autoSignIn also sends each outcome code as a platform log
 * event.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class EmailAuthImpl implements IChannel, IRequest {
    private final static String TAG = EmailAuthImpl.class.getName();
    /**
     * Plug-in version string; isNewVersion compares it with the saved one, so the new-version log
     * is sent once after each change of this value.
     */
    private static final String VERSION = "4.7.0.1.9";

    /**
     * Key that checkConfiguration passes to Utils.getMetaDataString to obtain clientId.
     */
    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";
    /**
     * Null until onCreatedSession runs with a non-null application context; most entry points
     * check it and report "not initialized" instead of going on.
     */
    private EmailAuthAPI emailAuthAPI;
    /**
     * Set only by checkConfiguration and read by onCreatedSession, so checkConfiguration has to
     * run first or EmailAuthAPI is built with a null client id.
     */
    private String clientId;

    /**
     * Holder idiom: class initialization creates the single instance once, on the first
     * getInstance call.
     */
    private static class EmailAuthImplHolder {
        static final EmailAuthImpl instance = new EmailAuthImpl();
    }

    /**
     * Private so getInstance is the only way in; logs the plug-in version once, when the instance
     * is created.
     */
    private EmailAuthImpl(){
        Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    public static EmailAuthImpl getInstance() {
        return EmailAuthImplHolder.instance;
    }

    /**
     * Returns true only when the saved version differs from VERSION, and saves VERSION at the same
     * time, so a second call with the same context returns false.
     */
    private boolean isNewVersion(Context context){
        if(!EmailAuthDataManager.getVersion(context).equals(VERSION)){
            EmailAuthDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onUpdatedSession(int i) {

    }

    /**
     * Checks three things in turn: the API exists, the session holds a game token, and the stored
     * token is still valid. Each failure has its own code and is reported to the listener and the
     * log. Only when all pass does it send the access token to the server as request action 16 and
     * let the callback settle the result.
     */
    @Override
    public void autoSignIn(final Session.ChannelSignInListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        // The version check runs only with a non-null context because it writes the new version to
        // storage.
        if(context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())){
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538, -2003001, "EmailAuth is not initialized");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003001);
            return;
        }
        // Auto sign-in needs an already authenticated session; an empty game token stops it before
        // any token is checked.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            if (listener != null) {
                Result result = new Result(196609, -2003002, "not authenticated");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003002);
            return;
        }
        // An invalid token is blanked in memory and in storage, so the next onCreatedSession does
        // not restore it.
        if (!emailAuthAPI.getToken().isSessionValid()) {
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setExpiresIn(context, 0);
            if (listener != null) {
                Result result = new Result(196609, -2003104, "not authenticated EmailAuth");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", emailAuthAPI.getToken().accessToken);

        Request request = new Request();
        request.action = 16;
        request.params = params;
        // Runs when the request finishes; a null response and each server code are mapped to a
        // listener result here instead of in the caller.
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2003102, "response is null");
                        listener.onChannelSignIn(result, getName());
                    }
                    EmailAuthLog.autoSignIn(-2003102);
                } else {
                    if (response.resultCode == 0) {
                        // The confirmed token is read from memory and written to storage, so a
                        // later onCreatedSession restores it.
                        String accessToken = emailAuthAPI.getToken().accessToken;
                        long expiresIn = emailAuthAPI.getToken().expiresIn;
                        String userKey = emailAuthAPI.getToken().userKey;

                        Context context = ActivityManager.getInstance().getApplicationContext();
                        ChannelDataManager.setChannelToken(context, getName(), accessToken);
                        ChannelDataManager.setConnectedChannelID(context, getName(), userKey);
                        EmailAuthDataManager.setExpiresIn(context, expiresIn);
                        if (listener != null) {
                            Result result = new Result(0, "Success");
                            listener.onChannelSignIn(result, getName());
                        }
                    } else if (response.resultCode == 20000 ||
                            response.resultCode == 20007 ||
                            response.resultCode == 30000 ||
                            response.resultCode == -2016104 ||
                            response.resultCode == -2016111) {
                        // the stored token was rejected, so it is cleared
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0;
                        emailAuthAPI.getToken().userKey = "";

                        ChannelDataManager.setChannelToken(context, getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, getName(), "");
                        EmailAuthDataManager.setExpiresIn(context, 0);
                        if (listener != null) {
                            // The server's own code and message are passed through together with
                            // the domain string.
                            Result result = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode, response.resultMessage);
                            listener.onChannelSignIn(result, getName());
                        }
                    } else {
                        // Other server codes are reported the same way but leave the stored token
                        // in place, so a later attempt can reuse it.
                        if (listener != null) {
                            Result result = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode, response.resultMessage);
                            listener.onChannelSignIn(result, getName());
                        }
                    }
                    // Every non-null response logs the server code, including 0 on success.
                    EmailAuthLog.autoSignIn(response.resultCode);
                }
            }
        };

        // A return of 1 leaves reporting to the callback. A return of -1 reuses the
        // not-initialized code and -2 reports a null request. Any other value is reported with the
        // raw number appended; for example, 0 gives "execute failure: 0".
        int result = new Executor(request, emailAuthAPI).execute();
        if (result != 1) {
            if (result == -1) {
                if (listener != null) {
                    Result returnResult = new Result(65538, -2003001, "EmailAuth is not initialized");
                    listener.onChannelSignIn(returnResult, getName());
                }
                EmailAuthLog.autoSignIn(-2003001);
            } else if (result == -2) {
                if (listener != null) {
                    Result returnResult = new Result(196610, -2003103, "request is null");
                    listener.onChannelSignIn(returnResult, getName());
                }
                EmailAuthLog.autoSignIn(-2003103);
            } else {
                if (listener != null) {
                    Result returnResult = new Result(65537, -2003005, "execute failure: " + result);
                    listener.onChannelSignIn(returnResult, getName());
                }
                EmailAuthLog.autoSignIn(-2003005);
            }
        }
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    /**
     * Builds the API and copies the saved values into its token. A null token or user key, or an
     * expiry of 0 or less, leaves the token's default "" or 0, which isSessionValid rejects. With
     * a null context, emailAuthAPI stays null and later calls report "not initialized".
     */
    @Override
    public void onCreatedSession() {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        if (applicationContext != null) {
            emailAuthAPI = new EmailAuthAPI(applicationContext, clientId);
            String accessToken = ChannelDataManager.getChannelToken(applicationContext, getName());
            String userKey = ChannelDataManager.getConnectedChannelID(applicationContext, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(applicationContext);

            EmailAuthToken emailAuthToken = emailAuthAPI.getToken();

            if (accessToken != null) {
                emailAuthToken.accessToken = accessToken;
            }

            if (userKey != null) {
                emailAuthToken.userKey = userKey;
            }

            if (expiresIn > 0) {
                emailAuthToken.expiresIn = expiresIn;
            }
        } else {
            com.zalvovan.Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onSignedSession() {

    }

    /**
     * Sends the saved channel token, the channel code, the user key and the device and game
     * identifiers to the session's auth URL. The listener always receives an empty list.
     */
    @Override
    public void setChannel(final String gameToken, final String deviceKey, String userKey, final Session.ConnectToChannelListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        String channelAccessToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("channelAccessToken", channelAccessToken);

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String message) {
                // A failed transport result is passed to the listener unchanged; only a successful
                // one has its body parsed.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        int resultCode = jsonObject.getInt("resultCode");
                        String resultMessage = jsonObject.getString("resultMessage");
                        // getInt and getString throw if a key is missing, so a body with
                        // resultCode 200 but no errorCode still ends in the JSON failure result
                        // below.
                        int errorCode = jsonObject.getInt("errorCode");

                        // Only resultCode 200 counts as success. Any other value becomes a failure
                        // whose message carries errorCode, resultCode and resultMessage.
                        if (resultCode == 200) {
                            result = new Result(0, "Success");
                        } else {
                            result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed or incomplete body is reported with code 196613 and the
                        // parser's message.
                        result = new Result(196613, e.getMessage());
                    }
                }

                if (listener != null) {
                    listener.onConnect(result, new ArrayList<>());
                }
            }
        };

        String serverUrl = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String deviceId = SessionImpl.getInstance().getDeviceKey();
        String appId = Utils.getAndroidID(context);

        ChannelNetwork.setChannel(parameters, serverUrl, getCode(), userKey, gameCode, gameToken, deviceId, deviceKey, appId, httpAsyncTaskListener);
    }

    /**
     * Runs the same checks as autoSignIn with -2002 codes, but does not ask the server to confirm
     * the token. It saves the token and then passes the listener on to ChannelManager to look up
     * the player by user key.
     */
    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();

        // As in autoSignIn, the version check needs a non-null context because it writes to
        // storage.
        if(applicationContext != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())){
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538, -2002001, "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            if (listener != null) {
                Result result = new Result(196609, -2002002, "not authenticated");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        if (!emailAuthAPI.getToken().isSessionValid()) {
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            ChannelDataManager.setChannelToken(applicationContext, getName(), "");
            ChannelDataManager.setConnectedChannelID(applicationContext, getName(), "");
            EmailAuthDataManager.setExpiresIn(applicationContext, 0);
            if (listener != null) {
                Result result = new Result(196609, -2002104, "not authenticated EmailAuth");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        String accessToken = emailAuthAPI.getToken().accessToken;
        long expiresIn = emailAuthAPI.getToken().expiresIn;
        String userKey = emailAuthAPI.getToken().userKey;

        // The token is saved before the player lookup starts, so it stays stored whatever that
        // lookup returns.
        ChannelDataManager.setChannelToken(applicationContext, getName(), accessToken);
        ChannelDataManager.setConnectedChannelID(applicationContext, getName(), userKey);
        EmailAuthDataManager.setExpiresIn(applicationContext, expiresIn);

        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, listener);
    }

    /**
     * When the API is missing, it reports failure and leaves both memory and storage untouched.
     * Otherwise it blanks the token and reports success without any server call.
     */
    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538, -2004001, "EmailAuth is not initialized");
                listener.onDisconnect(result);
            }

            return;
        }

        emailAuthAPI.getToken().accessToken = "";
        emailAuthAPI.getToken().expiresIn = 0;
        emailAuthAPI.getToken().userKey = "";

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        // Storage is cleared with null here, while the invalid-token paths write "".
        // onCreatedSession skips both null and "" values, so either leaves the token blank.
        ChannelDataManager.setChannelToken(applicationContext, getName(), null);
        ChannelDataManager.setConnectedChannelID(applicationContext, getName(), null);
        EmailAuthDataManager.setExpiresIn(applicationContext, 0);

        if (listener != null) {
            Result result = new Result(0, 0, "Success");
            listener.onDisconnect(result);
        }
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {

    }

    @Override
    public void initialize() {

    }

    /**
     * Used as the storage key in ChannelDataManager and as the channel name in results; changing
     * it would stop saved tokens from being found.
     */
    @Override
    public String getName() {
        return "EmailAuth";
    }

    /**
     * Channel code that setChannel sends to the server.
     */
    @Override
    public String getCode() {
        return "20";
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    @Override
    public void print() {

    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    /**
     * Returns true even when no client id is found and only logs a warning. With a null context,
     * clientId keeps whatever value it had before.
     */
    @Override
    public boolean checkConfiguration() {

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        if (applicationContext != null) {
            clientId = Utils.getMetaDataString(applicationContext, EMAIL_AUTH_CLIENT_ID);
        }

        if (TextUtils.isEmpty(clientId)) {
            com.zalvovan.Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }

        return true;
    }

    /**
     * Passes the request to the API. Without an API it returns -1, the value autoSignIn treats as
     * "not initialized".
     */
    public int execute(Request request) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        } else {
            com.zalvovan.Log.e(TAG, "execute: EmailAuth is not initialized");
        }
        return -1;
    }

    /**
     * Without an API it returns a new blank token that is not stored anywhere, so changes made to
     * it are lost and isSessionValid on it is false.
     */
    public EmailAuthToken getToken() {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getToken();
        } else {
            com.zalvovan.Log.e(TAG, "execute: EmailAuth is not initialized");
        }
        return new EmailAuthToken();
    }

    /**
     * Returns a new empty map when the API is missing, so callers never get null from this method.
     */
    public Map<String, Object> getValues(Set<String> requestSet) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getValues(requestSet);
        } else {
            com.zalvovan.Log.e(TAG, "getValues: EmailAuth is not initialized");
        }
        return new HashMap<String, Object>();
    }
}
