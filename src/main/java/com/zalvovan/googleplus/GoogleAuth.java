package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.util.Utils;

import java.util.LinkedList;
import java.util.Queue;

public class GoogleAuth {

    final static int RC_SIGN_IN = 9001; // Request code of the sign-in intent
    final static int INIT = 0;
    final static int CONNECTING = 1;
    final static int CONNECTED = 2;
    final static String GOOGLE_CLIENT_ID = "google.client.id";

    final static String TAG = GoogleAuth.class.getSimpleName();

    // Google auth
    GoogleSignInClient signInClient;

    // State
    volatile int state;

    int requestCode;
    volatile Queue<Runnable> queue;

    // Auth token
    String authCode = "";
    String googleUserId = "";
    String gamerId = "";

    GoogleAuthListener googleAuthListener;
    Activity activity;

    public interface GoogleAuthListener {
        void onConnected(int requestCode, String gamerId, String authCode, String googleUserId);
        void onConnectionFailed(int requestCode, int statusCode, String message);
    }

    public interface SignOutListener {
        void onComplete();
    }

    public GoogleAuth(Activity activity, boolean addPlusScope) {
        this.activity = activity;

        state = INIT;
        authCode = "";
        googleUserId = "";
        gamerId = "";

        queue = new LinkedList<>();
        String googleClientID = getClientID(activity);
        GoogleSignInOptions.Builder gsob =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestServerAuthCode(googleClientID);

        Log.i("Zalvovan-Google", "addPlusScope " + addPlusScope);
        if (addPlusScope) {
            gsob.requestId();
        }

        signInClient = GoogleSignIn.getClient(activity, gsob.build());
    }

    private void onSignedIn(GoogleSignInAccount signInAccount) {
        com.zalvovan.Log.d(TAG, "onConnected() called. Sign in successful!");

        authCode = signInAccount.getServerAuthCode();
        googleUserId = signInAccount.getId();

        PlayersClient playersClient = Games.getPlayersClient(this.activity, signInAccount);
        Task<Player> getGamerIdTask = playersClient.getCurrentPlayer();
        getGamerIdTask.addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                try {
                    Player player = task.getResult(ApiException.class);
                    gamerId = player.getPlayerId();
                    state = CONNECTED;
                    if (googleAuthListener != null) {
                        com.zalvovan.Log.i(TAG, "google gamerId: " + gamerId);
                        com.zalvovan.Log.i(TAG, "google googleUserId: " + googleUserId);
                        googleAuthListener.onConnected(requestCode, gamerId, authCode, googleUserId);
                    }
                    runQueue();
                } catch (ApiException apiException) {
                    int statusCode = apiException.getStatusCode();
                    state = INIT;
                    if (googleAuthListener != null) {
                        googleAuthListener.onConnectionFailed(requestCode, statusCode, apiException.getMessage());
                    }
                    runQueue();
                }
            }
        });
    }

    private void runQueue() {
        Runnable runnable = queue.peek();
        if (runnable != null) {
            Runnable nextRunnable = queue.poll();
            if (nextRunnable != null) {
                nextRunnable.run();
            }
        }
    }

    private void signInSilently() {
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    onSignedIn(task.getResult());
                } else {
                    Exception e = task.getException();
                    if (e instanceof ApiException) {

                        ApiException apiException = (ApiException) e;
                        int statusCode = apiException.getStatusCode();
                        if (statusCode == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                            // The call must be launched using startSignInIntent() in order to resolve the error
                            startSignInIntent();
                            return;
                        } else {
                            state = INIT;
                            if (googleAuthListener != null) {
                                googleAuthListener.onConnectionFailed(requestCode, statusCode, apiException.getMessage());
                            }
                        }
                    } else {
                        state = INIT;
                        if (googleAuthListener != null) {
                            googleAuthListener.onConnectionFailed(requestCode, 65538, e.getMessage());
                        }
                    }
                    runQueue();
                }
            }
        });
    }

    private void startSignInIntent() {
        Intent intent = signInClient.getSignInIntent();
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    String getClientID(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return "";
        }
        String source = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        if (source == null) {
            return "";
        }
        return source;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            com.zalvovan.Log.d(TAG, "onActivityResult, requestCode = " + requestCode
                    + ", responseCode = " + responseCode + ", intent=" + intent);

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            if (task.isSuccessful()) {
                onSignedIn(task.getResult());
            } else {
                Exception e = task.getException();
                if (e instanceof ApiException) {

                    ApiException apiException = (ApiException) e;
                    int statusCode = apiException.getStatusCode();

                    state = INIT;
                    if (googleAuthListener != null) {
                        googleAuthListener.onConnectionFailed(this.requestCode, statusCode, apiException.getMessage());
                    }
                } else {
                    state = INIT;
                    if (googleAuthListener != null) {
                        googleAuthListener.onConnectionFailed(this.requestCode, 65538, e.getMessage());
                    }
                }
                runQueue();
            }
        }
    }

    public void signIn(final int requestCode, final GoogleAuthListener listener) {
        com.zalvovan.Log.d(TAG, "current google auth state : " + state);
        switch (state) {
            case CONNECTING: {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        signIn(requestCode, listener);
                    }
                };
                queue.add(runnable);
            }
            break;
            case CONNECTED:
            case INIT:
            default: {
                this.requestCode = requestCode;
                googleAuthListener = listener;
                state = CONNECTING;
                authCode = "";
                googleUserId = "";
                gamerId = "";
                startSignInIntent();
            }
            break;
        }
    }

    public void signOut(final SignOutListener signOutListener) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) { //check if currently signed in
            com.zalvovan.Log.d(TAG, "signOut: not authenticated");
            state = INIT;
            authCode = "";
            googleUserId = "";
            gamerId = "";
            if (signOutListener != null) {
                signOutListener.onComplete();
            }

            runQueue();
        } else {
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                state = INIT;
                                authCode = "";
                                googleUserId = "";
                                gamerId = "";
                                if (signOutListener != null) {
                                    signOutListener.onComplete();
                                }
                                runQueue();
                            }
                        });
                    } else {
                        com.zalvovan.Log.d(TAG, "already signOut");
                        state = INIT;
                        authCode = "";
                        googleUserId = "";
                        gamerId = "";
                        if (signOutListener != null) {
                            signOutListener.onComplete();
                        }
                        runQueue();
                    }
                }
            });
        }
    }
}
