/*
 * Adds an email-based sign-in channel to the session framework as a single, lazily built instance
 * that acts as a channel, a request handler and a deep-link handler. checkConfiguration reads the
 * client id from manifest metadata. onCreatedSession builds the shared EmailAuthAPI with that id
 * and seeds its token from stored channel data. onSignedSession then hands the current game token
 * to that API. signIn and autoSignIn each build a Request with an action number and a Callback and
 * run it through an Executor over the shared API, turning both the immediate return code and the
 * later Response into Result objects for the caller's listener while saving or wiping stored
 * tokens. Every method that needs emailAuthAPI reports a "not initialized" result until
 * onCreatedSession has run with a non-null application context.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Holds clientId, emailAuthAPI and savedListener as plain instance fields of the one shared
 * instance, so every caller of getInstance reads and writes the same state.
 */
public class EmailAuthV2Impl implements IChannel, IRequest, IDeepLink {

    /**
     * Key passed to Utils.getMetaDataString in checkConfiguration; the same string also appears in
     * the warning logged when no value is found.
     */
    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";
    private static final String TAG = EmailAuthV2Impl.class.getName();
    /**
     * Stays null until checkConfiguration finds an application context, and onCreatedSession
     * passes whatever it holds, possibly null or empty, to the EmailAuthAPI constructor.
     */
    private String clientId;
    /**
     * Null until onCreatedSession runs with a context; each public entry point tests it and maps
     * null to a "not initialized" result or log line.
     */
    private EmailAuthAPI emailAuthAPI;

    // Define version to plug-in
    public static final String VERSION = "4.7.0.1.9";

    // Saved listener for the EmailAuth view
    private Executor.EmailAuthViewListener savedListener;

    /**
     * Holder idiom: the nested class is initialized on the first getInstance call, and class
     * initialization runs only once, so the private constructor builds exactly one instance.
     */
    private static class EmailAuthv2ImplHolder {
        static final EmailAuthV2Impl instance = new EmailAuthV2Impl();
    }

    public static EmailAuthV2Impl getInstance() {
        return EmailAuthv2ImplHolder.instance;
    }

    private EmailAuthV2Impl() {
        Log.i(TAG, "[Plug-in Version] EmailAuth : " +VERSION);
    }

