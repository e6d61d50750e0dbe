/*
 * Maps a tri-state agreement to a push allow type: null gives NONE, true gives ON and false gives
 * OFF. The `when` covers every case, so it needs no else branch.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.pushnotification.PushNotification

internal object TermsOfServiceManagerCompanionSetPushAllowClosure : (Boolean?) -> PushNotification.AllowType {
  override operator fun invoke(allow: Boolean?): PushNotification.AllowType {
    return when (allow) {
      null -> PushNotification.AllowType.NONE
      true -> PushNotification.AllowType.ON
      false -> PushNotification.AllowType.OFF
    }
  }
}
