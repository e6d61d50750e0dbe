/*
 * Turns incoming FCM data messages into Android notifications, and passes a server address from
 * the launching intent to the game. inGameNotification reads a title, an alert and an optional
 * JSON "content-data" block, then gets any picture and large icon. A value containing an http or
 * https scheme is downloaded on a thread pool; any other value is decoded from a local file. It
 * then posts one notification plus a group summary under a shared group key. callCreate sets a
 * static flag and stores the game activity's intent, and callPCIAPInfoToGame, logging and game
 * calls do nothing until it has run.
 */
package com.zalvovan.sknightsmmo.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.epicgames.ue4.GameActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.remote.AbstractFcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class PCIAPPushService extends AbstractFcmListenerService {
    private static final String TAG = "PCIAPPushService";

    /**
     * Set from each message's content-data "url" and used only in a log line. It holds null when
     * the message has no content-data or that data is not valid JSON.
     */
    private String pcIAPAddress = "";
    /**
     * Static so the state set by callCreate is shared by the singleton and any other instance of
     * this service.
     */
    private static boolean isCreated = false;
    private static Intent _intent = null;

    private static final String DEFAULT_GROUP_KEY = "Default";
    /**
     * Fixed ID for the group summary, so each new message replaces the previous summary instead of
     * adding another.
     */
    private static final int DEFAULT_GROUP_ID = 200000000;
    /**
     * Upper bound for the persisted notification counter; see getNotificationId.
     */
    private static final int CHANNEL_ID_LIMIT = 200000000;
    /**
     * Target size for local images: calculateInSampleSize uses these limits to choose how far a
     * file is scaled down.
     */
    private static final int IMAGE_SIZE_WIDTH = 1000;
    private static final int IMAGE_SIZE_HEIGHT = 400;

    /**
     * Written by completeWithBitmaps and read by the listener it invokes. These fields are shared
     * across messages, so each message overwrites the previous one's images.
     */
    private Bitmap mImageBitmap;
    private Bitmap mLargeIconBitmap;
    /**
     * The pool runs both the coordinating task and the download callables that task submits
     * through invokeAll. It must be able to grow past one thread, or the coordinator would wait on
     * itself.
     */
    private final ExecutorService imageDownloadThreadPool = Executors.newCachedThreadPool();

    private static final String SHARED_PREF_NAME_NOTIFICATION_ID = "NotificationID";
    private static final String SHARED_PREF_KEY_NOTIFICATION_ID = "notificationId";

    private ZalvovanS zalvovanService = null;

    /**
     * Holder idiom: the instance is created on the first call to getInstance, during class
     * initialization, which the JVM makes thread-safe.
     */
    private static class Singleton {
        private static final PCIAPPushService instance = new PCIAPPushService();

        static PCIAPPushService getInstance() {
            return Singleton.instance;
        }
    }

    public static PCIAPPushService getInstance() {
        return Singleton.getInstance();
    }

    /**
     * Must run before callPCIAPInfoToGame. It captures the intent that launched the game activity
     * and turns on logging and game calls.
     */
    public void callCreate() {
        isCreated = true;
        _intent = GameActivity.Get().getIntent();
    }

    @Override
    public void inGameNotification(RemoteMessage remoteMessage) {
        pcIAPAddress = parseUrl(remoteMessage);
        printLog("[PCIAPPushService] inGameNotification: " + pcIAPAddress);

        final Context context = getApplicationContext();
        Map<String, String> data = remoteMessage.getData();
        // Taken before the images load, so each message keeps its own ID even if a later message
        // finishes first.
        int notificationId = getNotificationId();
        String titleTemp = data.get("title");
        // A missing title falls back to the app label. A missing alert or large-icon becomes an
        // empty string, which later means no text or no icon.
        final String title = titleTemp != null ? titleTemp : getApplicationName();
        String alertTemp = data.get("alert");
        final String alert = alertTemp != null ? alertTemp : "";
        String largeIconUrlTemp = data.get("large-icon");
        final String largeIconUrl = largeIconUrlTemp != null ? largeIconUrlTemp : "";
        final String bigTitle;
        final String bigAlert;
        final String imageUrl;
        final String executeUrl;

        // The four optional fields come from the content-data JSON. Any missing key, a missing
        // execute-data object or unparseable JSON leaves them empty.
        String contentData = data.get("content-data");
        if (contentData != null) {
            String bigTitleTemp = "";
            String bigAlertTemp = "";
            String imageUrlTemp = "";
            String executeUrlTemp = "";
            try {

                JSONObject jsonContentData = new JSONObject(contentData);
                bigTitleTemp = jsonContentData.optString("big-title", "");
                bigAlertTemp = jsonContentData.optString("big-alert", "");
                imageUrlTemp = jsonContentData.optString("url", "");

                JSONObject jsonExecuteData = jsonContentData.optJSONObject("execute-data");
                if(jsonExecuteData != null) {
                    executeUrlTemp = jsonExecuteData.optString("url", "");
                }
            } catch (JSONException e) {
                // Malformed content data leaves the empty defaults
            }
            bigTitle = bigTitleTemp;
            bigAlert = bigAlertTemp;
            imageUrl = imageUrlTemp;
            executeUrl = executeUrlTemp;
        } else {
            bigTitle = "";
            bigAlert = "";
            imageUrl = "";
            executeUrl = "";
        }

        // The listener runs on the calling thread when no download is needed. Otherwise it runs on
        // a pool thread after the downloads finish or time out.
        setImageBitmap(imageUrl, largeIconUrl, new CompleteListener() {
            @Override
            public void onComplete() {
                // The modulo keeps the value under 100000000, so the int cast cannot overflow. For
                // example, a clock ending in ...00012345 gives 12345 for the click intent and
                // 12344 for the dismiss intent, so the two intents get different numbers.
                int currentTimeMillis = (int) (System.currentTimeMillis() % 100000000);
                PendingIntent contentIntent = getNotificationClickIntent(context, executeUrl, currentTimeMillis);
                PendingIntent deleteIntent = getNotificationDismissIntent(context, currentTimeMillis-1);

                // On Android 8 and later the channel must exist before notify, and its ID has to
                // match the "CHANNEL_ID" passed to the builder.
                createDefaultChannel();
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "CHANNEL_ID");

                // Priority 2 is the maximum, and defaults 7 combines sound, vibration and lights.
                // These matter below Android 8, where channel settings do not apply.
                builder.setContentTitle(fromHtml(title))
                        .setContentText(fromHtml(alert))
                        .setSmallIcon(getSmallIconResourceId())
                        .setPriority(2)
                        .setDefaults(7)
                        .setAutoCancel(true);

                // Group alert behavior 2 lets the child notifications alert while the summary
                // stays silent, so one message does not sound twice.
                builder.setGroup(DEFAULT_GROUP_KEY).setGroupAlertBehavior(2);

                if (mLargeIconBitmap != null) {
                    builder.setLargeIcon(mLargeIconBitmap);
                }

                // An expanded style is used only when there is a picture, a big title or big text,
                // and empty big fields fall back to the normal title and alert. With a picture,
                // BigPictureStyle hides the large icon in the expanded view; otherwise
                // BigTextStyle shows the longer text.
                if (mImageBitmap != null || !bigAlert.isEmpty() || !bigTitle.isEmpty()) {
                    String bigTitleTemp = !bigTitle.isEmpty() ? bigTitle : title;
                    String bigAlertTemp = !bigAlert.isEmpty() ? bigAlert : alert;
                    builder.setStyle(mImageBitmap != null ?
                            new NotificationCompat.BigPictureStyle().bigPicture(mImageBitmap).bigLargeIcon((Bitmap) null)
                                    .setBigContentTitle(fromHtml(bigTitleTemp)).setSummaryText(fromHtml(bigAlertTemp)) :
                            new NotificationCompat.BigTextStyle().setBigContentTitle(fromHtml(bigTitleTemp))
                                    .bigText(fromHtml(bigAlertTemp)));
                }

                if (contentIntent != null) {
                    builder.setContentIntent(contentIntent);
                }

                if (deleteIntent != null) {
                    builder.setDeleteIntent(deleteIntent);
                }

                Notification notification = builder.build();
                NotificationManagerCompat.from(context).notify(notificationId, notification);
                // The summary is reposted under the fixed group ID after each child, so all
                // messages collapse under one entry.
                NotificationManagerCompat.from(context).notify(DEFAULT_GROUP_ID, makeGroupNotification());
            }
        });
    }

    private interface CompleteListener {
        void onComplete();
    }

    /**
     * Synchronized so that two messages finishing their downloads at once cannot interleave. Each
     * listener then reads the bitmaps its own call just stored.
     */
    private synchronized void completeWithBitmaps(Bitmap image, Bitmap largeIcon,
                                                  CompleteListener listener) {
        mImageBitmap = image;
        mLargeIconBitmap = largeIcon;
        listener.onComplete();
    }

    /**
     * Slot 0 holds the big picture and slot 1 the large icon, and an empty string leaves its slot
     * null. Local paths are decoded at once on the calling thread; remote ones become tasks.
     */
    private void setImageBitmap(String imageUrl, String largeIconUrl,
                                final CompleteListener listener) {
        final Bitmap[] bitmaps = new Bitmap[2];
        final ArrayList<Callable<Object>> callableList = new ArrayList<>();
        if (!imageUrl.isEmpty()) {
            if (imageUrl.contains("http://") || imageUrl.contains("https://")) {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() {
                        bitmaps[0] = downloadBitmap(imageUrl);
                        return this;
                    }
                });
            } else {
                bitmaps[0] = loadBitmap(imageUrl);
            }
        }
        if (!largeIconUrl.isEmpty()) {
            if (largeIconUrl.contains("http://") || largeIconUrl.contains("https://")) {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() {
                        bitmaps[1] = downloadBitmap(largeIconUrl);
                        return this;
                    }
                });
            } else {
                bitmaps[1] = loadBitmap(largeIconUrl);
            }
        }

        // With no remote images there is no thread hop, and the listener runs immediately.
        if (callableList.isEmpty()) {
            completeWithBitmaps(bitmaps[0], bitmaps[1], listener);
            return;
        }

        imageDownloadThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // invokeAll blocks until both downloads end or 20 seconds pass, and cancels
                    // any unfinished task. The notification is then posted with whatever slots are
                    // filled by that point.
                    imageDownloadThreadPool.invokeAll(callableList, 20000L,
                            TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Even after an interruption the listener still runs, with whatever bitmaps
                    // were ready.
                    e.printStackTrace();
                }
                completeWithBitmaps(bitmaps[0], bitmaps[1], listener);
            }
        });
    }

    /**
     * Returns null when content-data is absent, empty or not valid JSON. Returns an empty string
     * when the JSON has no "url" key.
     */
    private String parseUrl(RemoteMessage message) {
        String returnUrl = null;
        String pushData = message.getData().get("content-data");
        if (!TextUtils.isEmpty(pushData)) {
            try {
                JSONObject jo = new JSONObject(pushData);
                String url = jo.optString("url");
                returnUrl = url;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnUrl;
    }

    /**
     * Reads the intent saved by callCreate and looks for a data URI whose scheme starts with
     * "nmpciap" and has an "address" query parameter of the form host:port. That address is turned
     * into JSON and sent to the game's "PCIAPAuth" function. For example, address=srv:7777 sends
     * {"host":"srv","port":7777}.
     */
    public void callPCIAPInfoToGame()
    {
        printLog("[PCIAPPushService] callPCIAPInfoToGame start");

        try {

            String scheme = null;
            String uriString = "";
            if( _intent != null )
            {
                uriString = _intent.getDataString();
            }

            printLog("[PCIAPPushService] callPCIAPInfoToGame: " + uriString);


            if (!TextUtils.isEmpty(uriString)) {
                Uri uri = Uri.parse(uriString);
                scheme = uri.getScheme();

                if (!TextUtils.isEmpty(scheme)) {
                    if (scheme.startsWith("nmpciap")) {

                        String address = uri.getQueryParameter("address");

                        JSONObject jsonObject = null;

                        try {

                            jsonObject = new JSONObject();

                            if (!TextUtils.isEmpty(address)) {

                                // A value without a colon, or with a non-numeric port, throws
                                // here; the exception is caught below and only logged, so the game
                                // is not called. With extra colons, only the first two parts are
                                // used.
                                String[] addressArr = address.split(":");
                                String host = addressArr[0];
                                String portStr = addressArr[1];
                                int port = Integer.parseInt(portStr);

                                jsonObject.put("host", host);
                                jsonObject.put("port", port);

                                callGameFunction("PCIAPAuth", jsonObject.toString());
                            }

                        } catch (Exception e) {
                            printLog("[PCIAPPushService] Exception: " + e.getMessage());
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "[PCIAPPushService] Exception: " + e.getMessage());
        }
    }

    /**
     * Ignored until callCreate has set isCreated.
     */
    private void callGameFunction(String functionName, String param){
        if(isCreated)
        {
            ZalvovanS nmService = getZalvovanS();
            nmService.callGameFunction(functionName, param);
        }
    }

    /**
     * Caches the instance after the first successful lookup. Returns null if the lookup throws or
     * yields null.
     */
    private ZalvovanS getZalvovanS(){
        try{
            if (zalvovanService == null) {
                zalvovanService = ZalvovanS.getInstance();
            }
            if (zalvovanService != null) {
                return zalvovanService;
            }
        }catch (Exception e){
            Log.d(TAG, "callGameFunction: " + e.getMessage());
        }
        return null;
    }

    private void printLog(String log){
        if(isCreated)
        {
            ZalvovanS nmService = getZalvovanS();
            nmService.printLog(log);
        }
    }

    /**
     * Both timeouts are 15 seconds, under the 20-second limit in setImageBitmap. Returns null on
     * an I/O error or when the bytes do not decode to an image.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL urlConnection = new URL(url);
            URLConnection con = urlConnection.openConnection();
            con.setDoInput(true);
            con.setReadTimeout(15000);
            con.setConnectTimeout(15000);
            con.connect();
            InputStream is = con.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes twice: the first pass, with inJustDecodeBounds, reads only the dimensions, which set
     * the sample size for the real decode. Returns null if the file cannot be decoded.
     */
    private Bitmap loadBitmap(String localPath) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(localPath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Doubles the sample size while the halved dimensions, divided by it, stay at least 1000 wide
     * and 400 high. For 4000 by 1600, the halves are 2000 by 800: size 1 passes, size 2 passes at
     * exactly 1000 by 400 and doubles to 4, and 4 fails. The result is 4, decoding to 1000 by 400.
     * Images within bounds get 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > IMAGE_SIZE_HEIGHT || width > IMAGE_SIZE_WIDTH) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while (((halfHeight / inSampleSize) >= IMAGE_SIZE_HEIGHT)
                    && ((halfWidth / inSampleSize) >= IMAGE_SIZE_WIDTH)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private String getApplicationName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        CharSequence appName = applicationInfo.loadLabel(getPackageManager());
        return appName.toString();
    }

    /**
     * Prefers a drawable named push_icon and falls back to the app icon when getIdentifier returns
     * 0.
     */
    private int getSmallIconResourceId() {
        int smallIcon = getResources().getIdentifier("push_icon", "drawable", getPackageName());
        if (smallIcon == 0) {
            smallIcon = getApplicationInfo().icon;
        }
        return smallIcon;
    }

    /**
     * Called for every message. Creating a channel whose ID already exists keeps the user's
     * settings for it.
     */
    private void createDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", "CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("CHANNEL_DESCRIPTION");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads, increments and writes back the counter, so IDs run 1, 2, 3 across launches. Once the
     * stored value reaches 200000000, the counter restarts at 1.
     */
    private int getNotificationId() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences
                (SHARED_PREF_NAME_NOTIFICATION_ID, MODE_PRIVATE);
        int notificationId = sp.getInt(SHARED_PREF_KEY_NOTIFICATION_ID, 0);
        notificationId = (notificationId < CHANNEL_ID_LIMIT) ? notificationId : 0;
        notificationId++;
        sp.edit().putInt(SHARED_PREF_KEY_NOTIFICATION_ID, notificationId).apply();
        return notificationId;
    }

    /**
     * The summary uses the same group key, channel and small icon as the children and shows only
     * the app name.
     */
    private Notification makeGroupNotification() {
        String applicationName = getApplicationName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (getApplicationContext(), "CHANNEL_ID")
                .setContentTitle(applicationName)
                .setSubText(applicationName)
                .setContentText(applicationName)
                .setSmallIcon(getSmallIconResourceId())
                .setPriority(2)
                .setGroup(DEFAULT_GROUP_KEY)
                .setGroupSummary(true)
                .setGroupAlertBehavior(2)
                .setAutoCancel(true);
        return builder.build();
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String html) {
        // Titles and texts may carry HTML markup, which is rendered as styled text.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