    /**
     * Compares the stored version string with VERSION and writes VERSION back as soon as they
     * differ, so the first call after a change returns true and later calls with the same stored
     * value return false.
     */
    private boolean isNewVersion(Context context) {
        String oldVersion = EmailAuthDataManager.getVersion(context);
        if (!oldVersion.equals(VERSION)) {
            EmailAuthDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    @Override
    public boolean checkConfiguration() {
        // When no application context is available, clientId keeps any value from an earlier call
        // instead of being reset.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }
        if (TextUtils.isEmpty(clientId)) {
            com.zalvovan.Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }
        // Returns true even when the client id is missing; that case only produces a warning, and
        // the empty id flows on into EmailAuthAPI.
        return true;
    }

    @Override
    public void initialize() {

    }

    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    @Override
    public String getCode() {
        // Parsed to the integer 20 by setChannel and sent as the channel code.
        return "20";
    }

    @Override
    public void onCreatedSession() {
        // A null context skips creating emailAuthAPI entirely, which leaves every later call on
        // its "not initialized" path.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            emailAuthAPI = new EmailAuthAPI(context, clientId);

            // Stored values are read under this channel's name ("EmailAuth") from the shared
            // channel store and from the plugin's own store.
            String accessToken = ChannelDataManager.getChannelToken(context, getName());
            String userKey = ChannelDataManager.getConnectedChannelID(context, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(context);

            // The token object is the one held inside emailAuthAPI, and it is changed in place, so
            // later getToken calls see the seeded values.
            final EmailAuthToken token = emailAuthAPI.getToken();
            // Each stored value overrides the token only when present: access token and user key
            // when non-null, expiry only when greater than zero, so a stored expiry of 0 leaves
            // the token's own default.
            if (accessToken != null) {
                token.accessToken = accessToken;
            }

            if (userKey != null) {
                token.userKey = userKey;
            }

            if (expiresIn > 0) {
                token.expiresIn = expiresIn;
            }
        } else {
            com.zalvovan.Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onUpdatedSession(int state) {

    }

    @Override
    public void onSignedSession() {
        // The map gets "gameToken" only when the session holds a non-empty one; an empty map is
        // still passed to setValues.
        Map<String, Object> params = new HashMap<>();
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (!TextUtils.isEmpty(gameToken)) {
            params.put("gameToken", gameToken);
        }
        if (emailAuthAPI != null) {
            emailAuthAPI.setValues(params);
        } else {
            com.zalvovan.Log.e(TAG, "onSignedSession: EmailAuth is not initialized");
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {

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

    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Sends the new-version log at most once per version change, because isNewVersion records
        // VERSION as it answers.
        if (context != null && isNewVersion(context)) {
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // If EmailAuth initialize is failure
        if (emailAuthAPI == null) {
            // All early exits pass an empty connect-option list, and a null listener turns every
            // failure into a silent return.
            if (listener != null) {
                listener.onConnect(new Result(65538, -2002001, "EmailAuth is not initialized"), new ArrayList<>());
            }
            return;
        }
        // If gameToken is empty
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            // Sign-in requires the session to be signed in to the game first; without a game token
            // no request is built.
            if (listener != null) {
                listener.onConnect(new Result(196609, -2002002, "not authenticated"), new ArrayList<>());
            }
            return;
        }

        Request request = new Request();
        // Executor reads this action value; signIn uses 21 and autoSignIn uses 99.
        request.action = 21;

        // The callback reads the emailAuthAPI field when it runs, not when it is created, so it
        // uses whatever instance is current at that moment.
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                // Response callback is null
                if (response == null) {
                    if (listener != null) {
                        Result resultToContent = new Result(65537, -2002102, "response is null");

                        listener.onConnect(resultToContent, new ArrayList<Session.ChannelConnectOption>());
                    }
                    return;
                }

                // If authentication is success
                if (response.resultCode == 0) {
                    // Reads the shared token, so the values the executed request left there are
                    // what gets saved in the channel store.
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    String userKey = emailAuthAPI.getToken().userKey;

                    Context context = ActivityManager.getInstance().getApplicationContext();

                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

                    // On success the listener goes to ChannelManager, which answers it after
                    // looking up player info; this method does not call onConnect itself on that
                    // path.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, listener);
                } else if (response.resultCode == -2021004) {
                    if (listener != null) {
                        Result resultToContent = new Result("NETMARBLES_DOMAIN", 131073, response.resultCode, response.resultMessage);

                        listener.onConnect(resultToContent, new ArrayList<Session.ChannelConnectOption>());
                    }
                }
                // If authentication is failure
                else {
                    // If result code is error
                    if (listener != null) {
                        Result resultToContent = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode, response.resultMessage);

                        listener.onConnect(resultToContent, new ArrayList<Session.ChannelConnectOption>());
                    }
                }
            }
        };

        // A return of 1 means the request was accepted and the outcome will arrive through the
        // callback; any other value is reported here straight away.
        int result = new Executor(request, emailAuthAPI).execute();

        if (result != 1) {
            // -1 reuses the same detail code as the early null check, -2 means the request was
            // rejected as null, and any other value is echoed, so a return of 0 yields the message
            // "execute failure: 0".
            if (result == -1) {
                if (listener != null) {
                    listener.onConnect(new Result(65538, -2002001, "EmailAuth is not initialized"), new ArrayList<>());
                }
            } else if (result == -2) {
                if (listener != null) {
                    listener.onConnect(new Result(196610, -2002103, "request is null"), new ArrayList<>());
                }
            } else {
                if (listener != null) {
                    listener.onConnect(new Result(65537, -2002005, "execute failure: " + result), new ArrayList<>());
                }
            }
        }
    }

    /**
     * Works like signIn, but with a local token-validity check before any request, and every
     * outcome except the request's own success is also sent to EmailAuthLog.autoSignIn with its
     * detail code.
     */
    @Override
    public void autoSignIn(final Session.ChannelSignInListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        if (context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // If EmailAuth initialize is failure
        if (emailAuthAPI == null) {
            // Both the log and the listener receive detail code -2003001, taken from the Result so
            // the two cannot drift apart.
            Result resultToContent = new Result(65538, -2003001, "EmailAuth is not initialized");

            EmailAuthLog.autoSignIn(resultToContent.getDetailCode());
            if (listener != null) {
                listener.onChannelSignIn(resultToContent, getName());
            }

            return;
        }

        // If gameToken is empty
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {

            if (listener != null) {
                listener.onChannelSignIn(new Result(196609, -2003002, "not authenticated"), getName());
            }

            EmailAuthLog.autoSignIn(-2003002);

            return;
        }

        // An invalid token is handled locally: the user sees a toast, the token and both stores
        // are wiped, detail code -2003104 is reported, and no request is executed.
        if (!emailAuthAPI.getToken().isSessionValid()) {

            if (context != null) {
                String emailAddress = EmailAuthDataManager.getEmailAddress(context);
                // The toast text is the stored email address, a newline, then a localized string
                // looked up by resource name through the current activity.
                String msg = ActivityManager.getInstance().getActivity().getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message"));

                Toast.makeText(context, emailAddress + "\n" + msg, Toast.LENGTH_LONG).show();
            }

            // The in-memory token is cleared as well as storage, so getToken and later sign-ins
            // see empty values without a restart.
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            // Empty strings are written here, while signOut writes null for the same channel keys.
            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");

            EmailAuthDataManager.setUserKey(context, "");
            EmailAuthDataManager.setAccessToken(context, "");
            EmailAuthDataManager.setExpiresIn(context, 0);
            EmailAuthDataManager.setEmailAddress(context, "");
            EmailAuthDataManager.setRefreshToken(context, "");

            if (listener != null) {
                listener.onChannelSignIn(new Result(196609, -2003104, "not authenticated EmailAuth"), getName());
            }

            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        Request request = new Request();
        request.action = 99;

        // The failure path of the callback uses this captured context for the toast and for
        // clearing, while the success path fetches the application context again.
        final Context finalContext = context;

        request.callback = new Callback() {

            @Override
            public void onReceived(Response response) {
                // Response callback is null
                if (response == null) {
                    if (listener != null) {
                        Result resultToContent = new Result(65537, -2003102, "response is null");

                        listener.onChannelSignIn(resultToContent, getName());
                    }

                    EmailAuthLog.autoSignIn(-2003102);

                    return;
                }

                // If authentication is success
                if (response.resultCode == 0) {
                    // Unlike signIn, success is reported directly with Result(0, "Success")
                    // instead of going through a player-info lookup.
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    String userKey = emailAuthAPI.getToken().userKey;

                    Context context = ActivityManager.getInstance().getApplicationContext();

                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

                    if (listener != null) {
                        listener.onChannelSignIn(new Result(0, "Success"), getName());
                    }
                }
                // If authentication is failure
                else {

                    // Every failed response shows the toast, whether or not stored data is then
                    // cleared.
                    if (finalContext != null) {

                        String emailAddress = EmailAuthDataManager.getEmailAddress(finalContext);
                        String msg = ActivityManager.getInstance().getActivity().getString(Utils.getStringId(finalContext, "nm_email_auth_auto_signin_fail_message"));

                        Toast.makeText(finalContext, emailAddress + "\n" + msg, Toast.LENGTH_LONG).show();
                    }

                    // Clear stored user info
                    if (response.resultCode == 4001
                            || response.resultCode == 4002
                            || response.resultCode == 4003
                            || response.resultCode == 3005) {
                        // Only the four listed response codes wipe the token and stored data; any
                        // other failure code keeps them, so a later auto sign-in can try the same
                        // token again.
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0;
                        emailAuthAPI.getToken().userKey = "";

                        ChannelDataManager.setChannelToken(finalContext, getName(), "");
                        ChannelDataManager.setConnectedChannelID(finalContext, getName(), "");

                        EmailAuthDataManager.setUserKey(finalContext, "");
                        EmailAuthDataManager.setAccessToken(finalContext, "");
                        EmailAuthDataManager.setExpiresIn(finalContext, 0);
                        EmailAuthDataManager.setEmailAddress(finalContext, "");
                        EmailAuthDataManager.setRefreshToken(finalContext, "");
                    }

                    {
                        // If result code is error
                        if (listener != null) {
                            // The plain braces only scope this block; the error result is always
                            // sent after the optional clearing above.
                            Result resultToContent = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode, response.resultMessage);

                            listener.onChannelSignIn(resultToContent, getName());
                        }
                    }

                }

                // Runs for every non-null response, success included, so a successful auto sign-in
                // logs code 0.
                EmailAuthLog.autoSignIn(response.resultCode);
            }
        };

        // Maps the Executor return the same way as signIn, but with -2003xxx detail codes, and
        // logs each mapped code.
        int result = new Executor(request, emailAuthAPI).execute();

        if (result != 1) {
            if (result == -1) {
                if (listener != null) {
                    listener.onChannelSignIn(new Result(65538, -2003001, "EmailAuth is not initialized"), getName());
                }
                EmailAuthLog.autoSignIn(-2003001);
            } else if (result == -2) {
                if (listener != null) {
                    listener.onChannelSignIn(new Result(196610, -2003103, "request is null"), getName());
                }
                EmailAuthLog.autoSignIn(-2003103);
            } else {
                if (listener != null) {
                    listener.onChannelSignIn(new Result(65537, -2003005, "execute failure: " + result), getName());
                }
                EmailAuthLog.autoSignIn(-2003005);
            }
        }
    }

    /**
     * Links a channel account to the current player through ChannelNetwork; it does not use
     * emailAuthAPI, so it runs even when the plugin is not initialized.
     */
    @Override
    public void setChannel(String userKey, String email, String providerId, final Session.ConnectToChannelListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        String accessToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> params = new HashMap<>();
        // The stored channel token is sent as "channelAccessToken" exactly as read, whatever
        // getChannelToken returns.
        params.put("channelAccessToken", accessToken);

        String mobileGateway = PlatformDetails.INSTANCE.getGateWayUrl();
        String gameID = ConfigurationImpl.getInstance().getGameCode();
        String playerID = SessionImpl.getInstance().getDeviceKey();
        int channelCode = Integer.parseInt(getCode());
        String unKey = Util.getNMDeviceKey();

        // The lambda returns null because it implements a function type that expects a return
        // value; the connect result goes out only through the listener.
        ChannelNetwork.INSTANCE.setChannel(mobileGateway, gameID, userKey, playerID, providerId, channelCode, email, unKey, params, (result, response) -> {
            Result resultToContent;

            // Even on transport success the body's "errorCode" is checked with getInt, so a
            // missing field throws JSONException and produces detail code -3103201.
            if (result.isSuccess()) {
                try {
                    int errorCode = response.getInt("errorCode");

                    if (errorCode == 0) {
                        resultToContent = new Result(0, "Success");
                    }
                    // Response error from NM API Server
                    else {
                        String errorMessage = response.getString("errorMessage");
                        resultToContent = new Result(65538, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultToContent = new Result(196613, -3103201, e.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                }
            } else {
                // On a 65538 failure a non-zero body errorCode takes priority; otherwise the
                // transport detail code is used and the HTTP status is appended, e.g. "msg : 500
                // (…)". Other result codes pass through unchanged with the status appended.
                if (result.getCode() == 65538) {
                    int errorCode = response.optInt("errorCode");

                    if (errorCode != 0) {
                        String errorMessage = response.optString("errorMessage");
                        resultToContent = new Result(65538, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    } else {
                        resultToContent = new Result(65538, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    }
                } else {
                    resultToContent = new Result(result.getCode(), result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                }
            }

            // Every branch above assigns resultToContent, so the listener always receives exactly
            // one result.
            if (listener != null) {
                listener.onConnect(resultToContent, new ArrayList<Session.ChannelConnectOption>());
            }
            return null;
        });
    }

    /**
     * Handles the deep links sent back to this plugin; only the URI path selects the action, and
     * unknown or empty paths are just logged.
     */
    @Override
    public void onDeepLink(Uri uri) {

        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

        if (uri == null) {
            com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");
            return;
        }

        switch (path) {
            // A "/callback" link is reported as a user cancel: a synthetic Response with code -1
            // goes to the saved view listener, and nothing happens if none is registered.
            case "/callback":
                if (savedListener != null) {
                    Response ret = new Response();
                    ret.resultCode = -1;
                    ret.resultMessage = "user cancel";
                    savedListener.onResult(ret);
                }
                break;

            case "/close":
                // getQueryParameter returns null when "closeId" is absent, and that null is passed
                // on to requestClose with a null first argument.
                String closeID = uri.getQueryParameter("closeId");
                WebViewBroadcast.requestClose(null, closeID);
                break;

            default:
                com.zalvovan.Log.w(TAG, "undefined path.");
                break;
        }
    }

    /**
     * Sign-out is local only, with no network request; it reports success whenever the API exists,
     * even if nothing was stored.
     */
    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {

        Result resultToContent;

        if (emailAuthAPI == null) {
            resultToContent = new Result(65538, -2004001, "EmailAuth is not initialized");
        } else {
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            Context context = ActivityManager.getInstance().getApplicationContext();

            // Null is written here for the channel keys and for email and refresh token, while
            // user key and access token get empty strings.
            ChannelDataManager.setChannelToken(context, getName(), null);
            ChannelDataManager.setConnectedChannelID(context, getName(), null);

            EmailAuthDataManager.setUserKey(context, "");
            EmailAuthDataManager.setAccessToken(context, "");
            EmailAuthDataManager.setExpiresIn(context, 0);
            EmailAuthDataManager.setEmailAddress(context, null);
            EmailAuthDataManager.setRefreshToken(context, null);

            // Uses the three-argument Result with an explicit detail code 0, unlike the
            // two-argument success results in the sign-in paths.
            resultToContent = new Result(0, 0, "Success");
        }

        if (listener != null) {
            listener.onDisconnect(resultToContent);
        }
    }

    /**
     * Method to request email auth login, etc
     *
     * @param request the request to run
     */
    public int execute(Request request) {
        // Delegates to emailAuthAPI and returns its code unchanged; -1 is returned only when the
        // API was never created.
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        } else {
            com.zalvovan.Log.e(TAG, "execute: EmailAuth is not initialized");
        }

        return -1;
    }

    /**
     * Returns a new empty map when the plugin is not initialized, so callers always get a map they
     * can read.
     */
    public Map<String, Object> getValues(Set<String> keys) {

        if (emailAuthAPI != null) {
            return emailAuthAPI.getValues(keys);
        } else {
            com.zalvovan.Log.e(TAG, "getValues: EmailAuth is not initialized");
        }

        return new HashMap<>();
    }

    public EmailAuthToken getToken() {
        // When the API is missing, a fresh EmailAuthToken is returned that is not tied to any API,
        // so changes made to it are not kept anywhere.
        if (emailAuthAPI != null) {
            return emailAuthAPI.getToken();
        } else {
            com.zalvovan.Log.e(TAG, "execute: EmailAuth is not initialized");
        }

        return new EmailAuthToken();
    }

    /**
     * Replaces any earlier listener; passing null makes a "/callback" deep link do nothing. The
     * stored listener is not cleared after it is used.
     */
    public void setEmailAuthViewListener(Executor.EmailAuthViewListener listener) {
        savedListener = listener;
    }
}
