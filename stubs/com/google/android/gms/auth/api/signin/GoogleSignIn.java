package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in (play-services-auth; its sign-in needs Google Play services and Google's
 * servers): the signed-in account is the Google account of this device that the user picked in the
 * account chooser, remembered until sign-out.
 */
public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static final String STORE = "com.google.android.gms.signin";
    private static final String KEY_ACCOUNT = "defaultGoogleSignInAccount";

    private static Context context;
    private static GoogleSignInOptions options;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions signInOptions) {
        context = activity.getApplicationContext();
        options = signInOptions;
        return new GoogleSignInClient(context);
    }

    /** The account that the chooser returned, or the cancel status when none was picked. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Account account = name == null ? null : deviceAccount(context, name);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        store(context).edit().putString(KEY_ACCOUNT, name).apply();
        return Tasks.forResult(signedIn(account));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Account account = deviceAccount(context, store(context).getString(KEY_ACCOUNT, null));
        return account == null ? null : new GoogleSignInAccount(account, null);
    }

    static Task<GoogleSignInAccount> silentSignIn(Context context) {
        GoogleSignInAccount last = getLastSignedInAccount(context);
        if (last == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(signedIn(last.account));
    }

    static void signOut(Context context) {
        store(context).edit().remove(KEY_ACCOUNT).apply();
    }

    /** A fresh one-time server auth code when the options asked for one: "{account id}:{nonce}". */
    private static GoogleSignInAccount signedIn(Account account) {
        GoogleSignInAccount plain = new GoogleSignInAccount(account, null);
        boolean wantsCode = options != null && options.serverClientId != null;
        return wantsCode ? new GoogleSignInAccount(account, plain.getId() + ":" + java.util.UUID.randomUUID()) : plain;
    }

    /** The device's Google account of that name, if it is still on the device. */
    public static Account deviceAccount(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (name == null || account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
