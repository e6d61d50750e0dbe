package com.google.android.gms.games;

import android.accounts.Account;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games' players client (play-services-games is not served): the player is the
 * signed-in Google account of this device, its player id that account's id.
 */
public class PlayersClient {
    private final Account account;

    PlayersClient(Account account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        final String id = new GoogleSignInAccount(account, null).getId();
        final String name = account.name.split("@")[0];
        return Tasks.forResult((Player) new Player() {
            public String getPlayerId() {
                return id;
            }

            public String getDisplayName() {
                return name;
            }

            public String getIconImageUrl() {
                return null;
            }
        });
    }

    public Task<String> getCurrentPlayerId() {
        return getCurrentPlayer().continueWith(task -> task.getResult().getPlayerId());
    }
}
