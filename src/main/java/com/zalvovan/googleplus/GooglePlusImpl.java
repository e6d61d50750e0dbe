package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.zalvovan.Configuration;
import com.zalvovan.GooglePlus;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;


/**
 * The "GooglePlus" channel plugin (named in res/xml/nmplugin.xml): signs in with the Google account and
 * its Play Games player through {@link GoogleAuth}; the player id is the channel ID, the server auth
 * code the channel token that the gateway checks.
 */
public class GooglePlusImpl implements IChannel {
    private static final String TAG = GooglePlusImpl.class.getName();
    private static final String VERSION = "4.9.0.1.1";

    // request codes handed to GoogleAuth and given back with its answer
    private static final int REQUEST_CONNECT = 0;
    private static final int REQUEST_AUTHENTICATE = 1;

    private GoogleAuth googleAuth;

    private static class GooglePlusImplHolder {
        static final GooglePlusImpl instance = new GooglePlusImpl();
    }

    private GooglePlusImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] GooglePlus : " + VERSION);
    }

    public static GooglePlusImpl getInstance() {
        return GooglePlusImplHolder.instance;
    }

    private GoogleAuth getGoogleAuth(Activity activity) {
        if (googleAuth == null || googleAuth.activity != activity) {
            googleAuth = new GoogleAuth(activity, GooglePlus.getAddPlusScope());
        }
        return googleAuth;
    }

    private static Result toResult(int statusCode, String message) {
        if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            return new Result(131073, "onCancel");
        }
        return new Result("GOOGLE_DOMAIN", 65538, statusCode, message);
    }

    @Override
    public String getCode() {
        return "2";
    }

    @Override
    public String getName() {
        return GooglePlus.CHANNEL_NAME;
    }

    @Override
    public String getIdKey() {
        return "googleKey";
    }

    @Override
    public void initialize() {
    }

    @Override
    public void print() {
        android.util.Log.i(TAG, "GooglePlus plug-in version " + VERSION);
    }

    @Override
    public boolean checkConfiguration() {
        return true;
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
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            listener.onConnect(new Result(196610, "Activity is null"), new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        if (isNewVersion(activity.getApplicationContext())) {
            GooglePlusLog.sendNewVersion(getName(), VERSION, Configuration.getGameCode());
        }

        getGoogleAuth(activity).signIn(REQUEST_CONNECT, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, String gamerId, String authCode, String googleUserId) {
                Context context = activity.getApplicationContext();
                ChannelDataManager.setConnectedChannelID(context, getName(), gamerId);
                ChannelDataManager.setChannelToken(context, getName(), authCode);

                ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), gamerId, listener);
            }

            @Override
            public void onConnectionFailed(int requestCode, int statusCode, String message) {
                listener.onConnect(toResult(statusCode, message), new ArrayList<Session.ChannelConnectOption>());
            }
        });
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        GoogleSignInAccount account = activity == null ? null : GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            if (listener != null) {
                listener.onChannelSignIn(new Result(196609, "Google account is not signed in"), getName());
            }
            return;
        }

        Games.getPlayersClient(activity, account).getCurrentPlayer().addOnCompleteListener(task -> {
            Result result;
            if (!task.isSuccessful()) {
                Exception e = task.getException();
                int statusCode = e instanceof ApiException ? ((ApiException) e).getStatusCode() : 65538;
                result = new Result("GOOGLE_DOMAIN", 65537, statusCode, e == null ? "" : e.getMessage());
            } else if (task.getResult().getPlayerId().equals(ChannelDataManager.getConnectedChannelID(activity, getName()))) {
                result = new Result(0, "Success");
            } else {
                result = new Result(196609, "Another Google account is signed in");
            }
            if (listener != null) {
                listener.onChannelSignIn(result, getName());
            }
        });
    }

    @Override
    public void signOut(final Session.DisconnectFromChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        GoogleAuth.SignOutListener signOutListener = new GoogleAuth.SignOutListener() {
            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onDisconnect(new Result(0, "Success"));
                }
            }
        };

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            signOutListener.onComplete();
        } else {
            getGoogleAuth(activity).signOut(signOutListener);
        }
    }

    @Override
    public void setChannel(String playerID, String targetPlayerID, String gameToken, final Session.ConnectToChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        Map<String, String> channelInfo = new HashMap<String, String>();
        channelInfo.put("channelAccessToken", ChannelDataManager.getChannelToken(context, getName()));

        com.zalvovan.auth.ChannelNetwork.INSTANCE.setChannel(
                PlatformDetails.INSTANCE.getGateWayUrl(),
                Configuration.getGameCode(),
                playerID,
                SessionImpl.getInstance().getDeviceKey(),
                gameToken,
                Integer.parseInt(getCode()),
                targetPlayerID,
                Utils.getAndroidID(context),
                channelInfo,
                (result, data) -> {
                    Result finalResult = result;
                    int errorCode = data.optInt("errorCode", -1);
                    if ((result.isSuccess() || result.getCode() == 65538) && errorCode != 0) {
                        finalResult = new Result(65538, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + data.optString("errorMessage"));
                    }
                    listener.onConnect(finalResult, new ArrayList<Session.ChannelConnectOption>());
                    return null;
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (googleAuth != null) {
            googleAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    public void authenticate(Activity activity, final GooglePlus.AuthenticateListener listener) {
        getGoogleAuth(activity).signIn(REQUEST_AUTHENTICATE, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, String gamerId, String authCode, String googleUserId) {
                listener.onAuthenticated(new Result(0, "Success"));
            }

            @Override
            public void onConnectionFailed(int requestCode, int statusCode, String message) {
                listener.onAuthenticated(toResult(statusCode, message));
            }
        });
    }

    /**
     * @deprecated Google sign-in gives no connection hint.
     */
    public Bundle getConnectionHint() {
        return null;
    }

    /**
     * @deprecated Google sign-in uses no GoogleApiClient.
     */
    public GoogleApiClient getGooglePlusClient() {
        return null;
    }

    /**
     * @deprecated
     */
    public void requestFriends(Context context, GooglePlus.RequestFriendsListener listener) {
        listener.onReceived(new Result(196611, "deprecated"), new ArrayList<GooglePlus.GooglePlusProfile>(), new ArrayList<GooglePlus.GooglePlusProfile>());
    }

    public void requestMyProfile(Context context, final GooglePlus.RequestMyProfileListener listener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (activity == null || account == null) {
            listener.onReceived(new Result(196609, "Google account is not signed in"), new GooglePlus.GooglePlusProfile());
            return;
        }

        Games.getPlayersClient(activity, account).getCurrentPlayer().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Exception e = task.getException();
                listener.onReceived(new Result("GOOGLE_DOMAIN", 65538, e == null ? "" : e.getMessage()), new GooglePlus.GooglePlusProfile());
                return;
            }
            Player player = task.getResult();
            GooglePlus.GooglePlusProfile profile = new GooglePlus.GooglePlusProfile(player);
            profile.setPlayerID(SessionImpl.getInstance().getPlayerID());
            GooglePlusLog.getMyProfile(getCode());
            listener.onReceived(new Result(0, "Success"), profile);
        });
    }

    boolean isNewVersion(Context context) {
        if (!VERSION.equals(GooglePlusDataManager.getVersion(context))) {
            GooglePlusDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }
}
