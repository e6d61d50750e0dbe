package com.google.android.gms.games;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for Play Games v1's entry point (not served; see {@link PlayersClient}). */
public final class Games {
    private Games() {
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        Account device = GoogleSignIn.deviceAccount(activity, account.getEmail());
        return new PlayersClient(device);
    }
}
