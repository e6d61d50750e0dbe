package com.zalvovan.uiview

/**
 * @brief TermsOfService state
 */
public enum class TermsOfServiceState(val value: Int) {
    OPENED(0),              ///< The TermsOfService have been opened
    CLOSED(1),              ///< The TermsOfService closed
    FAILED(2)               ///< The TermsOfService failed
}
