/*
 * Posts a local notification when the service is started, with an optional custom layout and
 * sound. onStartCommand creates the channel and copies message, notificationId and soundFileName
 * from the extras into fields. It then stops if checkRequiredParams fails, or else calls
 * setNotification. That method builds the notification around the app's launch intent and, on API
 * 16 to 23 when allowed, adds the foldedView and unfoldedTextView layouts. It picks a raw sound
 * when the notification volume isn't 0, posts the notification and stops the service.
 */
package com.zalvovan.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.h_2;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

public class LocalPushService extends Service {
    private final String TAG = "LocalPushService";

    private static final String NOTIFICATION_CHANNEL_ID = "default";

    private String message;
    private int notificationId;
    /**
     * Name of a raw resource, with or without an extension, played instead of the default sound.
     */
    private String soundFileName;

    public final String KEY_MESSAGE = "message";
    public final String KEY_NOTIFICATION_ID = "notificationId";
    public final String KEY_SOUND_FILE_NAME = "soundFileName";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Local push start");

        notificationChannelInit();
        
        // A missing key leaves its field unchanged: null strings and ID 0 on a fresh instance, or
        // the previous start's values on a reused one.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Log.d(TAG, "key : " + key + ", value : " + bundle.get(key));
            }

            if (bundle.containsKey(KEY_MESSAGE)) {
                message = bundle.getString(KEY_MESSAGE);
                Log.i(TAG, "message : " + message);
            }

            if (bundle.containsKey(KEY_NOTIFICATION_ID)) {
                notificationId = bundle.getInt(KEY_NOTIFICATION_ID, -1);
                Log.i(TAG, "notificationId : " + notificationId);
            }

            if (bundle.containsKey(KEY_SOUND_FILE_NAME)) {
                soundFileName = bundle.getString(KEY_SOUND_FILE_NAME);
                Log.i(TAG, "soundFileName : " + soundFileName);
            }
        }

        // On failure nothing is posted and the service stops.
        if (false == checkRequiredParams()) {
            stopSelf();
        } else {
            setNotification(bundle);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on every start. A channel that already exists with this ID keeps its settings, so
     * changes here don't reach devices that already have it.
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

    private void setNotification(Bundle b) {
        // create PendingIntent
        final String pkgString = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgString);
        // With no launch activity, the service stops without posting.
        if (null == intent) {
            stopSelf();
            return;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(b);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // notificationId doubles as the request code, so each ID gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one; FLAG_IMMUTABLE is added only
        // from API 23.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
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

        // isCustomized defaults to true, so the stored preference usually decides. backgroundColor
        // may be null, and then no color is applied.
        boolean isCustomized = b.getBoolean("isCustomized", true);
        String backgroundColor = b.getString("backgroundColor");

        // Both must hold: the stored preference is exactly "true", and the extra isn't false.
        if (true == getCustomizedPush() && true == isCustomized)
        {
            //Android 4.1 API 16 ~ Android 6.0 API 23 까지 확장 푸쉬를 적용한다
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                // Both layouts get the same icon, title, message and color; the title is the app's
                // label.
                RemoteViews remoteViews = unfoldedTextView(icon, title.toString(), message, backgroundColor);
                RemoteViews low_remoteViews = foldedView(icon, title.toString(), message, backgroundColor);
                notificationBuilder
                        .n(remoteViews)
                        .o(low_remoteViews)
                        .p(low_remoteViews);
            }
        }

        h_2.c_2 bigTextStyle = new h_2.c_2()
                .g(Html.fromHtml(message))
                .h(Html.fromHtml((String) title));
        notificationBuilder.G(bigTextStyle);

        //------------------------------------------
        // set notification sound
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 알림 소리의 크기 값을 획득 한다.
        int streamNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        Log.d(TAG, "streamNotificationVolume : " + streamNotificationVolume);

        // 알림 소리의 크기가 0이 아닐때 알림음이 발생한다.
        if (0 != streamNotificationVolume) {
            if (false == TextUtils.isEmpty(soundFileName)){
                final String SOUND_PREFIX_URL = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
                String soundFileReplaced = SOUND_PREFIX_URL;
                String[] token = soundFileName.split("\\."); //. 스플릿

                soundFileReplaced += token[0];
                int id = Utils.getResourceId(getApplicationContext(), "raw", token[0]);
                // With no raw resource of that name, the call that received DEFAULT_VIBRATE |
                // DEFAULT_LIGHTS above is repeated with DEFAULT_ALL, and no sound URI is set.
                if (0 == id) {
                    Log.d("ZalvovanS.Push", "Sound file not setting. set default.");
                    notificationBuilder.q(Notification.DEFAULT_ALL);
                } else {
                    Uri soundUri = Uri.parse(soundFileReplaced);
                    notificationBuilder.F(soundUri);
                }
            }
        } else {
            Log.d("ZalvovanS.Push", "streamNotificationVolume is 0. no sound.");
        }
        //------------------------------------------

        notificationManager.notify(notificationId, notificationBuilder.b());
        // Each start posts at most one notification and then stops.
        stopSelf();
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

    /**
     * Fills the folded layout with an optional background color on nm_push_custom_notification,
     * the current time, the icon, and the HTML-rendered title and content. Color.parseColor
     * accepts forms such as "#RRGGBB" and throws IllegalArgumentException on text it cannot parse.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private RemoteViews foldedView(int imageIconId, String title, String contents, String backgroundColor) {
        int layoutId;
        int colorId;
        int backgroundId;
        int timeId;
        int iconId;
        int titleId;
        int contentsId;

        layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
        RemoteViews simpleContentView = new RemoteViews(getPackageName(), layoutId);

        if (!TextUtils.isEmpty(backgroundColor)) {
            colorId = Color.parseColor(backgroundColor);
            backgroundId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            simpleContentView.setInt(backgroundId, "setBackgroundColor", colorId);
        }
        timeId = Utils.getViewId(getApplicationContext(), "nm_push_time");

        // The time is applied by calling a method named setTime with a long on the nm_push_time
        // view, so that view's class must have that method.
        simpleContentView.setLong(timeId, "setTime", Utils.getCurrentTimeMillis());
        iconId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        simpleContentView.setImageViewResource(iconId, imageIconId);
        titleId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        simpleContentView.setTextViewText(titleId, Html.fromHtml(title));
        contentsId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        simpleContentView.setTextViewText(contentsId, Html.fromHtml(contents));

        return simpleContentView;
    }

    /**
     * Same steps as foldedView but on the unfolded text layout, so both layouts must define the
     * same view IDs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private RemoteViews unfoldedTextView(int imageIconId, String title, String contents, String backgroundColor) {
        int layoutId;
        int colorId;
        int backgroundId;
        int timeId;
        int iconId;
        int titleId;
        int contentsId;

        layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
        RemoteViews advancedTextView = new RemoteViews(getPackageName(), layoutId);

        if (!TextUtils.isEmpty(backgroundColor)) {
            colorId = Color.parseColor(backgroundColor);
            backgroundId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            advancedTextView.setInt(backgroundId, "setBackgroundColor", colorId);
        }
        timeId = Utils.getViewId(getApplicationContext(), "nm_push_time");

        advancedTextView.setLong(timeId, "setTime", Utils.getCurrentTimeMillis());
        iconId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        advancedTextView.setImageViewResource(iconId, imageIconId);
        titleId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        advancedTextView.setTextViewText(titleId, Html.fromHtml(title));
        contentsId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        advancedTextView.setTextViewText(contentsId, Html.fromHtml(contents));

        return advancedTextView;
    }

    /**
     * Reads the customizedPush string from the NM_PUSH_CUSTOM preferences. Only the exact value
     * "true" enables the custom views; "TRUE", "1" or a missing key give false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean getCustomizedPush()
    {
        String key1 = "customizedPush";
        String value1 = "";

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", MODE_PRIVATE);
        value1 = preferences.getString(key1, "");

        if (!TextUtils.isEmpty(value1) && true == value1.equals("true"))
            return true;
        else
            return false;
    }
}
