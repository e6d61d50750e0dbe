/*
 * Holds the email sign-in token in public mutable fields that EmailAuthImpl reads, blanks and
 * saves. isSessionValid accepts it only when every field is set, the user key is 32 letters or
 * digits, and the expiry has not passed.
 */
package com.zalvovan.emailauth;

import android.text.TextUtils;

import com.zalvovan.util.Utils;

import java.util.regex.Pattern;

public class EmailAuthToken {
    private static final String FORMAT_USER_KEY                 = "^[0-9a-zA-Z]{32}$";
    public String accessToken = "";
    public long expiresIn = 0;
    public String userKey = "";

    public boolean isSessionValid() {
        if (TextUtils.isEmpty(this.accessToken)) {
            return false;
        }

        if (this.expiresIn <= 0) {
            return false;
        }

        if (TextUtils.isEmpty(this.userKey)) {
            return false;
        }

        if (!Pattern.matches(FORMAT_USER_KEY, this.userKey)) {
            return false;
        }

        // The current time divided by 1000 must not exceed expiresIn: a clock of 5000000 gives
        // 5000, so expiresIn 5000 passes and 4999 fails.
        return Utils.getCurrentTimeMillis() / 1000 <= this.expiresIn;
    }
}
