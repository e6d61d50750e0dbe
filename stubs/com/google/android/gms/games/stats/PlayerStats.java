package com.google.android.gms.games.stats;

/** Stand-in for Play Games v1's player statistics (not served); only its getters are named by the SDK. */
public interface PlayerStats {
    float getAverageSessionLength();

    int getDaysSinceLastPlayed();

    float getChurnProbability();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();

    float getHighSpenderProbability();

    float getTotalSpendNext28Days();
}
