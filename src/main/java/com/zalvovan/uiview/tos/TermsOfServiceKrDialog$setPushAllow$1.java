/*
 * Callback for the push-allow request that logs the outcome under the tag "TOSKrDialog": an info
 * line on success, or an error line with the result's code, detail code and message.
 */
package com.zalvovan.uiview.tos;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;

public final class TermsOfServiceKrDialog$setPushAllow$1 implements Push.SetAllowPushNotificationListener {
    TermsOfServiceKrDialog$setPushAllow$1() {
    }

    @Override
    public void onSet(Result result) {
        String message;
        // A null result takes the error branch with its own message, so it is still logged as a
        // failure.
        if (result != null) {
            if (result.isSuccess()) {
                Log.i("TOSKrDialog", "push set allow success");
                return;
            }
            message = "push set allow failed: " + result.getCode() + ", detail: " + result.getDetailCode() + ", message: "
                    + result.getMessage();
        } else {
            message = "push set allow failed: result is null";
        }
        Log.e("TOSKrDialog", message);
    }
}
