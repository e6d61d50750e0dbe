package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (its client needs a FirebaseApp made from google-services values this
 * project doesn't have, and the vendor's collection service can't be had here): the events and the user id
 * are written to the device log under the tag "FA", where the vendor's client logs what it collects.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FA", "Logging event: " + name + ", user " + userId + ", params " + params);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i("FA", "Setting user id: " + id);
    }
}
