package com.google.android.gms.games;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games v2's entry point (play-services-games-v2 is not served): Play Games signs in
 * with the device's Google account, when the device has one.
 */
public final class PlayGames {
    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        final Account account = GoogleSignIn.deviceAccount(activity, null);
        return new GamesSignInClient() {
            public Task<AuthenticationResult> signIn() {
                return Tasks.forResult(new AuthenticationResult(account != null));
            }

            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                if (account == null) {
                    return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
                }
                return Tasks.forResult(new GoogleSignInAccount(account, null).getId() + ":" + java.util.UUID.randomUUID());
            }
        };
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(GoogleSignIn.deviceAccount(activity, null));
    }
}
