package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.pgs.PGSAuth;

/**
 * Google Play Games Services: signs the player in to Play Games.
 */
public class PGS {
    private static final String TAG = PGS.class.getName();

    public interface AuthenticateListener {
        void onAuthenticated(Result result);
    }

    /**
     * Authenticates with Play Games; the result is delivered to {@link AuthenticateListener} on the UI thread.
     * @param listener
     */
    public static void authenticate(final AuthenticateListener listener) {
        String parameters = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void PGS.authenticate()", parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            Log.APICallback("void PGS.authenticate()", result.toString());
            if (listener != null) {
                listener.onAuthenticated(result);
            }
            return;
        }

        new PGSAuth().authenticate(activity, new PGSAuth.PGSAuthListener() {
            @Override
            public void onAuthenticated(boolean isAuthenticated) {
                respond(isAuthenticated ? new Result(0, "Success")
                        : new Result("GOOGLE_DOMAIN", 196609, "PGS is NOT Authenticated"));
            }

            @Override
            public void onConnected(String pgsPlayerId, String pgsAccessCode) {
            }

            @Override
            public void onFailed(String message) {
                respond(new Result("GOOGLE_DOMAIN", 65537, message));
            }

            private void respond(final Result result) {
                Log.APICallback("void PGS.authenticate()", result.toString());
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthenticated(result);
                        }
                    });
                }
            }
        });
    }
}
