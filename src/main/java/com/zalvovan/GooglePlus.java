package com.zalvovan;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.googleplus.GooglePlusImpl;

import java.util.ArrayList;
import java.util.List;

public class GooglePlus {

    public interface RequestFriendsListener {
        void onReceived(Result result, List<GooglePlusProfile> appBuddyList, List<GooglePlusProfile> buddyList);
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, GooglePlusProfile profile);
    }

    public interface AuthenticateListener {
        void onAuthenticated(Result result);
    }

    public static class GooglePlusProfile {
        private String playerID;
        private String googlePlusID;
        private String nickname;
        private String profileImageURL;

        public GooglePlusProfile() {
        }

        public GooglePlusProfile(Player player) {
            this.googlePlusID = player.getPlayerId();
            this.nickname = player.getDisplayName();
            this.profileImageURL = player.getIconImageUrl();
        }

        public String getGooglePlusID() {
            return this.googlePlusID;
        }

        public String getNickname() {
            return this.nickname;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public String getProfileImageURL() {
            return this.profileImageURL;
        }

        public void setGooglePlusID(String googlePlusID) {
            this.googlePlusID = googlePlusID;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();

            sb.append("GooglePlusProfile");
            sb.append("{");
            sb.append("playerID=").append(playerID);
            sb.append(",googlePlusID=").append(googlePlusID);
            sb.append(",nickname=").append(nickname);
            sb.append(",profileImageURL=").append(profileImageURL);
            sb.append("}");

            return sb.toString();
        }
    }

    private static final String TAG = GooglePlus.class.getName();
    public static final String CHANNEL_NAME = "GooglePlus";

    public static boolean ADD_PLUS_SCOPE = false;

    public static boolean getAddPlusScope(){
        return ADD_PLUS_SCOPE;
    }

    public static void setAddPlusScope(boolean isAdd){
        android.util.Log.i(TAG, "GooglePlus.addPlusScope(" + isAdd + ")");
        android.util.Log.i(TAG, "addPlusScope(before) " + ADD_PLUS_SCOPE );
        ADD_PLUS_SCOPE = isAdd;
        android.util.Log.i(TAG, "addPlusScope(after) " + ADD_PLUS_SCOPE );
    }
    /**
     * Authenticates with Google; the result is delivered to {@link AuthenticateListener} on the UI thread.
     * @param listener
     */
    public static void authenticate(final AuthenticateListener listener) {
        String parameters = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void GooglePlus.authenticate()", parameters);

        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");

            Log.d(TAG, "authenticate_callback " + result);
            Log.APICallback("void GooglePlus.authenticate()", result.toString());

            if (listener != null) {
                listener.onAuthenticated(result);
            }
            return;
        }

        final AuthenticateListener callback = new AuthenticateListener() {
            @Override
            public void onAuthenticated(final Result result) {
                Log.d(TAG, "authenticate_callback " + result);
                Log.APICallback("void GooglePlus.authenticate()", result.toString());

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthenticated(result);
                        }
                    });
                }
            }
        };
        GooglePlusImpl.getInstance().authenticate(activity, callback);
    }

    @Deprecated
    public static Bundle getConnectionHint() {
        Log.APICalled("Bundle GooglePlus.getConnectionHint()", null);

        Bundle connectionHint = GooglePlusImpl.getInstance().getConnectionHint();

        String stringBuffer = "connectionHint : " +
                connectionHint;

        Log.d(TAG, stringBuffer);

        Log.APIReturn("Bundle GooglePlus.getConnectionHint()", stringBuffer);

        return connectionHint;
    }

    /**
     * To get GoogleAPIClient
     */
    @Deprecated
    public static GoogleApiClient getGoogleAPIClient() {
        Log.APICalled("GoogleApiClient GooglePlus.getGoogleAPIClient()", null);

        GoogleApiClient googleApiClient = GooglePlusImpl.getInstance().getGooglePlusClient();

        if ( googleApiClient != null) {
            Log.v(TAG, "googleApiClient.isConnected() : "   + googleApiClient.isConnected());
        }

        String stringBuffer = "googleApiClient : " +
                googleApiClient;

        Log.d(TAG, stringBuffer);

        Log.APIReturn("GoogleApiClient GooglePlus.getGoogleAPIClient()", stringBuffer);

        return googleApiClient;
    }

    /**
     * To request friends list
     * @param listener
     */
    @Deprecated
    public static void requestFriends(final RequestFriendsListener listener) {
        String parameters = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void GooglePlus.requestFriends()", parameters);

        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");

            final List<GooglePlusProfile> appBuddyList = new ArrayList<GooglePlusProfile>();
            final List<GooglePlusProfile> buddyList = new ArrayList<GooglePlusProfile>();

            String stringBuffer2 = result +
                    "\nappBuddyList : " + appBuddyList +
                    "\nbuddyList : " + buddyList;

            Log.d(TAG, "requestFriends_callback " + stringBuffer2);
            Log.APICallback("void GooglePlus.requestFriends()", stringBuffer2);

            if (listener != null) {
                listener.onReceived(result, appBuddyList, buddyList);
            }
            return;
        }

        final RequestFriendsListener callback = new RequestFriendsListener() {
            @Override
            public void onReceived(final Result result, final List<GooglePlusProfile> appBuddyList, final List<GooglePlusProfile> buddyList) {
                String stringBuffer2 = result +
                        "\nappBuddyList : " + appBuddyList +
                        "\nbuddyList : " + buddyList;

                Log.d(TAG, "requestFriends_callback " + stringBuffer2);
                Log.APICallback("void GooglePlus.requestFriends()", stringBuffer2);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, appBuddyList, buddyList);
                        }
                    });
                }
            }
        };

        GooglePlusImpl.getInstance().requestFriends(activity.getApplicationContext(), callback);
    }

    /**
     * To request my profile
     * @param listener
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String parameters = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void GooglePlus.requestMyProfile()", parameters);

        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");

            final GooglePlusProfile profile = new GooglePlusProfile();

            String stringBuffer2 = result +
                    "\nprofile : " + profile;

            Log.d(TAG, "requestMyProfile_callback " + stringBuffer2);
            Log.APICallback("void GooglePlus.requestMyProfile()", stringBuffer2);

            if (listener != null) {
                listener.onReceived(result, new GooglePlusProfile());
            }
            return;
        }

        final RequestMyProfileListener callback = new RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final GooglePlusProfile profile) {
                String stringBuffer2 = result +
                        "\nprofile : " + profile;

                Log.d(TAG, "requestMyProfile_callback " + stringBuffer2);
                Log.APICallback("void GooglePlus.requestMyProfile()", stringBuffer2);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };

        GooglePlusImpl.getInstance().requestMyProfile(activity.getApplicationContext(), callback);
    }
}
