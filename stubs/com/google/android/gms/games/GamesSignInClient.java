package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/** Stand-in for Play Games v2's sign-in client (see {@link PlayGames}). */
public interface GamesSignInClient {
    Task<AuthenticationResult> signIn();

    Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken);
}
