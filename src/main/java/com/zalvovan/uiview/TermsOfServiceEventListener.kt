package com.zalvovan.uiview

/**
 * @brief TermsOfService event listener
 */
public interface TermsOfServiceEventListener {
    /**
     * @brief TermsOfService event callback
     * @param state terms of service state
     */
    public fun onEvent(state: TermsOfServiceState)
}
