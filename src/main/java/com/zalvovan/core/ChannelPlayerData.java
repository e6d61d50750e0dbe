package com.zalvovan.core;

/** The player that a channel key is linked to, as the auth gateway answers it. */
class ChannelPlayerData {
    private final String playerId;
    private final String gameRegion;
    private final String joinedCountryCode;

    ChannelPlayerData(String playerId, String gameRegion, String joinedCountryCode) {
        this.playerId = playerId;
        this.gameRegion = gameRegion;
        this.joinedCountryCode = joinedCountryCode;
    }

    String getPlayerId() {
        return playerId;
    }

    String getGameRegion() {
        return gameRegion;
    }
}
