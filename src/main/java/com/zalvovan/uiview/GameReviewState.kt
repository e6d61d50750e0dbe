package com.zalvovan.uiview

/**
 * @brief GameReview state
 */
public enum class GameReviewState(val value: Int) {
    /**
     * @brief GameReview was opened.
     */
    OPENED(0),  
    
    /**
     * @brief GameReview was closed
     */
    CLOSED(1),

    /**
     * @brief GameReview failed
     */
    FAILED(2),

    /**
     * @brief Obtained a reward through GameReview
     */
    REWARDED(3)
}
