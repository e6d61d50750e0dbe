package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/** Stand-in for the Facebook SDK's activity-result router (see {@link FacebookSdk}). */
public final class CallbackManager {
    private CallbackManager() {
    }

    public static final class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        LoginManager.getInstance().onActivityResult(this, resultCode, data);
        return true;
    }
}
