package com.zalvovan.uiview

/**
 * Terms event listener
 */
public interface TermsListener {
    public companion object {
        /**
         * Success
         */
        public val RESULT_CLOSED_SUCCESS: Pair<Int, String> = 0 to "Success"

        /**
         * All terms of service are already agreed.
         */
        public val RESULT_CLOSED_ALREADY_AGREED: Pair<Int, String> = 1 to "Already agreed"

        /**
         * Terms of service canceled (optional terms)
         */
        public val RESULT_CLOSED_CANCELED_OPTIONAL: Pair<Int, String> = 2 to "Canceled"

        /**
         * No terms of service to display
         */
        public val RESULT_CLOSED_TERMS_EMPTY: Pair<Int, String> = 3 to "terms is empty"

        const val API_CODE_MULTIPLE_TERMS = -1000
        const val API_CODE_SINGLE_TERMS = -2000
        const val API_CODE_GET_SINGLE_TERMS_STATUS = -5000

        /**
         * Terms of service canceled
         */
        public val RESULT_FAILED_CANCELED: Pair<Int, String> = -1 to "TermsOfService canceled"

        /**
         * Already showing terms of service
         */
        public val RESULT_FAILED_ALREADY_SHOWING: Pair<Int, String> = -8 to "TermsOfService is already showing"

        /**
         * API Already called. Wait for initialize
         */
        public val RESULT_FAILED_API_ALREADY_CALLED: Pair<Int, String> = -9 to "API already called. Wait for initialize"

        /**
         * Unknown error
         */
        public val RESULT_FAILED_UNKNOWN_ERROR: Pair<Int, String> = -5100000 to "Unknown error"

        /**
         * Url is null or empty
         */
        public val RESULT_FAILED_EMPTY_URL: Pair<Int, String> = -5100002 to "URL is empty or null"

        /**
         * Activity is not initialized(Initialize with Session.createSession)
         */
        public val RESULT_FAILED_NOT_CRATE_SESSION: Pair<Int, String> = -5100003 to "Activity is null. Please call Session.createSession"

        /**
         * Activity is finishing
         */
        public val RESULT_FAILED_ACTIVITY_FINISHING: Pair<Int, String> = -5100010 to "Activity is finishing"

        /**
         * Network error
         */
        public val RESULT_FAILED_NETWORK_ERROR: Pair<Int, String> = -5100013 to "network error"

        /**
         * Server failed
         */
        public val RESULT_FAILED_SERVER_FAILED: Pair<Int, String> = -5100014 to "server failed"

        /**
         * Fail to get gmc2
         */
        public val RESULT_FAILED_GMC2_FAILED: Pair<Int, String> = -5100017 to "Fail to get GMC2"

        /**
         * termsCode null or empty
         */
        public val RESULT_FAILED_TERMS_CODE_EMPTY: Pair<Int, String> = -5100101 to "TermsCode is null or empty"

        const val RESULT_SUCCESS: Int = 0
        const val RESULT_ALREADY_AGREED: Int = 1
        const val RESULT_OPTIONAL_CANCELED: Int = 2
        const val RESULT_TERMS_EMPTY: Int = 3
        const val RESULT_CANCELED: Int = -1
        const val RESULT_ALREADY_SHOWING: Int = -8
        const val RESULT_API_ALREADY_CALLED: Int = -9

        /**
         * Adds the offset to error codes at or below -5100000; other results are returned unchanged.
         */
        fun Pair<Int, String>.from(codeOffset: Int): Pair<Int, String> {
            return if (this.first <= -5100000) {
                (this.first + codeOffset) to this.second
            } else {
                this
            }
        }
    }

    /**
     * @param result Result code
     * @param reason The reason for the above result
     * @param agreements Agreement state of each term, may be null
     */
    public fun onClosed(result: Int, reason: String, agreements: Map<String, Boolean>?): Unit

    /**
     * @param result Failure code
     * @param reason The reason for the above result
     * @param extreme Additional data, may be null
     */
    public fun onFailed(result: Int, reason: String, extreme: Any?): Unit

    /**
     * Called when terms of service are opened.
     */
    public fun onOpened(): Unit
}
