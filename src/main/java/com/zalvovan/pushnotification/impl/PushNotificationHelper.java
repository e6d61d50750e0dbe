/*
 * Builds NotificationCompat notifications from a PushNotificationPayload without posting them. It
 * makes a per-message builder with an optional style, picks that style from the payload type, and
 * makes a summary builder that bundles messages under the payload's group key. It also registers
 * the "default" channel that every builder targets and hands out notification ids from a counter
 * kept by PushNotificationDataManager. The helper is a stateless singleton, so that stored counter
 * is the only state shared between calls. On Android O and later, createDefaultChannel has to run
 * before a notification built here is posted, because the system does not show notifications aimed
 * at a channel that doesn't exist.
 */
package com.zalvovan.pushnotification.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zalvovan.Log;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.util.Utils;

public final class PushNotificationHelper {

    private static final String TAG = "PushNotificationHelper";
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default";
    /**
     * Ids wrap back to 1 once the stored counter reaches this value; see nextNotificationId.
     */
    private static final int NOTIFICATION_ID_LIMIT = 200000000;
    private static final String NOTIFICATION_DEFAULT_CHANNEL_NAME = "Default channel";
    private static final String NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION = "this is default channel.";

    public static final PushNotificationHelper INSTANCE = new PushNotificationHelper();

    private PushNotificationHelper() {}

    /**
     * On N and later, FROM_HTML_MODE_LEGACY gives the same parsing as the one-argument form that
     * older versions use.
     */
    private Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * A result of 0 from the name lookup means no "push_icon" drawable, so the app's own icon is
     * used instead.
     */
    private int getSmallIconResourceId(Context context) {
        int resId = Utils.getDrawableId(context, "push_icon");
        if (resId == 0)
            resId = context.getApplicationInfo().icon;
        return resId;
    }

    /**
     * Title and message are rendered as HTML. The sound/vibrate/lights defaults and max priority
     * act on devices below O, while on O and later the channel's settings govern. Auto-cancel
     * removes the notification when it is tapped.
     */
    public NotificationCompat.Builder makeNotification(@NonNull Context context, @Nullable NotificationCompat.Style style,
                                                       @NonNull PushNotificationPayload payload) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle(fromHtml(payload.getTitle()))
                .setContentText(fromHtml(payload.getMessage()))
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        // Grouping is set only from N up. GROUP_ALERT_CHILDREN makes each child alert while the
        // group summary stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(payload.getGroupKey())
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }

        // The large icon and the style are both optional. When style is null, the notification
        // keeps the plain title and text.
        if (payload.getLargeIconBitmap() != null)
            builder.setLargeIcon(payload.getLargeIconBitmap());

        if (style != null)
            builder.setStyle(style);

        return builder;
    }

    /**
     * The app name is used as both title and text. Because this builder shares the payload's group
     * key and is marked as the summary, the system bundles the child notifications under it. It
     * sets no sound/vibrate/lights defaults.
     */
    public NotificationCompat.Builder makeGroupNotification(@NonNull Context context, @NonNull PushNotificationPayload payload) {
        String appName = Utils.getApplicationName(context);
        return new NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(appName)
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.getGroupKey())
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true);
    }

    /**
     * Does nothing below O. IMPORTANCE_HIGH lets the notifications pop up, and VISIBILITY_PRIVATE
     * shows a redacted form on the lock screen.
     */
    public void createDefaultChannel(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID,
                    NOTIFICATION_DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns a value only above O, so API 26 itself yields null. It also returns null when no
     * NotificationManager is available, and otherwise returns true unless the user has set the
     * channel to IMPORTANCE_NONE.
     */
    @Nullable
    public Boolean areDefaultChannelEnabled(@NonNull Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null)
                return null;
            NotificationChannel notificationChannel = manager.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID);
            return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return null;
    }

    /**
     * Types 1 and 2 both build the same big-picture style, with the image only if one was loaded.
     * bigLargeIcon(null) hides the large icon while the notification is expanded. Type 10 uses the
     * separate big title and message, and every other type repeats the normal title and message as
     * expanded text.
     */
    @NonNull
    public NotificationCompat.Style makeNotificationStyle(PushNotificationPayload payload) {
        NotificationCompat.Style style;
        switch (payload.getType()) {
            case 1: {
                NotificationCompat.BigPictureStyle imageStyle = new NotificationCompat.BigPictureStyle();
                if (payload.getImageBitmap() != null) {
                    Log.d(TAG, "imageBitmap");
                    imageStyle.bigPicture(payload.getImageBitmap());
                }

                imageStyle.bigLargeIcon((Bitmap) null);
                imageStyle.setBigContentTitle(fromHtml(payload.getTitle()));
                imageStyle.setSummaryText(fromHtml(payload.getMessage()));
                style = imageStyle;
                break;
            }
            case 2: {
                NotificationCompat.BigPictureStyle imageCollapseStyle = new NotificationCompat.BigPictureStyle();
                if (payload.getImageBitmap() != null)
                    imageCollapseStyle.bigPicture(payload.getImageBitmap());
                imageCollapseStyle.bigLargeIcon((Bitmap) null);
                imageCollapseStyle.setBigContentTitle(fromHtml(payload.getTitle()));
                imageCollapseStyle.setSummaryText(fromHtml(payload.getMessage()));
                style = imageCollapseStyle;
                break;
            }
            case 10: {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(fromHtml(payload.getBigMessage()));
                bigTextStyle.setBigContentTitle(fromHtml(payload.getBigTitle()));
                style = bigTextStyle;
                break;
            }
            default: {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(fromHtml(payload.getMessage()));
                bigTextStyle.setBigContentTitle(fromHtml(payload.getTitle()));
                style = bigTextStyle;
            }
        }
        return style;
    }

    /**
     * Reads the stored next id, saves id + 1, and returns the value it read. At or past the limit,
     * it restarts at 1 and saves 2. For example, a stored 199999999 is returned and 200000000 is
     * saved, so the following call returns 1 and saves 2.
     */
    public int nextNotificationId(@NonNull Context context) {
        PushNotificationDataManager dataManager = new PushNotificationDataManager(context);
        int nextNotificationId = dataManager.getNotificationID();
        if (nextNotificationId >= NOTIFICATION_ID_LIMIT) {
            nextNotificationId = 1;
            dataManager.setNextNotificationID(nextNotificationId + 1);
        } else {
            dataManager.setNextNotificationID(nextNotificationId + 1);
        }
        return nextNotificationId;
    }
}
