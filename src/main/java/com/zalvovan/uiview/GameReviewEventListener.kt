package com.zalvovan.uiview

/**
 * @brief GameReview event callback
 */
public interface GameReviewEventListener {
    /**
     * @brief event callback function
     * @param state GameReview state
     */
    public fun onEvent(state: GameReviewState)
}
