/*
 * Runs a CDN download as a foreground service and shows its progress in one notification. onCreate
 * builds the notification channel and an empty message map. onStartCommand first posts the
 * foreground notification, which also stores mNotifyManager and mBuilder; it then passes the
 * intent's "bundle" extra to startDownloadProcess. That method fills msgMap with status texts and
 * starts two low-priority threads: one runs CDNDownLoadManager, the other polls ZalvovanS platform
 * values every 700 ms and rewrites the notification. The polling thread and
 * updateNotificationMessage share getCDNStatus, PROGRESS_CURRENT, bProgressUpdate and mBuilder.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.NotificationChannelFactory;
import com.zalvovan.sknightsmmo.R;
import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

import java.text.MessageFormat;
import java.util.Locale;


public class CDNDownloadService extends Service
{
    public final String CHANNEL_ID = "SK2BackgroundDownloadServiceChannel";
    public final String CHANNEL_NAME = "SK2 Background Download";
    /**
     * The same ID is used by startForeground, every update and the final cancel, so each notify
     * replaces the one shown notification.
     */
    public final int NOTIFICATION_ID = 20191105;

    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;

    /**
     * Maps a numeric status code to its display text; a code with no entry yields an empty
     * notification body.
     */
    private SparseArray<String> msgMap;
    private CDNDownLoadManager cdnDownload = null;

    /**
     * Set to false before the polling thread starts, and set to true by that thread once the
     * status reaches COMPLETE or FAILED, which ends its loop.
     */
    private boolean bComplete;
    /**
     * Decides whether the bar shows PROGRESS_CURRENT or is drawn full; updateNotificationMessage
     * recomputes it on every call.
     */
    private boolean bProgressUpdate;

    private int PROGRESS_CURRENT = 0;

    private int getCDNStatus = 0;

    /**
     * Status codes read from the "currentstatus" platform value; they are also the keys looked up
     * in msgMap.
     */
    final int DOWNLOADING = 3;		// getCDNStatus
    final int INSTALL = 4;			// getCDNStatus
    final int VERIFY = 7;			// getCDNStatus
    final int COMPLETE = 10;		// getCDNStatus
    final int FAILED = 13;		// getCDNStatus

    final int VERIFY_CHUNK = 10001;
    final int VERIFY_PAK = 10002;
    final int VERIFY_INSTALL_PAK = 10003;


	private ZalvovanS zalvovan;

    public CDNDownloadService()
    {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Q and later the service declares the data-sync foreground type; older versions use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, createNotification());
            }
        } else {
            // Oreo (8.0) 버전 미만은 다음 메소드를 호출해야 한다.
            startForeground(NOTIFICATION_ID, createNotification());
        }

        Bundle bundle = null;

        // A restarted or malformed start can arrive without the extra; with no bundle the service
        // stops itself instead of downloading.
        if (intent != null) {
            bundle = intent.getBundleExtra("bundle");
        }

        if (bundle != null) {
            startDownloadProcess(bundle);
        } else {
            stopSelf();
        }

        // The system will not recreate the service with a null intent after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel();
        }

        msgMap = new SparseArray<String>();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Asks the download worker to stop through StopThread, so the worker does not keep running
        // after the service is gone.
        if (cdnDownload != null) {
            cdnDownload.StopThread();
        }
    }

    private void NotificationBarThread()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PROGRESS_CURRENT = 0;

                getCDNStatus = 0;

                while (!bComplete)
                {
                    // The platform value must be integer text, since parseInt throws otherwise. A
                    // COMPLETE or FAILED value leaves the loop before the sleep, so no interim
                    // update is posted for it.
                    getCDNStatus = Integer.parseInt(zalvovan.getPlatformValue("currentstatus", ""));

                    if (getCDNStatus == COMPLETE || getCDNStatus == FAILED) {
                        bComplete = true;
                        break;
                    }

                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException ie) {
                    }

                    makeNotificationMessage();
                }

                // The progress notification is cancelled, then reposted once with the final text.
                // updateNotificationMessage resets bProgressUpdate, so COMPLETE and FAILED both
                // draw a full bar.
                mNotifyManager.cancel(NOTIFICATION_ID);

                if (getCDNStatus == COMPLETE || getCDNStatus == FAILED) {
                    bProgressUpdate = false;
                    makeNotificationMessage();
                }
            }
        });

        // Start Thread
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    private Notification createNotification()
    {
        // Tapping the notification opens GameActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12 onward.
        Intent mainIntent = new Intent(this, GameActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        // The manager and builder are kept in fields because makeNotificationMessage reuses them,
        // so this must run before the polling thread starts.
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?
                new Notification.Builder(this, CHANNEL_ID):
                new Notification.Builder(this);

        mBuilder.setOnlyAlertOnce(true)
                .setContentTitle(msgMap.get(EPatchStatus.Initializing.getValue()))
                .setSmallIcon(R.drawable.push_icon)
                .setContentIntent(pendingIntent)
                .setProgress(100, 0, false);

        return mBuilder.build();
    }

    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance with sound and vibration off keeps frequent progress updates quiet.
            // Creating a channel whose ID already exists does not add a second channel.
            NotificationChannel serviceChannel = NotificationChannelFactory.create(CHANNEL_ID,CHANNEL_NAME,NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setSound(null,null);
            serviceChannel.enableVibration(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void makeNotificationMessage()
    {
        // The message becomes both the collapsed text and the BigTextStyle text, so the line can
        // be expanded when it is long. updateNotificationMessage also sets the title as a side
        // effect.
        String msg = updateNotificationMessage(getCDNStatus);

        mBuilder.setStyle(new Notification.BigTextStyle().bigText(msg));
        mBuilder.setContentText(msg);

        if (bProgressUpdate) {
            mBuilder.setProgress(100, PROGRESS_CURRENT, false);
        } else {
            mBuilder.setProgress(100, 100, false);
        }

        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void startDownloadProcess(Bundle bundle)
    {
		zalvovan = ZalvovanS.getInstance();

        // Missing keys make getString return null, and a null entry later produces an empty
        // notification body for that status.
        if (bundle != null) {
            msgMap.put(EPatchStatus.Initializing.getValue(), bundle.getString("msgInitializing"));
            msgMap.put(EPatchStatus.Resuming.getValue(), bundle.getString("msgResuming"));
            msgMap.put(EPatchStatus.Downloading.getValue(), bundle.getString("msgDownloading"));
            msgMap.put(EPatchStatus.BuildVerification.getValue(), bundle.getString("msgBuildVerification"));
            msgMap.put(EPatchStatus.VerifyChunk.getValue(), bundle.getString("msgVerifyChunk"));
            msgMap.put(EPatchStatus.VerifyPak.getValue(), bundle.getString("msgVerifyPak"));
            msgMap.put(EPatchStatus.VerifyInstallPak.getValue(), bundle.getString("msgVerifyInstallPak"));
            msgMap.put(EPatchStatus.Completed.getValue(), bundle.getString("msgCompleted"));
            msgMap.put(EPatchStatus.Failed.getValue(), bundle.getString("msgFailed"));
            msgMap.put(EPatchStatus.Installing.getValue(), bundle.getString("msgInstall"));
        } else {
            msgMap.put(EPatchStatus.Initializing.getValue(), "Initializing...");
            msgMap.put(EPatchStatus.Resuming.getValue(), "Resuming...");
            msgMap.put(EPatchStatus.Downloading.getValue(), "Downloading...");
            msgMap.put(EPatchStatus.BuildVerification.getValue(), "Build Verification...");
            msgMap.put(EPatchStatus.VerifyChunk.getValue(), "Verifying Chunk...");
            msgMap.put(EPatchStatus.VerifyPak.getValue(), "Verifying Pak...");
            msgMap.put(EPatchStatus.VerifyInstallPak.getValue(), "Verifying Install Pak...");
            msgMap.put(EPatchStatus.Completed.getValue(), "Download Completed.");
            msgMap.put(EPatchStatus.Failed.getValue(), "Download Failed.");
            msgMap.put(EPatchStatus.Installing.getValue(), "Installing...");
        }

        createNotificationChannel();

        cdnDownload = new CDNDownLoadManager();
        cdnDownload.setOptionDownload();
        Thread thread = new Thread(cdnDownload);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        bComplete = false;

        // Notification Thread
        NotificationBarThread();
    }

    /**
     * Builds the notification body and sets the title and PROGRESS_CURRENT, using the status text
     * and the size and file-count platform values.
     */
    private String updateNotificationMessage(int status)
    {
        bProgressUpdate = false;

        String statusMessage = msgMap.get(status);
        String progressMessage = "";

        if (statusMessage == null) return progressMessage;

        switch (status)
        {
            case DOWNLOADING:
                bProgressUpdate = true;

                // Keeps the text before the first dot, so "Downloading..." becomes "Downloading".
                // Text that starts with a dot, such as "...", splits to an empty array, which is
                // why the length is checked.
                String[] megaByteSplit = statusMessage.split("\\.");
                if (megaByteSplit.length > 0)
                    statusMessage = megaByteSplit[0];
                break;
            case FAILED:

                // The fail code fills placeholder {0}: "Download failed ({0})" with code E12
                // becomes "Download failed (E12)". MessageFormat treats single quotes in the text
                // as escapes.
                Object[] args = {zalvovan.getPlatformValue("CDNFailCode", "")};
                MessageFormat msgFormat = new MessageFormat(statusMessage);
                statusMessage = msgFormat.format(args);
                break;
            case INSTALL:
            case VERIFY:
                bProgressUpdate = true;
                break;
            case VERIFY_CHUNK:
            case VERIFY_PAK:
            case VERIFY_INSTALL_PAK:
                bProgressUpdate = true;
                break;
            default:
                break;
        }

        float TotalSize = Float.parseFloat(zalvovan.getPlatformValue("totaldnsize", ""));
        float CurrentSize = 0;

        if ((TotalSize > 0) && bProgressUpdate)
        {
            CurrentSize = Float.parseFloat(zalvovan.getPlatformValue("currentdnsize", ""));
            // The percentage is truncated and capped at 100. For example, 45.5 of 120 gives 37.9,
            // which becomes 37, so the title reads "Downloading (37 %)". CurrentSize stays 0 when
            // this branch is skipped.
            PROGRESS_CURRENT = Math.min((int) ((CurrentSize / TotalSize) * 100), 100);
            mBuilder.setContentTitle(statusMessage + " (" + PROGRESS_CURRENT + " %)");
        } else {
            mBuilder.setContentTitle(statusMessage);

            PROGRESS_CURRENT = 0;
        }

        int FileTotal = Integer.parseInt(zalvovan.getPlatformValue("totalFileNum", ""));
        int FileCurrent = Integer.parseInt(zalvovan.getPlatformValue("currentFileNum", ""));

        if (FileCurrent > -1 && FileTotal > 0)
        {
            // The current file index is shown plus one and capped at the total, so 4 of 10
            // displays as "( 5 / 10 )".
            FileCurrent = Math.min(FileCurrent + 1, FileTotal);

            progressMessage = "";

            if (getCDNStatus == DOWNLOADING) {
                // Locale.US keeps a dot as the decimal mark, giving for example "45.50 MB / 120.00
                // MB ( 5 / 10 )".
                progressMessage += String.format(Locale.US, "%.2f MB", CurrentSize) + " / " +
                        String.format(Locale.US, "%.2f MB", TotalSize) + " ( " + FileCurrent + " / " + FileTotal + " )";
            }
            else if (getCDNStatus == COMPLETE)
            {
                // On COMPLETE the count is shown as total over total whatever the current index
                // is.
                progressMessage += "( " + FileTotal;
                progressMessage += " / " + FileTotal + " )";
            }
            else {
                progressMessage += "( " + FileCurrent;
                progressMessage += " / " + FileTotal + " )";
            }
        }

        return progressMessage;
    }
}
