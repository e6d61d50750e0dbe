package com.google.android.gms.games;

/** Stand-in for a Play Games player (play-services-games is not served; see {@link PlayersClient}). */
public interface Player {
    String getPlayerId();

    String getDisplayName();

    String getIconImageUrl();
}
