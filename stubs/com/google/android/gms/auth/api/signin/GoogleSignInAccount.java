package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for a signed-in Google account (see {@link GoogleSignIn}): its id is fixed by the account. */
public class GoogleSignInAccount {
    final Account account;
    private final String serverAuthCode;

    public GoogleSignInAccount(Account account, String serverAuthCode) {
        this.account = account;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        UUID uuid = UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8));
        return Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
    }

    public String getEmail() {
        return account.name;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
