package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for a Facebook access token (see {@link FacebookSdk}): given for the Facebook account of this
 * device that the user logged in with; its user id is that account's id for this app, and the token
 * reads "{user id}:{nonce}". It can be refreshed while the account is on the device.
 */
public final class AccessToken {
    static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final String accountName;

    private AccessToken(String accountName) {
        this.accountName = accountName;
        this.applicationId = FacebookSdk.getApplicationId();
        UUID id = UUID.nameUUIDFromBytes((applicationId + "/" + accountName).getBytes(StandardCharsets.UTF_8));
        this.userId = Long.toString(id.getMostSignificantBits() & Long.MAX_VALUE);
        this.token = userId + ":" + UUID.randomUUID();
    }

    /** A new token for the device's Facebook account of that name, or null when it is not on the device. */
    public static AccessToken forAccount(String accountName) {
        for (Account account : AccountManager.get(FacebookSdk.getApplicationContext()).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return new AccessToken(accountName);
            }
        }
        return null;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        final AccessToken current = currentAccessToken;
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken refreshed = current == null ? null : forAccount(current.accountName);
            if (refreshed == null) {
                callback.OnTokenRefreshFailed(new FacebookException("Failed to refresh access token"));
                return;
            }
            currentAccessToken = refreshed;
            callback.OnTokenRefreshed(refreshed);
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
