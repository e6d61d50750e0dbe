/*
 * Receives Firebase data messages and turns them into system notifications, with an optional popup
 * service start. onMessageReceived sets up the notification channel and checks the app-wide
 * notification setting. After an advertising-ID callback it copies the data map into a Bundle for
 * startGCMIntentService, which filters the payload and derives the title, message, sound URI,
 * notification ID and a push type for logging. It then calls startUserPushService, then
 * sendNotification, then startPushService for popup types, and the image variants fetch a bitmap
 * through PushNetwork with one retry. onNewToken stores a refreshed token in shared preferences
 * and broadcasts it within the app's own package.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.h_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup mPush
 */
public class FcmListenerService extends FirebaseMessagingService {
    /**
     * @~english
     * @brief  This constant is notification ID
     *
     * @~korean
     * @brief  This constant is notification ID
     */
    public static final int NOTICE_NOTIFICATION_ID = 0;
    /**
     * @~english
     * @brief  This constant is notification ID
     *
     * @~korean
     * @brief  This constant is notification ID
     */
    public static final int NOTIFICATION_ID = 20140626;
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Manifest meta-data keys; the first two are read in the local-push branch of
     * startGCMIntentService to find a custom push service class and whether it still wants the
     * notification posted.
     */
    public static final String KEY_CUSTOM_PUSH_SERVICE = "net.zalvovan.push.custom";
    public static final String KEY_CUSTOM_PUSH_NOTIFY = "net.zalvovan.push.custom.notify";
    public static final String KEY_CUSTOM_LOCAL_PUSH_JOB_SERVICE = "net.zalvovan.local.push.custom.jobservice";
    public static final String KEY_CUSTOM_LOCAL_PUSH_SERVICE = "net.zalvovan.local.push.custom";

    private static final String TAG = FcmListenerService.class.getCanonicalName();

    /**
     * Reassigned from the system service at the start of each posting path, so no call depends on
     * it being set earlier.
     */
    private NotificationManager mNotificationManager;

    /**
     * When set, the getApplicationContext override resolves through this context, so preferences,
     * resources, meta-data and system services used by the class all come from it.
     */
    private Context testContext = null;

    public void setTestContext(Context context) {
        testContext = context;
    }

    /**
     * Decodes URL escapes as UTF-8, so "Hello%20World" or "Hello+World" becomes "Hello World". Any
     * exception, such as a malformed escape like "%zz", returns the input unchanged; a null input
     * throws inside decode, is caught, and null comes back.
     */
    private String decodeString(String msg) {
        String decodedString = new String();
        try {
            decodedString = URLDecoder.decode(msg, "UTF-8");
        } catch (Exception e) {
            decodedString = msg;
        }
        return decodedString;
    }

    /**
     * Builds the collapsed custom layout, resolving the layout and each view id by name at run
     * time through Utils. The background colour goes through Color.parseColor, which throws
     * IllegalArgumentException for a string it can't parse, and nothing here catches it. Title and
     * message are rendered as HTML.
     */
    private RemoteViews foldedView(int iconResourceID, String title, String msg, String backgroundColor) {
        int layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
        RemoteViews rv = new RemoteViews(getPackageName(), layoutId);
        if (!TextUtils.isEmpty(backgroundColor)) {
            int backgroundColorId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            rv.setInt(backgroundColorId, "setBackgroundColor", Color.parseColor(backgroundColor));
        }
        int timeId = Utils.getViewId(getApplicationContext(), "nm_push_time");
        rv.setLong(timeId, "setTime", Utils.getCurrentTimeMillis());
        int smallIconId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        rv.setImageViewResource(smallIconId, iconResourceID);
        int titleId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        rv.setTextViewText(titleId, Html.fromHtml(title));
        int contentId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        rv.setTextViewText(contentId, Html.fromHtml(msg));

        return rv;
    }

    /**
     * True only when the "customizedPush" preference holds exactly the string "true"; a missing,
     * empty or any other value gives false.
     */
    private boolean getCustomizedPush() {
        boolean customized = false;

        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
        String str = pref.getString("customizedPush", "");

        if (!TextUtils.isEmpty(str)) {
            if (true == str.equals("true")) {
                customized = true;
            }
            else {
                customized = false;
            }
        }

        return customized;
    }

