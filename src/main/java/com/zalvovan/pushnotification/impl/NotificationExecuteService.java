/*
 * Handles intents sent from pushed notifications on an IntentService worker thread, choosing a
 * branch by the integer "type" extra. Type 1 reports a click and then starts an activity, type 2
 * reports a dismissal, and any other value is only logged. Before that choice, every intent hands
 * the application context to the shared ActivityManager instance. Both report helpers read the
 * same extras (gameCode, pushId, abTest) and send nothing when gameCode is absent.
 */
package com.zalvovan.pushnotification.impl;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalvovan.core.ActivityManager;

public final class NotificationExecuteService extends IntentService{
    public static final String TAG = "IntentService";
    public static final int INTENT_TYPE_OPEN = 1;
    public static final int INTENT_TYPE_DISMISS = 2;
    public static final String INTENT_TYPE = "type";
    public static final Companion Companion = new Companion();
    public NotificationExecuteService(){
        super("NotificationExecuteService");
    }
    @Override
    protected void onHandleIntent(Intent intent){
        Log.d(TAG, "onHandleIntent "+intent);
        ActivityManager activityManager = ActivityManager.getInstance();
        // This runs before the null check and the switch, so the context is set for every
        // delivery, including a null intent or an unknown type.
        activityManager.setApplicationContext(getApplicationContext());

        if(intent != null){

            // A missing extra yields -1 and goes to the default branch. The case labels are the
            // literal values of INTENT_TYPE_OPEN and INTENT_TYPE_DISMISS.
            switch (intent.getIntExtra(INTENT_TYPE, -1))
            {
                case 1:
                    Log.d(TAG, "INTENT_TYPE_OPEN");
                    Bundle open = intent.getExtras();
                    if(open != null) {
                        // The click is reported before the launch is attempted, so it is recorded
                        // even when no activity can be found and the method returns early.
                        sendClickLog(open);
                        // The extra "executeIntent" is optional. Without it, the app's own
                        // launcher intent is used, and if the package has none, nothing is
                        // started.
                        Intent executeIntent = (Intent) intent.getParcelableExtra("executeIntent");
                        if(executeIntent == null)
                        {
                            executeIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            if(executeIntent == null)
                                return;
                        }
                        // started from a service: the activity needs a task of its own
                        executeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(executeIntent);
                    }
                    break;
                case 2:
                    Log.d(TAG, "INTENT_TYPE_DISMISS");
                    Bundle dismiss = intent.getExtras();
                    // A dismiss intent that carries no extras reports nothing.
                    if(dismiss != null)
                        sendDismissLog(dismiss);
                    break;
                default:
                    Log.d(TAG, "INTENT_TYPE_UNKNOWN");
            }
        }
    }

    /**
     * Reporting needs gameCode. pushId falls back to "0", and abTest is passed as null when its
     * key is absent, so a stored 0 stays distinct from no value.
     */
    private void sendClickLog(Bundle extras) {
        String gameCode = extras.getString("gameCode", null);
        if(gameCode != null)
        {
            String pushId = extras.getString("pushId", "0");
            Integer abTest = extras.containsKey("abTest") ? extras.getInt("abTest") : null;
            PushNotificationLog.INSTANCE.clickNotification(gameCode, pushId, abTest);
        }
    }

    /**
     * Reads the same extras as sendClickLog, but reports a dismissal instead of a click.
     */
    private void sendDismissLog(Bundle extras) {
        String gameCode = extras.getString("gameCode", null);
        if(gameCode != null)
        {
            String pushId = extras.getString("pushId", "0");
            Integer abTest = extras.containsKey("abTest") ? extras.getInt("abTest") : null;
            PushNotificationLog.INSTANCE.dismissNotification(gameCode, pushId, abTest);
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
