/*
 * Posts a local notification from a scheduled job. onStartJob creates the notification channel and
 * copies message and notificationId from the job extras into fields. It checks them with
 * checkRequiredParams, then setNotification builds a notification that opens the app's launch
 * activity with all the extras attached. All of the work finishes inside onStartJob.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.h_2;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

public class LocalPushJobService extends JobService {
    private final String TAG = "LocalPushService";

    private static final String NOTIFICATION_CHANNEL_ID = "default";

    private String message;
    private int notificationId;

    /**
     * Extras keys the scheduler must use; notificationId must be an int of 0 or more.
     */
    public final String KEY_MESSAGE = "message";
    public final String KEY_NOTIFICATION_ID = "notificationId";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "on start job: " + params.getJobId());
        Log.v(TAG, "Local push start");
        
        notificationChannelInit();
        
        PersistableBundle extras = params.getExtras();
        // Converted to a plain Bundle so that the same values can be attached to the launch intent
        // later.
        Bundle bundle = new Bundle(extras);

        for (String key : bundle.keySet()) {
            Log.d(TAG, "key : " + key + ", value : " + bundle.get(key));
        }

        if (bundle.containsKey(KEY_MESSAGE)) {
            message = bundle.getString(KEY_MESSAGE);
            Log.i(TAG, "message : " + message);
        }

        // A missing key leaves the field unchanged: 0 on a new instance, or an earlier job's value
        // if the instance is reused.
        if (bundle.containsKey(KEY_NOTIFICATION_ID)) {
            notificationId = bundle.getInt(KEY_NOTIFICATION_ID, -1);
            Log.i(TAG, "notificationId : " + notificationId);
        }

        boolean isPass = checkRequiredParams();
        Log.v(TAG, "isPass : " + isPass);
        if (false == isPass) {
            return false;
        }

        boolean isSuccess = setNotification(bundle);
        Log.i(TAG, "setNotification isSuccess : " + isSuccess);

        // Returning false tells the scheduler the job is already done, so no jobFinished call is
        // needed. The setNotification result is only logged.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "on stop job: " + params.getJobId());
        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    /**
     * Runs on every job. A channel that already exists with this ID keeps its settings, so changes
     * here don't reach devices that already have it.
     */
    private void notificationChannelInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_ID,
                        NotificationManager.IMPORTANCE_HIGH
                );
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                Log.e(TAG, "notificationManager is null");
            }
        }
    }

    /**
     * Returns false when the app has no launch activity or no NotificationManager, and true once
     * notify has been called.
     */
    private boolean setNotification(Bundle bundle) {
        // create PendingIntent
        final String pkgString = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgString);
        if (null == intent) {
            return false;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);

        // notificationId doubles as the request code, so each ID gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. FLAG_IMMUTABLE is added
        // only from API 23.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
        );

        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo();
        final CharSequence title = packageManager.getApplicationLabel(applicationInfo);

        // A drawable named push_icon is preferred; 0 means there is none, so the app icon is used.
        int icon = Utils.getDrawableId(getApplicationContext(), "push_icon");

        if (0 == icon) {
            icon = Utils.getIconResourceID(getApplicationContext());
        }

        // set notification
        h_2.e_2 notificationBuilder;

        notificationBuilder = new h_2.e_2(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .E(icon)
                .m(Html.fromHtml((String) title))
                .l(Html.fromHtml(message))
                .k(pendingIntent)
                .B(Notification.PRIORITY_MAX)
                .q(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .f(true);

        h_2.c_2 bigTextStyle = new h_2.c_2()
                .g(Html.fromHtml(message))
                .h(Html.fromHtml((String) title));
        notificationBuilder.G(bigTextStyle);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            Log.d(TAG, "notificationManager is null");
            return false;
        }
        // Posting with an ID that is already showing replaces that notification.
        notificationManager.notify(notificationId, notificationBuilder.b());

        return true;
    }

    /**
     * Requires a non-empty message and an ID of 0 or more. A key holding a non-int gives -1, which
     * fails.
     */
    private boolean checkRequiredParams() {
        if (true == TextUtils.isEmpty(message)) {
            return false;
        }
        if (notificationId < 0) {
            return false;
        }
        return true;
    }
}