	/* Check "use Notification" In manifest Setting */

    private boolean isSendNotification() {
        // Defaults to true; only the manifest meta-data string exactly "false" under this key
        // turns notifications off. If the app has no meta-data bundle, getString throws, the
        // exception is caught, and the result stays true.
        boolean isSendNotify = true;

        Context context = getApplicationContext();
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String isUse = bundle.getString("net.zalvovan.m.push.use.notificaiton");
            if (!TextUtils.isEmpty(isUse)) {
                if (isUse.equals("false")) {
                    isSendNotify = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSendNotify;
    }

    /**
     * Suppresses display during quiet hours read from PushImpl, with both bounds inclusive. A zero
     * in either bound turns the check off. For start 9 and end 18, hour 12 is suppressed. For a
     * wrapping window of start 22 and end 6, hour 23 passes 22 <= 23 and is suppressed, while hour
     * 7 matches neither side and is shown.
     */
    private boolean isShowPush() {
        boolean showPush = true;
        PushImpl pushInstance = PushImpl.getInstance();
        int ignoreStartHour = pushInstance.getIgnoreStartHour();
        int ignoreEndHour = pushInstance.getIgnoreEndHour();

        if (ignoreStartHour != 0 && ignoreEndHour != 0) {
            int hour = Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
            if (ignoreStartHour <= ignoreEndHour
                    ? (ignoreStartHour <= hour && ignoreEndHour >= hour)
                    : (ignoreStartHour <= hour || ignoreEndHour >= hour)) {
                Log.d("ZalvovanS.Push", new StringBuffer()
                        .append("Set ignore time")
                        .append("\nignoreStartHour : ").append(ignoreStartHour)
                        .append("\nignoreEndHour : ").append(ignoreEndHour)
                        .append("\ncurrentHour : ").append(hour)
                        .append("\n").append("don't show popup")
                        .toString());
                showPush = false;
            }
        }
        return showPush;
    }

    /**
     * Used both as the channel's ID and as its visible name, and passed to both notification
     * builders so every post lands on this channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "default";

    /**
     * Runs on every received message but acts only on API 26 and up. Re-registering an existing
     * channel ID keeps the importance the user already has, so later runs don't reset user
     * changes.
     */
    private void notificationChannelInit() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The user-visible name of the channel.
                CharSequence name = NOTIFICATION_CHANNEL_ID;

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                // Configure the notification channel.
                mChannel.setLightColor(Color.GREEN);

                mChannel.enableLights(true);

                // Sets whether notification posted to this channel should vibrate.
                mChannel.enableVibration(true);

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this.
                notificationManager.createNotificationChannel(mChannel);
            } else {
                Log.e(TAG, "notificationManager is null");
            }
        }
    }

    /**
     * Posts a notification that carries a fetched bitmap. Tapping it starts GCMPopupService with
     * the full extras, the notification ID and isShowPopup false. The ID is also the PendingIntent
     * request code, so different IDs keep separate intents, and FLAG_CANCEL_CURRENT replaces an
     * older intent with the same ID. FLAG_IMMUTABLE is added on API 23 and up.
     */
    private void notifiyImageNotification(Bundle extras, String title, String msg, Bitmap bitmap, String sound, int notificationID)
    {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(this.getApplicationContext(), GCMPopupService.class);
        i.putExtras(extras);
        i.putExtra("notificationID", notificationID);
        i.putExtra("isShowPopup", false);
        PendingIntent pIntent = PendingIntent.getService(this.getApplicationContext(), notificationID, i, PendingIntent.FLAG_CANCEL_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Uses the drawable named "push_icon" when the lookup finds it (a non-zero ID), otherwise
        // the ID from Utils.getIconResourceID.
        int iconResourceID = Utils.getDrawableId(getApplicationContext(), "push_icon");
        if (iconResourceID == 0) {
            iconResourceID = Utils.getIconResourceID(getApplicationContext());
        }

        h_2.e_2 mBuilder = null;
        // Extras built in onMessageReceived hold only strings, and Bundle.getBoolean returns the
        // default for a non-boolean value. On that path this is therefore true, and only the
        // preference and the SDK range decide.
        boolean isCustomized = extras.getBoolean("isCustomized", true);
        String backgroundColor = extras.getString("backgroundColor");
        mBuilder = new h_2.e_2(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        int sdk = Build.VERSION.SDK_INT;
        // Custom RemoteViews are attached only when the preference and payload both allow it and
        // the SDK lies from 16 (JELLY_BEAN) through 23 (M) inclusive; other versions keep only the
        // standard fields set below.
        if ((true == getCustomizedPush() && true == isCustomized) && (Build.VERSION_CODES.JELLY_BEAN <= sdk && sdk <= Build.VERSION_CODES.M)) {
            RemoteViews unfoldedView = unfoldedImageView(iconResourceID, title, msg, bitmap, backgroundColor);
            RemoteViews foldedView = foldedView(iconResourceID, title, msg, backgroundColor);

            mBuilder.n(unfoldedView);
            mBuilder.o(foldedView);
            mBuilder.p(foldedView);
        }
        mBuilder.E(iconResourceID);
        mBuilder.m(Html.fromHtml(title));
        mBuilder.l(Html.fromHtml(msg));
        mBuilder.f(true);
        mBuilder.B(Notification.PRIORITY_MAX);
        mBuilder.k(pIntent);
        // DEFAULT_VIBRATE | DEFAULT_LIGHTS is passed first; the sound branch below repeats the
        // same call with DEFAULT_ALL for an empty or "default" sound.
        mBuilder.q(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // The bitmap from sendImageNotification and the HTML-rendered message go into h_2.b_2
        // before it is handed to the builder.
        h_2.b_2 s = new h_2.b_2();
        s.h(bitmap);
        s.j(Html.fromHtml(msg));
        mBuilder.G(s);

        // An empty sound or "default" selects DEFAULT_ALL, "noSound" adds nothing, and anything
        // else is parsed as a URI, which startGCMIntentService has already turned into an
        // android.resource URI. Unlike the text path, the notification stream volume isn't checked
        // here.
        if(TextUtils.isEmpty(sound) || sound.equals("default")) {
            mBuilder.q(Notification.DEFAULT_ALL);
        }
        else if(sound.equals("noSound")) {
        }
        else {
            Uri alarmSound = Uri.parse(sound);
            mBuilder.F(alarmSound);
        }

        // Posting with an ID that is already showing replaces that notification rather than adding
        // a second one.
        mNotificationManager.notify(notificationID, mBuilder.b());
    }

    /**
     * Logs the Bundle's own string form, then each key and value on its own line.
     */
    private void printPushLog(Bundle extras) {
        StringBuffer logOut = new StringBuffer();
        logOut.append("Push data : ");
        logOut.append(extras.toString());
        for (String key : extras.keySet()) {
            logOut.append("\n");
            logOut.append(key);
            logOut.append(" : ");
            logOut.append(extras.get(key));
        }
        Log.d("ZalvovanS.Push", logOut.toString());
    }

    /**
     * Fetches the image and posts only on success (result 0). callback2 handles the first attempt;
     * on failure it retries once with callback. If that also fails, the notification is dropped
     * with no text-only fallback. Example: fail then succeed posts the notification; fail twice
     * posts nothing.
     */
    private void sendImageNotification(final Bundle extras, final String title, final String msg, final String url, final String sound, final int notificationID)
    {
        PushNetwork.GetBitmapListener callback = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if (result == 0) {
                    notifiyImageNotification(extras, title, msg, bitmap, sound, notificationID);
                }
            }
        };

        PushNetwork.GetBitmapListener callback2 = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if (result == 0) {
                    notifiyImageNotification(extras, title, msg, bitmap, sound, notificationID);
                }
                else {
                    PushNetwork.getBitmap(getApplicationContext(), url, callback);
                }
            }
        };

        PushNetwork.getBitmap(getApplicationContext(), url, callback2);
    }

    /**
     * Returns early when the manifest meta-data turns notifications off. An empty image URL posts
     * a text notification directly; otherwise the image path fetches the bitmap first.
     */
    private void sendNotification(Bundle extras, String title, String msg, String url, String sound, String intentParamGcmMessage, int notificationID)
    {
        Log.d(TAG, "sendNotification. notificationID : " + notificationID);
        if (!isSendNotification()) {
            Log.d(TAG, "Use Notification : false");
            return;
        }
        if (TextUtils.isEmpty(url)){
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Same tap intent as the image path: GCMPopupService with isShowPopup false, and the
            // notification ID as both extra and request code.
            Intent i = new Intent(this.getApplicationContext(), GCMPopupService.class);
            i.putExtras(extras);
            i.putExtra("isShowPopup", false);
            i.putExtra("notificationID", notificationID);
            PendingIntent pIntent = PendingIntent.getService(this.getApplicationContext(), notificationID, i, PendingIntent.FLAG_CANCEL_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            int iconResourceID = Utils.getDrawableId(getApplicationContext(), "push_icon");
            if (iconResourceID == 0) {
                iconResourceID = Utils.getIconResourceID(getApplicationContext());
            }

            h_2.e_2 mBuilder = null;
            boolean isCustomized = extras.getBoolean("isCustomized", true);
            String backgroundColor = extras.getString("backgroundColor");
            mBuilder = new h_2.e_2(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

            int sdk = Build.VERSION.SDK_INT;
            // Same gate as the image path: preference, payload flag, and SDK 16 through 23.
            if ((true == getCustomizedPush() && true == isCustomized) && (Build.VERSION_CODES.JELLY_BEAN <= sdk && sdk <= Build.VERSION_CODES.M)) {
                RemoteViews unfoldedView = unfoldedTextView(iconResourceID, title, msg, backgroundColor);
                RemoteViews foldedView = foldedView(iconResourceID, title, msg, backgroundColor);

                mBuilder.n(unfoldedView);
                mBuilder.o(foldedView);
                mBuilder.p(foldedView);
            }

            mBuilder.E(iconResourceID);
            mBuilder.m(Html.fromHtml(title));
            mBuilder.l(Html.fromHtml(msg));
            mBuilder.k(pIntent);
            mBuilder.B(Notification.PRIORITY_MAX);
            mBuilder.q(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            mBuilder.f(true);

            // The message and title, both rendered as HTML, go into h_2.c_2 before it is handed to
            // the builder.
            h_2.c_2 s = new h_2.c_2();
            s.g(Html.fromHtml(msg));
            s.h(Html.fromHtml(title));
            mBuilder.G(s);

            // With the notification stream volume at zero, neither DEFAULT_ALL nor a custom sound
            // URI is applied, so the earlier vibrate-and-lights value stays. "noSound" skips sound
            // at any volume.
            if (TextUtils.isEmpty(sound)) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    mBuilder.q(Notification.DEFAULT_ALL);
                }
            } else {
                if (sound.equals("default")) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                        mBuilder.q(Notification.DEFAULT_ALL);
                    }
                } else if (sound.equals("noSound")) {
                } else {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                        Uri alarmSound = Uri.parse(sound);
                        mBuilder.F(alarmSound);
                    }
                }
            }

            Notification notification = mBuilder.b();
            mNotificationManager.notify(notificationID, notification);
        }
        else {
            sendImageNotification(extras, title, msg, url, sound, notificationID);
        }
    }

    /**
     * Filters run in a fixed order, each ending with stopSelf: null extras, campaign data, the
     * per-ID setting, and a missing alert. Field extraction, sound and title fix-ups and the
     * quiet-hours check follow, and only then are the notification ID and push type derived.
     */
    private void startGCMIntentService(Bundle extras) {
        if (extras == null) {
            Log.e(TAG, "Can not showing notification. extras is null");
            stopSelf();
            return;
        }

        printPushLog(extras);

        // A null check, so any value under this key, even an empty string, ends processing.
        String clumbusPush = extras.getString("campaignData");
        if (clumbusPush != null) {
            Log.w(TAG, "Can not showing notification. cause of columbus push");
            stopSelf();
            return;
        }

        String notificationId = extras.getString("notificationID");
        if (!TextUtils.isEmpty(notificationId)) {
            // A digits-only ID too large for an int, such as "99999999999", makes Integer.valueOf
            // throw NumberFormatException, which isn't caught here.
            if (TextUtils.isDigitsOnly(notificationId) && !PushImpl.isCanUseLocalNotification(getApplicationContext(), Integer.valueOf(notificationId))) {
                StringBuffer messageBuffer = new StringBuffer()
                        .append("Can not showing notification. cause of setting.")
                        .append("\n").append("notificationId=").append(notificationId)
                        .append(", isUse=").append(false);
                Log.w(TAG, messageBuffer.toString());
                stopSelf();
                return;
            }
        }

        // The alert is required; without it nothing is logged or shown.
        String msg = extras.getString("alert");
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "alert is null or empty");
            stopSelf();
            return;
        }
        String pushId = extras.getString("pushId");

        String reserveType = extras.getString("reserveType");
        String reservedDate = extras.getString("reservedDate");

        String rTitle = extras.getString("title");
        String intentParamGcmMessage = extras.getString("url");
        String segmentInfo = extras.getString("segmentInfo");
        long csId = -1;
        long hId = -1;
        long sId = -1;

        // Malformed JSON fails in the constructor, so all three IDs stay at -1.
        if (!TextUtils.isEmpty(segmentInfo)) {
            try {
                JSONObject jsonObject = new JSONObject(segmentInfo);
                csId = jsonObject.optInt("csId", -1);
                hId  = jsonObject.optLong("hId", -1);
                sId  = jsonObject.optLong("sId", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Decoding happens after the empty-alert check, so a message that decodes to empty text
        // still gets through.
        rTitle = decodeString(rTitle);
        msg = decodeString(msg);

        String sound = extras.getString("sound");
        String imageUrl = extras.getString("pushImageFilePath");
        String pushType2 = extras.getString("popupType");
        String pushImageUrl = extras.getString("pushPopupImageFilePath");

        if (!TextUtils.isEmpty(sound) && !sound.equals("noSound")) {
            String soundName = sound.split("\\.")[0];
            sound = "android.resource://" + getApplicationContext().getPackageName() + "/raw/" + soundName;
            int value = Utils.getResourceId(getApplicationContext(), "raw", soundName);
                if(value == 0) {
                    Log.w("ZalvovanS.Push", "Sound file not setting. set default.");
                    sound = "default";
                }
        }

        // An empty or missing title falls back to the application name.
        if (TextUtils.isEmpty(rTitle)) {
            rTitle = Utils.getApplicationName(getApplicationContext());
        }

        if (msg == null) msg = "";

        // Quiet hours are checked before receipt logging, so suppressed pushes aren't logged as
        // received.
        if(isShowPush() == false) {
            stopSelf();
            return;
        }

        // The ID starts as the hash of worldId, which may be negative, or 0 when worldId is
        // absent.
        String worldNo = extras.getString("worldId");
        int notificationID = 0;
        if (!TextUtils.isEmpty(worldNo)) {
            notificationID = worldNo.hashCode();
        }

        String customPushServiceClassName = null;
        boolean customPushNotify = true;

        // Local push service
        if (TextUtils.isEmpty(pushId) || !TextUtils.isDigitsOnly(pushId)) {
            customPushServiceClassName = Utils.getMetaDataString(getApplicationContext(), KEY_CUSTOM_PUSH_SERVICE);
            customPushNotify = Utils.getMetaDataBoolean(getApplicationContext(), KEY_CUSTOM_PUSH_NOTIFY);
            if (!TextUtils.isEmpty(customPushServiceClassName)) {
                Log.v(TAG, "customPushService : " + customPushServiceClassName);
                if (customPushNotify == false) {
                    Log.v(TAG, "useNotify false. return");
                    return;
                }
            }

            // Without a numeric notificationID in the payload, NOTIFICATION_ID is added to the
            // hash, giving 20140626 when there is no worldId; int addition wraps on overflow. A
            // numeric payload ID replaces the hash entirely. Server pushes with a numeric pushId
            // keep the bare hash.
            if (TextUtils.isEmpty(notificationId) || TextUtils.isDigitsOnly(notificationId) == false) {
                notificationID = NOTIFICATION_ID + notificationID;
            } else {
                notificationID = Integer.valueOf(notificationId);
            }
        }

        int currentPushType = 0;
        if (TextUtils.isEmpty(pushId)) {
            pushId = "0";
        }

        // Push type codes for logging: no popup (empty or "none") gives 3 for text or 4 with
        // pushImageFilePath; a popup gives 1 without a popup image or 2 with one. A missing pushId
        // is logged as "0".
        if (TextUtils.isEmpty(pushType2) || pushType2.equals("none")) {
            if (TextUtils.isEmpty(imageUrl)) {
                currentPushType = 3;
            } else {
                currentPushType = 4;
            }
        } else {
            if (TextUtils.isEmpty(pushImageUrl)) {
                currentPushType = 1;
            } else {
                currentPushType = 2;
            }
        }

        // Order: log receipt, hand extras to the app's custom service, post the notification, and
        // only then start the popup.
        ZalvovanLog.receivePush(pushId, currentPushType, (int)csId, hId, sId);
        startUserPushService(extras);
        sendNotification(extras, rTitle, msg, imageUrl, sound, intentParamGcmMessage, notificationID);

        // The popup starts only when popupType is present and not "none".
        if (TextUtils.isEmpty(pushType2)) {
            return;
        } else if (pushType2.equals("none")) {
            return;
        } else {
            startPushService(extras, pushImageUrl);
        }
    }

    /**
     * No popup while the screen is on. Otherwise GCMPopupService gets the full extras with
     * isShowPopup true, the opposite of the false sent by the notification tap intent.
     */
    private void startGCMPopService(Bundle extras, String pushImageUrl) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (null != powerManager && true == powerManager.isScreenOn()) {
            Log.d("ZalvovanS.Push", new StringBuffer()
                    .append("ScreenOn  : ").append(powerManager.isScreenOn())
                    .append("\n").append("don't show popup")
                    .toString());
            return;
        }
        Intent serviceIntent = new Intent(this.getApplicationContext(), GCMPopupService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        serviceIntent.putExtras(extras);
        serviceIntent.putExtra("isShowPopup", true);
        startService(serviceIntent);
    }

    /**
     * Same retry-once pattern as sendImageNotification, but the bitmap isn't passed on; a
     * successful fetch only decides whether the popup starts, and two failures mean no popup.
     */
    private void startImagePushService(final Bundle extras2, final String pushImageUrl2) {
        final Bundle extras = extras2;
        final String pushImageUrl = pushImageUrl2;
        PushNetwork.GetBitmapListener callback = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if (result == 0) {
                    startGCMPopService(extras, pushImageUrl);
                }
            }
        };

        PushNetwork.GetBitmapListener callback2 = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if (result == 0) {
                    startGCMPopService(extras, pushImageUrl);
                }
                else {
                    PushNetwork.getBitmap(getApplicationContext(), pushImageUrl, callback);
                }
            }
        };

        PushNetwork.getBitmap(getApplicationContext(), pushImageUrl, callback2);
    }

    /**
     * Without a popup image the popup starts at once; with one, it waits for the image fetch.
     */
    private void startPushService(Bundle extras, String pushImageUrl) {
        if (TextUtils.isEmpty(pushImageUrl)) {
            startGCMPopService(extras, pushImageUrl);
        } else {
            startImagePushService(extras, pushImageUrl);
        }
    }

    /**
     * 사용자가 푸시 서비스와 연동 할 수 있도록 인텐트를 전달함.
     *
     * @param extras 푸쉬 정보가 담긴 번들
     */
    private void startUserPushService(Bundle extras) {
        // Runs only when the app holds "<package>.permission.CUSTOM_PUSH_SERVICE". The class named
        // in the manifest meta-data is started as an explicit component in the app's own package
        // with the full push extras. Missing meta-data logs setup instructions. Any exception,
        // such as an absent meta-data bundle or a failed start, is printed and swallowed, so
        // posting continues.
        String packageName = getPackageName();
        String permission = packageName + ".permission.CUSTOM_PUSH_SERVICE";

        if (Utils.checkPermission(getApplicationContext(), permission)) {
            Log.d("ZalvovanS.Push", packageName + ".permission.CUSTOM_PUSH_SERVICE is granted");
            try {
                Bundle bundle = getApplicationContext().getPackageManager().getApplicationInfo(
                        getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData;

                String forIG_notification = bundle.getString("net.zalvovan.m.push.service");
                if (TextUtils.isEmpty(forIG_notification)) {
                    Log.e("ZalvovanS.Push", new StringBuffer()
                            .append("You are not setting meta-data\n")
                            .append("please check your AndroidManifest.xml\n")
                            .append("<meta-data\n")
                            .append("android:name=\"net.zalvovan.m.push.service\"\n")
                            .append("android:value=\"Your class name\" />\n")
                            .toString());
                } else {
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    startService(intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), forIG_notification)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same fields as foldedView on the unfolded image layout, plus the fetched bitmap in the
     * content image view.
     */
    private RemoteViews unfoldedImageView(int iconResourceID, String title, String msg, Bitmap picture, String backgroundColor) {
        int layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_image_view");
        RemoteViews rv = new RemoteViews(getPackageName(), layoutId);
        if (!TextUtils.isEmpty(backgroundColor)) {
            int backgroundColorId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            rv.setInt(backgroundColorId, "setBackgroundColor", Color.parseColor(backgroundColor));
        }
        int timeId = Utils.getViewId(getApplicationContext(), "nm_push_time");
        rv.setLong(timeId, "setTime", Utils.getCurrentTimeMillis());
        int smallIconId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        rv.setImageViewResource(smallIconId, iconResourceID);
        int titleId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        rv.setTextViewText(titleId, Html.fromHtml(title));
        int contentId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        rv.setTextViewText(contentId, Html.fromHtml(msg));
        int imageId = Utils.getViewId(getApplicationContext(), "nm_push_content_image");
        rv.setImageViewBitmap(imageId, picture);

        return rv;
    }

    /**
     * Same fields as foldedView, placed in the unfolded text layout.
     */
    private RemoteViews unfoldedTextView(int iconResourceID, String title, String msg, String backgroundColor) {
        int layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
        RemoteViews rv = new RemoteViews(getPackageName(), layoutId);
        if (!TextUtils.isEmpty(backgroundColor)) {
            int backgroundColorId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            rv.setInt(backgroundColorId, "setBackgroundColor", Color.parseColor(backgroundColor));
        }
        int timeId = Utils.getViewId(getApplicationContext(), "nm_push_time");
        rv.setLong(timeId, "setTime", Utils.getCurrentTimeMillis());
        int smallIconId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        rv.setImageViewResource(smallIconId, iconResourceID);
        int titleId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        rv.setTextViewText(titleId, Html.fromHtml(title));
        int contentId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        rv.setTextViewText(contentId, Html.fromHtml(msg));

        return rv;
    }

    @Override
    public Context getApplicationContext() {
        if(testContext != null)
        {
            return testContext.getApplicationContext();
        }
        return super.getApplicationContext();
    }

    /**
     * True when pushId is missing or empty, so any non-empty pushId, numeric or not, gives false.
     */
    public boolean isInGamePush(Bundle extras) {
        if (!TextUtils.isEmpty(extras.getString("pushId"))) {
            return false;
        }
        return true;
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // The data map is captured for the callback below, which builds the Bundle and does all
        // further processing.
        String from = message.getFrom();
        final Map<String, String> data = message.getData();

        // Registers the application context with ActivityManager before any other work on each
        // message.
        ActivityManager.getInstance().setApplicationContext(getApplicationContext());

        Log.d("ZalvovanS.Push", "Push received from : " + from);

        notificationChannelInit();

        // The app-wide switch is checked before the advertising-ID request, so a disabled app
        // skips that request and all processing.
        if (!PushImpl.isCanUseNotification(getApplicationContext())) {
            StringBuffer messageBuffer = new StringBuffer()
                    .append("Can not excute setLocalNotification. cause of setting.")
                    .append(" ").append("notificationId=0, isUse=false");
            Log.d("ZalvovanS.Push", messageBuffer.toString());
            return;
        }

        // Every data entry is copied as a string, which is why later Bundle reads of non-string
        // types fall back to their defaults.
        Utils.getAdvertisingId(getApplicationContext(), new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String idfa) {
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                startGCMIntentService(bundle);
            }
        });
    }

    /**
     * Saves the token with commit, which writes synchronously, then broadcasts action "onNewToken"
     * with the token. The broadcast goes only to receivers in this package because of setPackage.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        SharedPreferences pref = getApplicationContext().getSharedPreferences("FcmRefreshedToken", Context.MODE_PRIVATE);
        pref.edit()
                .putString("fcmRegistrationId", token)
                .commit();

        Intent broadcastIntent = new Intent("onNewToken");
        broadcastIntent.setPackage(getApplicationContext().getPackageName());
        broadcastIntent.putExtra("message", "Registration token has been refreshed!");
        broadcastIntent.putExtra("token", token);

        getApplicationContext().sendBroadcast(broadcastIntent);
    }
}
