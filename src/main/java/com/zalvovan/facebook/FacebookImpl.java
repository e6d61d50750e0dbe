/*
 * Connects the game's session layer to Facebook Login as one channel plug-in, held as a single
 * lazily created instance. signIn either refreshes an existing access token or starts interactive
 * login; a login result comes back through onActivityResult into callbackManager and then
 * facebookCallback, which asks the Graph API for the app-scoped user ID in requestIDsForBusiness.
 * Each successful path stores the channel ID and token through ChannelDataManager and hands the
 * listener to ChannelManager.requestPlayerInfoByChannelID. The pending ConnectToChannelListener
 * lives in a field between signIn and the asynchronous callbacks, and each terminal path reports
 * to it, clears it and unregisters the login callback. The class also binds a channel on the
 * server, maps Facebook IDs to player IDs, logs deferred app-link data, and keeps deprecated
 * methods that only report code 196611.
 */
package com.zalvovan.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvovan.Configuration;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.UtilsDataManager;
import com.zalvovan.util.Utils;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Implements IChannel so the session layer can drive Facebook through the same calls it uses for
 * other channels; callers obtain the object through getInstance rather than the private
 * constructor.
 */
public class FacebookImpl implements IChannel {
    private static final String TAG = FacebookImpl.class.getName();
    /**
     * Plug-in version string, logged when the instance is built and compared by isNewVersion
     * against the value persisted by FacebookDataManager.
     */
    private static final String VERSION = "4.8.0.1.2";
    /**
     * Fully qualified class name probed with Utils.containsClass to detect whether the Facebook
     * SDK is on the classpath; print, autoSignIn, signIn, signOut and onActivityResult check it
     * before touching any SDK class.
     */
    private static final String PACKAGE_NAME = "com.facebook.AccessToken";

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the instance, only on the
     * first getInstance call, and class initialization runs once even under concurrent callers.
     */
    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }

    /**
     * Created once in the constructor and shared by registerCallback in signIn and by
     * onActivityResult, so login results reach facebookCallback only through this same manager.
     */
    private CallbackManager callbackManager;
    /**
     * Listener of the sign-in in progress; set only just before interactive login starts, and set
     * back to null after each report so a later Facebook callback cannot reach a caller that
     * already has its answer.
     */
    private Session.ConnectToChannelListener connectToChannelListener;
    /**
     * Receives the interactive login outcome; success does not report by itself but continues to
     * requestIDsForBusiness, while cancel and error report at once with an empty option list.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.v(TAG, "onSuccess : " + loginResult);

            // The Facebook user ID in the login result is not used here; the channel ID is taken
            // from the /me/ids_for_business lookup instead.
            requestIDsForBusiness();
        }

        @Override
        public void onCancel() {
            Log.v(TAG, "onCancel");

            // The listener may already be null if it was reported on another path, so the cancel
            // is then only logged and the callback still unregistered.
            if (null != connectToChannelListener) {
                Result result = new Result(131073, "onCancel");
                ArrayList<Session.ChannelConnectOption> channelOptions = new ArrayList<Session.ChannelConnectOption>();
                connectToChannelListener.onConnect(result, channelOptions);
                connectToChannelListener = null;
            }

            // Unregistering stops callbackManager from routing further login results here until
            // signIn registers the callback again.
            removeFacebookCallback();
        }

        @Override
        public void onError(FacebookException error) {
            Log.w(TAG, "onError : " + error);

            // The SDK error message is passed through under the FACEBOOK_DOMAIN domain, and the
            // error is logged before the listener is told.
            Result result = new Result("FACEBOOK_DOMAIN", 65538, error.getMessage());
            FacebookLogger.e("[signIn] - " + result.toString(), "FACEBOOK_LOGIN_ERROR", null);

            if (null != connectToChannelListener) {
                ArrayList<Session.ChannelConnectOption> channelOptions = new ArrayList<Session.ChannelConnectOption>();
                connectToChannelListener.onConnect(result, channelOptions);
                connectToChannelListener = null;
            }

            removeFacebookCallback();
        }
    };

    /**
     * Runs once, from the holder class; the CallbackManager must exist before signIn registers the
     * callback or onActivityResult forwards results.
     */
    private FacebookImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] Facebook : " + VERSION);

        // Specify the facebook callback manager.
        callbackManager = CallbackManager.Factory.create();
    }

    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }

    @Override
    public String getCode() {
        // Channel code as a string; setChannel parses it to the integer 1 and requestProfiles
        // sends it unchanged.
        return "1";
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public void print() {
        // Without the SDK class, calling FacebookSdk.getSdkVersion would fail to load, so the
        // method logs and returns first.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.i(TAG, "Not found Facebook SDK");
            return;
        }

        android.util.Log.i(TAG, "Facebook SDK version " + FacebookSdk.getSdkVersion());
    }

    @Override
    public boolean checkConfiguration() {
        // No Facebook-specific settings are checked here, so configuration is always reported as
        // valid.
        return true;
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        // Silent sign-in: it never opens a login screen, so a missing SDK or a missing token is
        // reported straight to the listener.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.e(TAG, "Facebook SDK not found");
            if (channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(new Result(196611, "Facebook SDK not found"), getName());
            }
            return;
        }

        // With no cached token the caller gets code 196609 and nothing else happens; interactive
        // login is only started by signIn.
        if (AccessToken.getCurrentAccessToken() == null) {
            if (channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(new Result(196609, "AccessToken is null"), getName());
            }
        } else {
            // The refresh is asynchronous and either callback may run after this method has
            // returned; success stores the token's own user ID as channel ID and reports code 0,
            // without calling requestPlayerInfoByChannelID as signIn does.
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken newAccessToken) {
                    final String facebookChannelID = newAccessToken.getUserId();
                    final String accessToken = newAccessToken.getToken();

                    Log.v(TAG, "facebookChannelID : " + facebookChannelID);

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    // Both values are stored under the key returned by getName, the same key that
                    // signOut clears and setChannel reads the token from.
                    ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);

                    if (channelSignInListener != null) {
                        channelSignInListener.onChannelSignIn(new Result(0, "Success"), getName());
                    }
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    Log.w(TAG, "OnTokenRefreshFailed : " + exception);
                    FacebookLogger.w("[autoSignIn-refreshCurrentAccessTokenAsync] - " + exception.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                    if (channelSignInListener != null) {
                        Result result = new Result("FACEBOOK_DOMAIN", 65537, exception.getMessage());
                        channelSignInListener.onChannelSignIn(result, getName());
                    }
                }
            });
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        // The version report only runs when an Activity is available; the sign-in below proceeds
        // either way.
        Activity activity = ActivityManager.getInstance().getActivity();

        if (null != activity) {
            Context context = ActivityManager.getInstance().getApplicationContext();

            // isNewVersion also writes VERSION to storage, so the report is sent only on the first
            // signIn after the stored version changes.
            if (isNewVersion(context)) {
                String gameCode = ConfigurationImpl.getInstance().getGameCode();

                FacebookLog.sendNewVersion(getName(), VERSION, gameCode);
            }
        }

        ArrayList<Session.ChannelConnectOption> channelOptions = null;
        Result result = null;

        // The do-while(false) block lets each synchronous failure break to the shared report at
        // the end; branches that start asynchronous work break with result still null, so nothing
        // is reported here for them.
        do {
            if (!Utils.containsClass(PACKAGE_NAME)) {
                Log.e(TAG, "Facebook SDK not found");

                result = new Result(196611, "Facebook SDK not found");
                channelOptions = new ArrayList<Session.ChannelConnectOption>();


                break;
            }
            
            // The SDK must be fully initialized before LoginManager or AccessToken are used;
            // otherwise code 196610 is returned with an empty option list.
            if (!FacebookSdk.isFullyInitialized()) {
                Log.e(TAG, "Facebook SDK is NOT initialized");

                result = new Result(196610, "Facebook SDK is NOT initialized");
                channelOptions = new ArrayList<Session.ChannelConnectOption>();


                break;
            }

            // No cached token: the callback must be registered and the listener stored before
            // login() opens the login screen, because the result comes back through
            // onActivityResult into facebookCallback.
            if (AccessToken.getCurrentAccessToken() == null) {
                LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

                this.connectToChannelListener = connectToChannelListener;

                login();
                
                break;
            }

            // A cached token is refreshed rather than reused; on success the token's user ID, not
            // an app-scoped business ID, becomes the channel ID and the listener goes straight to
            // requestPlayerInfoByChannelID.
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken newAccessToken) {
                    final String facebookChannelID = newAccessToken.getUserId();
                    final String accessToken = newAccessToken.getToken();

                    Log.v(TAG, "facebookChannelID : " + facebookChannelID);

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);

                    ChannelManager.getInstance().requestPlayerInfoByChannelID(
                            getName(), facebookChannelID, connectToChannelListener);
                }

                // A failed refresh is not reported to the caller; it falls back to interactive
                // login with the same registration order as the no-token branch, so the eventual
                // answer still arrives through facebookCallback.
                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    FacebookLogger.w("[signIn-refreshCurrentAccessTokenAsync] - " + exception.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                    LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

                    FacebookImpl.this.connectToChannelListener = connectToChannelListener;

                    login();
                }
            });
        } while (false);

        // Only the missing-SDK and uninitialized-SDK branches set both values, so this is the
        // single place where signIn answers synchronously.
        if(result != null && channelOptions != null ) {
            connectToChannelListener.onConnect(result, channelOptions);
        }
    }

    /**
     * Requests read permissions from Facebook.facebookPermissions and starts the Facebook login
     * Activity on the current foreground Activity.
     */
    private void login() {
        Activity activity = ActivityManager.getInstance().getActivity();

        // Start the facebook single sign-on(SSO) activity.
        List<String> permissions = Facebook.facebookPermissions;
        // When a list is configured, "public_profile" is appended to that same shared list, so it
        // stays there for later calls; for example ["user_friends"] becomes ["user_friends",
        // "public_profile"]. With no list, the default is ["email", "public_profile"].
        if (null != permissions) {
            if (permissions.contains("public_profile")) {
                Log.v(TAG, "public_profile already included");
            } else {
                permissions.add("public_profile");
            }
        } else {
            Log.v(TAG, "facebookPermissions is null");

            permissions = new ArrayList<String>();
            permissions.add("email");
            permissions.add("public_profile");
        }

        // Login runs in another Activity; its result only arrives if the host forwards
        // onActivityResult to this plug-in.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * Initialization and the lifecycle hooks below need no Facebook-specific work and are left
     * empty.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Both option flags are fixed at true for this channel.
     */
    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    /**
     * Stored channel data is cleared before LoginManager.logOut so storage never keeps a token for
     * a logged-out user; code 0 is then reported.
     */
    @Override
    public void signOut(Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            if (null != disconnectFromChannelListener) {
                disconnectFromChannelListener.onDisconnect(new Result(196611, "Facebook SDK not found"));
            }

            return;
        }

        // Reset channel data.
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Writing null for both values removes the connected channel ID and token kept under this
        // channel's name.
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        LoginManager.getInstance().logOut();

        if (null != disconnectFromChannelListener) {
            Result result = new Result(0, "Success");
            disconnectFromChannelListener.onDisconnect(result);
        }
    }

    @Override
    public String getIdKey() {
        return "facebookKey";
    }

    /**
     * Binds a Facebook account to the current player on the gateway; the stored channel token goes
     * in channel_info under "channelAccessToken", separate from the accessToken argument, which is
     * sent as its own parameter.
     */
    @Override
    public void setChannel(String channelID,
                           String accessToken,
                           String nickname,
                           Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // The token read here is whichever one the last successful sign-in stored; after signOut
        // it is null.
        String channelToken = ChannelDataManager.getChannelToken(context, getName());


        Map<String, String> channel_info = new HashMap<String, String>();
        channel_info.put("channelAccessToken", channelToken);

        // The listener is wrapped so the network layer's two-argument callback is turned into a
        // ConnectToChannelListener.onConnect call.
        Function2 resultCallback = getConnectResultCallback(connectToChannelListener);

        String gameCode = Configuration.getGameCode();
        // getCode returns "1", so the channel code sent is the integer 1.
        int channelCode = Integer.parseInt(getCode());
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String androidId = Utils.getAndroidID(context);

        // The request is asynchronous; its outcome reaches the caller only through resultCallback,
        // and this method returns nothing.
        com.zalvovan.auth.ChannelNetwork.INSTANCE.setChannel(
                PlatformDetails.INSTANCE.getGateWayUrl(),
                gameCode,
                channelID,
                deviceKey,
                nickname,
                channelCode,
                accessToken,
                androidId,
                channel_info,
                resultCallback
        );
    }

    /**
     * Adapts the listener to the Kotlin Function2 that the network layer calls; the untyped invoke
     * casts its arguments and delegates to the typed overload below.
     */
    private Function2 getConnectResultCallback(final Session.ConnectToChannelListener connectToChannelListener) {

        return new Function2() {
            @Override
            public Object invoke(Object result, Object data) {
                return invoke((Result) result, (JSONObject) data);
            }

            public Unit invoke(Result result, JSONObject data) {
                Result finalResult = result;

                int resultCode = finalResult.getCode();
                // The server body can override the transport result. With code 0 and a body of
                // {"errorCode":3,"errorMessage":"x"}, the caller gets code 65538 with "errorCode :
                // 3, resultCode : 0, resultMessage : x" in the message; errorCode 0 gives code 0
                // "Success", and a missing errorCode field throws JSONException, which becomes
                // code 196613.
                switch (resultCode) {
                    case 0: {
                        try {
                            int errorCode = data.getInt("errorCode");
                            if (errorCode != 0) {
                                String errorMessage = data.getString("errorMessage");

                                finalResult = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + errorMessage);
                            } else {
                                finalResult = new Result(0, "Success");
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();

                            finalResult = new Result(196613, exception.getMessage());
                            FacebookLogger.w("[setChannel] - " + finalResult.toString(), "FACEBOOK_JSON_PARSING_WARNING", null);
                        }
                        break;
                    }
                    // For code 65538, optInt yields 0 when errorCode is absent, so the original
                    // result is kept unless the body carries a non-zero errorCode, in which case
                    // the message is rebuilt with the server's details.
                    case 65538: {
                        int errorCode = data.optInt("errorCode");
                        if (errorCode != 0) {
                            String errorMessage = data.optString("errorMessage");

                            finalResult = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + errorMessage);
                        }
                        break;
                    }
                    // Any other result code is passed to the listener unchanged.
                    default:
                        break;
                }

                Session.ConnectToChannelListener listener = connectToChannelListener;
                ArrayList<Session.ChannelConnectOption> options = new ArrayList<Session.ChannelConnectOption>();
                // The listener always receives an empty option list from this path.
                listener.onConnect(finalResult, options);

                return null;
            }
        };

    }

    /**
     * Must be called by the host Activity with the login Activity's result; callbackManager then
     * dispatches it to facebookCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    /**
     * Every path that ends a sign-in calls this, so one registered callback serves one signIn
     * attempt.
     */
    private void removeFacebookCallback() {
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) { }

    /**
     * Looks up the user's app-scoped IDs through the Graph API; the batch timeout is in
     * milliseconds, so a configured 30 seconds becomes 30000.
     */
    private void requestIDsForBusiness() {
        final GraphRequestBatch graphRequestBatch = new GraphRequestBatch();
        graphRequestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // The token can be gone by the time the login callback fires; the caller then gets code
        // 196609 and the callback is unregistered.
        if (null == accessToken) {
            if (connectToChannelListener != null) {
                Result result = new Result(196609, "AccessToken is null");
                ArrayList<Session.ChannelConnectOption> channelOptions = new ArrayList<Session.ChannelConnectOption>();
                connectToChannelListener.onConnect(result, channelOptions);
                connectToChannelListener = null;
            }

            removeFacebookCallback();

            return;
        }

        // Set FacebookForBusiness callback.
        GraphRequest graphRequestForBusiness = new GraphRequest(
                accessToken,
                "/me/ids_for_business",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        Log.d(TAG, "/me/ids_for_business callback " + graphResponse);

                        // A missing response or body counts as a Graph failure, code 65538, and
                        // ends the sign-in.
                        if (graphResponse == null || graphResponse.getJSONObject() == null) {
                            Result result = new Result(65538, "Facebook /me/ids_for_business's result is null");
                            FacebookLogger.e("[requestIDsForBusiness] - " + result.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);

                            if (connectToChannelListener != null) {
                                ArrayList<Session.ChannelConnectOption> channelOptions = new ArrayList<Session.ChannelConnectOption>();
                                connectToChannelListener.onConnect(result, channelOptions);
                                connectToChannelListener = null;
                            }

                            removeFacebookCallback();

                            return;
                        }

                        JSONObject jsonObject = graphResponse.getJSONObject();

                        // The token's application ID selects which entry in the response belongs
                        // to this app.
                        String applicationId = accessToken.getApplicationId();

                        try {
                            boolean hasAppScopeUserID = false;

                            // A body without "data" is treated as an error, code 65538, rather
                            // than as an empty list.
                            if (!jsonObject.has("data")) {
                                Result result = new Result(65538, "Facebook error \"data\" is empty");
                                FacebookLogger.e("[requestIDsForBusiness] - " + result.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);

                                ArrayList<Session.ChannelConnectOption> channelOptions = new ArrayList<Session.ChannelConnectOption>();

                                if (null != connectToChannelListener) {
                                    connectToChannelListener.onConnect(result, channelOptions);
                                    connectToChannelListener = null;
                                }

                                removeFacebookCallback();

                                return;
                            }

                            // Each entry must hold an "id" and an "app" object with its own "id";
                            // if either is missing, a JSONException is thrown and the catch below
                            // answers with code 196613.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject dataObject = jsonArray.getJSONObject(index);

                                JSONObject appScopedUserIDObject = dataObject.getJSONObject("app");
                                String appId = appScopedUserIDObject.getString("id");

                                // The first entry whose app ID equals the token's application ID
                                // supplies the channel ID, which is the entry's own "id", and the
                                // method returns right after storing it and handing the listener
                                // on.
                                if (applicationId.equals(appId)) {
                                    hasAppScopeUserID = true;

                                    String facebookChannelID = dataObject.getString("id");
                                    String channelToken = accessToken.getToken();

                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                                    ChannelDataManager.setChannelToken(context, getName(), channelToken);

                                    Log.d(TAG, "Facebook\nchannelID : " + facebookChannelID);

                                    if (connectToChannelListener != null) {
                                        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, connectToChannelListener);
                                        connectToChannelListener = null;
                                    }

                                    removeFacebookCallback();

                                    return;
                                }
                            }

                            // This block is reached only when no entry matched, because a match
                            // returns inside the loop; the token's plain user ID is then used as
                            // channel ID so sign-in can still complete.
                            if (!hasAppScopeUserID) {
                                Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
                                Log.e(TAG, "//                                  ERROR                                   //");
                                Log.e(TAG, "// Your application is not set 'Business API'.                              //");
                                Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
                                Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");

                                String facebookChannelID = accessToken.getUserId();
                                String channelToken = accessToken.getToken();

                                Context context = ActivityManager.getInstance().getApplicationContext();
                                ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                                ChannelDataManager.setChannelToken(context, getName(), channelToken);

                                if (connectToChannelListener != null) {
                                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, connectToChannelListener);
                                    connectToChannelListener = null;
                                }

                                removeFacebookCallback();

                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FacebookLogger.w("[requestIDsForBusiness] - " + e.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                            if (connectToChannelListener != null) {
                                Result result = new Result(196613, "Fail to JSONException");
                                ArrayList<Session.ChannelConnectOption> channelOptions = new ArrayList<Session.ChannelConnectOption>();
                                connectToChannelListener.onConnect(result, channelOptions);
                                connectToChannelListener = null;
                            }
                        }

                        // Reached only from the JSONException path, since every branch inside the
                        // try unregisters and returns on its own.
                        removeFacebookCallback();
                    }
                }
        );

        // The batch holds this single request; executeAsync returns at once and the callback above
        // runs when the response arrives.
        graphRequestBatch.add(graphRequestForBusiness);
        graphRequestBatch.executeAsync();
    }

    /**
     * Maps Facebook channel IDs to player IDs through the auth server; a missing game token, an
     * empty ID list or a missing authUrl is reported synchronously with an empty map, in that
     * order of checks.
     */
    public void requestProfiles(List<String> channelIDList,
                                final Facebook.RequestProfilesListener requestProfilesListener) {
        SessionImpl session = SessionImpl.getInstance();

        Result result = null;
        Map<String, String> playerIDList = null;

        do {
            String gameToken = session.getGameToken();
            // Checked first, so an empty token yields 196609 even when channelIDList is also
            // empty.
            if (TextUtils.isEmpty(gameToken)) {
                result = new Result(196609, "gameToken is null or empty");
                playerIDList = new HashMap<String, String>();

                break;
            }

            if (null == channelIDList || channelIDList.size() <= 0) {
                result = new Result(196610, "channelIDList is null or empty");
                playerIDList = new HashMap<String, String>();

                break;
            }

            final String authUrl = session.getUrl("authUrl");
            if (TextUtils.isEmpty(authUrl)) {
                result = new Result(65538, "authUrl is null or empty");
                playerIDList = new HashMap<String, String>();
            }
            else {
                final String playerID = session.getPlayerID();
                final String channelCode = getCode();
                final String gameCode = Configuration.getGameCode();

                // Asynchronous request; the listener is called from onReceive, and the return
                // after it skips the synchronous report at the end of the method.
                ChannelNetwork.profiles(authUrl, playerID, channelCode, gameCode, channelIDList, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String responseData) {
                        Result newResult = result;
                        Map<String, String> newPlayerIDList = null;

                        if (result.isSuccess()) {
                            JSONArray playersList = null;

                            try {
                                JSONObject jsonObject = new JSONObject(responseData);

                                int resultCode = jsonObject.getInt("resultCode");
                                // The transport result can succeed while the body's resultCode is
                                // not 200; that case is reported as 65538 and onReceive returns
                                // early.
                                if (200 != resultCode) {
                                    if (null != requestProfilesListener) {
                                        newResult = new Result(65538, "Result code : " + resultCode);
                                        newPlayerIDList = new HashMap<String, String>();
                                        requestProfilesListener.onReceived(newResult, newPlayerIDList);
                                    }

                                    return;
                                }

                                JSONObject resultData = jsonObject.getJSONObject("resultData");
                                playersList = resultData.getJSONArray("players");
                            } catch (JSONException exception) {
                                exception.printStackTrace();

                                FacebookLogger.w("[requestProfiles] - " + exception.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                                if (null != requestProfilesListener) {
                                    newResult = new Result(196613, "No players data");
                                    newPlayerIDList = new HashMap<String, String>();
                                    requestProfilesListener.onReceived(newResult, newPlayerIDList);
                                }

                                return;
                            }

                            newPlayerIDList = new HashMap<String, String>();

                            // Builds channelID to playerID pairs, keyed by getIdKey "facebookKey";
                            // entries that are not objects or lack either field are skipped.
                            // Players [{"playerId":"p1","facebookKey":"c1"},{"playerId":"p2"}]
                            // give {"c1":"p1"}.
                            for (int index = 0; index < playersList.length(); ++index) {
                                JSONObject playerObject = playersList.optJSONObject(index);
                                if (null == playerObject) {
                                    continue;
                                }

                                String playerID = playerObject.optString("playerId", null);
                                String channelID = playerObject.optString(getIdKey(), null);
                                if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(channelID)) {
                                    continue;
                                }

                                newPlayerIDList.put(channelID, playerID);
                            }

                            newResult = new Result(0, "Success");
                        }
                        else {
                            // On a transport failure the original result is passed on with an
                            // empty map.
                            newPlayerIDList = new HashMap<String, String>();
                        }

                        if (null != requestProfilesListener) {
                            requestProfilesListener.onReceived(newResult, newPlayerIDList);
                        }
                    }
                });

                return;
            }
        } while (false);

        // Only the three early failure branches reach this line.
        if (null != requestProfilesListener) {
            requestProfilesListener.onReceived(result, playerIDList);
        }
    }

    /**
     * @deprecated
     */
    public void requestMyProfile(Facebook.RequestMyProfileListener requestMyProfileListener) {
        // Kept for source compatibility: like the other deprecated methods below, it does no work
        // and reports code 196611 with an empty payload when a listener is given.
        if (null != requestMyProfileListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            Facebook.FacebookProfile facebookProfile = new Facebook.FacebookProfile();
            requestMyProfileListener.onReceived(result, facebookProfile);
        }
    }

    /**
     * @deprecated
     */
    public void requestInviters(Facebook.RequestInvitersListener requestInvitersListener) {
        if (null != requestInvitersListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            requestInvitersListener.onReceived(result, new ArrayList<>());
        }
    }

    /**
     * @deprecated
     */
    public void deleteInviters(List<String> channelIDlist, Facebook.DeleteInvitersListener deleteInvitersListener) {
        if (null != deleteInvitersListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            deleteInvitersListener.onDelete(result);
        }
    }

    /**
     * @deprecated
     */
    public void inviteFriends(String message, String channelID, final Facebook.InviteFriendsListener inviteFriendsListener) {
        if (null != inviteFriendsListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            inviteFriendsListener.onInvite(result, new ArrayList<>());
        }
    }

    /**
     * @deprecated
     */
    public void requestFBFriends(final Facebook.RequestFriendsListener requestFriendsListener) {
        if (null != requestFriendsListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");

            requestFriendsListener.onReceived(result, new ArrayList<>());
        }
    }

    /**
     * @deprecated
     */
    public void postStatusUpdate(String message, String url, String imageURL, String name, String caption,
                                 String properties, Facebook.PostStatusUpdateListener postStatusUpdateListener) {
        if (null != postStatusUpdateListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            postStatusUpdateListener.onPost(result);
        }
    }

    /**
     * @deprecated
     */
    public void postStatusUpdate(String message, String url, String imageURL, String name, String caption,
                                 Map<String, String> properties, Facebook.PostStatusUpdateListener postStatusUpdateListener) {
        // Same fixed answer as the overload that takes properties as a String.
        if (null != postStatusUpdateListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            postStatusUpdateListener.onPost(result);
        }
    }

    /**
     * @deprecated
     */
    public void postPhoto(String strMesssage, Bitmap bmp, Facebook.PostPhotoListener postPhotoListener) {
        if (null != postPhotoListener) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            postPhotoListener.onPost(result);
        }
    }

    // AppLink
    private static String deepLink = null;
    /**
     * These static fields are written by the deferred app-link callback and read by sendLog; they
     * keep their last values between calls, so a query-parameter failure leaves the campaign
     * fields as they were.
     */
    private static String campaignName = null;
    private static String adSetName = null;
    private static String adName = null;

    /**
     * Builds the attribution log entry from the static fields; google_ad_tracking is 1 when
     * limited ad tracking is enabled and 0 otherwise, and absent campaign values are sent as null.
     */
    private static void sendLog(Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Campaign_Name", campaignName);
        map.put("ADSet_Name", adSetName);
        map.put("AD_Name", adName);
        map.put("match_type", "DeepLink");
        map.put("app_version", Utils.getAppVersion(context));
        map.put("app_name", context.getPackageName());
        map.put("DeepLink", deepLink);
        map.put("src_sdk", getInstance().getName());
        map.put("google_ad_tracking", UtilsDataManager.getIsLimitAdTrackingEnabled(context) ? 1 : 0);

        FacebookLog.sendFacebookDeepLinkLog(map);
    }

    /**
     * Asks the Facebook SDK for a deferred deep link once; when one exists its target URI and
     * campaign query parameters are recorded and logged.
     */
    public void fetchDeferredAppLinkData() {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            Log.e(TAG, "context is null");
            return;
        }

        AppLinkData.fetchDeferredAppLinkData(context,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        // No deferred link or no target URI means nothing is logged and the static
                        // fields stay unchanged.
                        if (null == appLinkData) {
                            return;
                        }

                        Uri targetUri = appLinkData.getTargetUri();
                        if (null == targetUri) {
                            return;
                        }

                        // The full URI is kept even when reading the query parameters below fails.
                        FacebookImpl.deepLink = targetUri.toString();

                        try {
                            // Uri.getQueryParameter throws UnsupportedOperationException for
                            // non-hierarchical URIs such as "mailto:x"; the exception is caught so
                            // the log is still sent with the deep link.
                            FacebookImpl.campaignName = targetUri.getQueryParameter("campaignName");
                            FacebookImpl.adSetName = targetUri.getQueryParameter("adSetName");
                            FacebookImpl.adName = targetUri.getQueryParameter("adName");
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }

                        sendLog(context);
                    }
                }
        );
    }

    /**
     * Returns true only on the first call after VERSION differs from the stored value, because the
     * new version is written before returning; every later call returns false until VERSION
     * changes again.
     */
    boolean isNewVersion(Context context) {
        boolean isNewVersion = false;
        String preVersion = FacebookDataManager.getVersion(context);
        if(!preVersion.equals(VERSION)) {
            // Update new version
            isNewVersion = true;
            FacebookDataManager.setVersion(context, VERSION);
        }
        return isNewVersion;
    }

}
