/*
 * Holds shared string constants: the default notification channel id and name, a click action
 * suffix and two intent extra keys.
 */
package com.zalvovan.pushnotification.constant

object Constants {
    const val DEFAULT_CHANNEL_ID = "default"
    const val DEFAULT_CHANNEL_NAME = "Channel"
    const val SUFFIX_PUSH_ACTION_CLICK = ".push.action.CLICK"
    const val KEY_PUSH_INTENT_CLICK_LOG: String = "pushClickLog"
    const val KEY_PUSH_INTENT_EXECUTE_URL: String = "pushExecuteUrl"
}
