/*
 * Defines the result object returned by the web view contents and the scheme that encodes every
 * error as one negative integer. makeResultCode folds a kit code, a contents code and a small
 * error code into that integer, and the RESULT_CODE_* constants precompute the contents-specific
 * codes. getErrorMessage maps a code back to a message template, by exact match first and then by
 * its last three digits. create and Factory combine these: they build the final code, pick the
 * template, fill its %s and prepend a deep-link marker and a prefix. Factories are cached per
 * contents code in a SparseArray.
 */
package com.zalvovan.uiview

import android.util.SparseArray

import com.zalvovan.uiview.contents.ChannelConnectGlobal
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.contents.NoticeGlobal
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.contents.SelfCertificationGlobal

/**
 * resultCode is 0 for success and negative for errors; data carries an optional payload alongside
 * the message.
 */
class WebViewResult(val resultCode: Int, val message: String, val data: Any? = null) {

    companion object {
        // Success
        const val RESULT_CODE_OK = 0
        /**
         * Shared success instance with an empty message.
         */
        @JvmField
        val RESULT_OK = WebViewResult(RESULT_CODE_OK, "")

        // Error
        const val ERROR_CODE_UNKNOWN = 0
        const val ERROR_CODE_NOT_SIGN_IN = 1
        const val ERROR_CODE_EMPTY_URL = 2
        const val ERROR_CODE_NOT_CREATE_SESSION = 3
        const val ERROR_CODE_JSON_PARSING_FAILED = 4
        const val ERROR_CODE_IS_NOT_SHOW_TODAY = 5
        const val ERROR_CODE_SKIP = 6
        const val ERROR_CODE_INVALID_LOCATION = 7
        const val ERROR_CODE_ALREADY_SHOWING = 8
        const val ERROR_CODE_ALREADY_CALLED_SHOW = 9
        const val ERROR_CODE_ACTIVITY_IS_FINISHING = 10
        const val ERROR_CODE_EMPTY_DEEPLINK_PATH = 11
        const val ERROR_CODE_UNDEFINED_DEEPLINK_PATH = 12
        const val ERROR_CODE_NETWORK_ERROR = 13
        const val ERROR_CODE_FAILED_RESPONSE = 14
        const val ERROR_CODE_EMPTY_PID = 15
        const val ERROR_CODE_EMPTY_GAME_CODE = 16

        /**
         * Default kit code used when a caller passes no kitCode; it fills the digits from the
         * hundred-thousands up.
         */
        private const val KIT_CODE = 65


        // ---------------------------- Result code -------------------------------
        // Result codes are 0 on success and negative on error:
        //     -(kitCode * 100000 + contentsCode * 1000) - errorCode


        // Creates a result with the factory of the given contents code
        @JvmStatic
        fun create(
            errorCode: Int,
            contentsCode: Int,
            kitCode: Int? = null,
            isDeeplink: Boolean = false,
            data: Any? = null,
            format: String = "",
            prefix: String = "",  // Add prefix to error message if not empty
            errorMessage: String? = null
        ): WebViewResult {
            // A factory is made on first use for each contents code and then reused; factories
            // made here carry an empty prefix, so only the caller's prefix argument can appear in
            // the message.
            var factory = factories[contentsCode]
            if (null == factory) {
                factories.append(contentsCode, Factory(contentsCode))
                factory = factories[contentsCode]
            }
            return factory.create(errorCode, kitCode, isDeeplink, data, format, prefix, errorMessage)
        }

        // Notice
        @JvmField
        val RESULT_CODE_NOTICE_EMPTY =
                makeResultCode(101, NoticeGlobal.getContentsCode())

        // Forum
        @JvmField
        val RESULT_CODE_FORUM_CAFE_NOT_EXIST =
                makeResultCode(101, ForumGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_FORUM_INVALID_FORUM_TYPE =
                makeResultCode(103, ForumGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_FORUM_EMPTY_GUILD_ID =
                makeResultCode(104, ForumGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_FORUM_INTRO_DISABLE =
                makeResultCode(106, ForumGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_FORUM_NOTICE_EMPTY =
                makeResultCode(107, ForumGlobal.getContentsCode())

        // ChannelConnect
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED =
                makeResultCode(101, ChannelConnectGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED =
                makeResultCode(102, ChannelConnectGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY =
                makeResultCode(103, ChannelConnectGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD =
                makeResultCode(104, ChannelConnectGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST =
                makeResultCode(105, ChannelConnectGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED =
                makeResultCode(106, ChannelConnectGlobal.getContentsCode())

        // Self certification (본인인증)
        @JvmField
        val RESULT_CODE_SELF_CERTIFICATION_CANCELED =
                makeResultCode(101, SelfCertificationGlobal.getContentsCode())
        @JvmField
        val RESULT_CODE_SELF_CERTIFICATION_FAILED =
                makeResultCode(102, SelfCertificationGlobal.getContentsCode())

        // Promotion
        @JvmField
        val RESULT_CODE_PROMOTION_EMPTY_PROMOTION =
                makeResultCode(101, PromotionGlobal.getContentsCode())


        // Turns an error code into a negative result code; codes already below the base are returned as they are.
        @JvmStatic
        fun makeResultCode(errorCode: Int, contentsCode: Int, kitCode: Int? = null): Int {
            // With the default kit 65 and a contents code of 2, the base is 6,500,000 + 2,000 =
            // 6,502,000. Error 1 becomes -6,502,001, while -6,502,001 itself lies below -6,502,000
            // and is returned unchanged, so the same function also accepts finished codes.
            val baseErrorCode = ((kitCode ?: KIT_CODE) * 100000) + (contentsCode * 1000)
            val result = errorCode
            // Any errorCode at or above -base is treated as raw, so in the example above -5 gives
            // -6,502,000 + 5 = -6,501,995.
            return when {
                result >= -(baseErrorCode) -> -(baseErrorCode) - result  // make error
                else -> result               // already a result code
            }
        }

        @JvmStatic
        fun getErrorMessage(errorCode: Int): String {
            // Positive codes return an empty string; zero is not caught here and falls through to
            // the digit lookup, where it maps to the unknown-error text.
            if (0 < errorCode) {    // success
                return ""
            }

            // Contents-specific codes are matched by their full value first, because their error
            // parts (101 and up) end in three digits that the default table below does not list.
            return when (errorCode) {
                // Notice
                RESULT_CODE_NOTICE_EMPTY -> "Notice count is 0"

                // Forum
                RESULT_CODE_FORUM_CAFE_NOT_EXIST -> "Cafe not exist :\n%s"
                RESULT_CODE_FORUM_INVALID_FORUM_TYPE -> "Invalid forum type (%s)"
                RESULT_CODE_FORUM_EMPTY_GUILD_ID -> "guildId is null or empty"
                RESULT_CODE_FORUM_INTRO_DISABLE -> "forumIntroEnable is disabled"
                RESULT_CODE_FORUM_NOTICE_EMPTY -> "Forum notice count is 0"

                // ChannelConnect
                RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED -> "Default popup disabled"
                RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED -> "Max impressions exceeded (%s)"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY -> "Already shown today"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD -> "Already got all reward"
                RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST -> "Not guest"
                RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED -> "Guest popup disabled"

                // Self certification (본인인증)
                RESULT_CODE_SELF_CERTIFICATION_CANCELED -> "Canceled self certification"
                RESULT_CODE_SELF_CERTIFICATION_FAILED -> "Failed self certification"

                // Promotion
                RESULT_CODE_PROMOTION_EMPTY_PROMOTION -> "promotionList is null or empty"

                // '-' is included
                else -> {

                    // -6502001 yields "001" and so 1, the not-signed-in text; a string of three
                    // characters or fewer, such as "-5", is kept whole and parses to -5, which
                    // matches no entry.
                    val lastThreeDigits = errorCode.toString().let {
                        if (3 < it.length) {
                            it.substring(it.length - 3)
                        } else {
                            it
                        }
                    }

                    val select = try {
                        lastThreeDigits.toInt()
                    } catch (exception: NumberFormatException) {
                        0
                    }

                    // Default error code (kit: last 3 digits, contents: elsewhere)
                    when (select) {
                        // Templates containing %s are filled by Factory.create from its message
                        // argument; the other templates ignore that argument.
                        ERROR_CODE_UNKNOWN -> "Unknown error occurred"
                        ERROR_CODE_NOT_SIGN_IN -> "Not authorized. Please call Session.getInstance().signIn()"
                        ERROR_CODE_EMPTY_URL -> "Url is null or empty"
                        ERROR_CODE_NOT_CREATE_SESSION -> "Can't find activity. Please call Session.createSession"
                        ERROR_CODE_JSON_PARSING_FAILED -> "Json parsing failed, : \n%s"
                        ERROR_CODE_IS_NOT_SHOW_TODAY -> "Not show today"
                        ERROR_CODE_SKIP -> "Skipped WebView. (%s)"
                        ERROR_CODE_INVALID_LOCATION -> "Invalid location. (%s)"
                        ERROR_CODE_ALREADY_SHOWING -> "WebView already showing"
                        ERROR_CODE_ALREADY_CALLED_SHOW -> "Already called show(). Waiting for createSession..."
                        ERROR_CODE_ACTIVITY_IS_FINISHING -> "Activity is finishing"
                        ERROR_CODE_EMPTY_DEEPLINK_PATH -> "Deeplink path is null or empty"
                        ERROR_CODE_UNDEFINED_DEEPLINK_PATH -> "Undefined deeplink path"
                        ERROR_CODE_NETWORK_ERROR -> "Occurred network error"
                        ERROR_CODE_FAILED_RESPONSE -> "Received failed response : %s"
                        ERROR_CODE_EMPTY_PID -> "pid is null or empty"
                        ERROR_CODE_EMPTY_GAME_CODE -> "gameCode is null or empty"

                        else -> "Unknown message" // Please check your error code
                    }
                }
            }
        }


        /**
         * Cache of one Factory per contents code, filled lazily by create.
         */
        private val factories = SparseArray<Factory>()
    }

    // Builds the results of one contents, prefixing their messages
    // (callers name isDeeplink also fromDeepLink, prefix errorDetail, and format value, detail, errorInfo,
    // channelResultData or message: each alias defaults to the name before it)
    class Factory(val contentsCode: Int, val prefix: String = "") {
        /**
         * Turns errorCode into the final result code and builds the message in three parts: an
         * optional "Deeplink | " marker, then errorDetail or, when that is empty, this factory's
         * prefix, then the template formatted with message. For example, with factory prefix
         * "[Notice] ", create(ERROR_CODE_EMPTY_URL) yields "[Notice] Url is null or empty", and
         * with isDeeplink true the text starts with "Deeplink | ". An explicit errorMessage
         * replaces the looked-up template.
         */
        fun create(errorCode: Int, kitCode: Int? = null, isDeeplink: Boolean = false, data: Any? = null, format: String = "", prefix: String = "", errorMessage: String? = null,
                   fromDeepLink: Boolean = isDeeplink, errorDetail: String = prefix, value: String = format, detail: String = value,
                   errorInfo: String = detail, channelResultData: String = errorInfo, message: String = channelResultData): WebViewResult {
            val errorFinalCode = makeResultCode(errorCode, contentsCode, kitCode)
            return WebViewResult(errorFinalCode, StringBuilder().apply {
                append(if (fromDeepLink) "Deeplink | " else "")
                if (0 < errorDetail.length) append(errorDetail) else append(this@Factory.prefix)
                // The template is looked up by the final code, not the raw one, so kit defaults
                // are found through its last three digits; String.format drops message when the
                // template has no %s.
                append(String.format(errorMessage ?: getErrorMessage(errorFinalCode), message))
            }.toString(), data)
        }
    }

    /**
     * Zero or any positive code counts as success.
     */
    val isSuccess get() = RESULT_CODE_OK <= resultCode

    override fun toString(): String {
        // Only the code and message appear in the text; data is left out.
        val text = "[${resultCode}] ${message}"
        data?.toString()
        return text
    }

}
