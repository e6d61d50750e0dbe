/*
 * Singleton that keeps the current Activity and application Context and fans activity lifecycle
 * events out to registered ApplicationCallback objects. Each forwarding method copies the callback
 * Vector into an array, then calls the entries from the last registered to the first. Alongside
 * that it does its own work: the stored language is applied again on resume and on a configuration
 * change, onStop and onResume pair up through isBackGround to log background and foreground moves,
 * and onPause refreshes the session token. New intents go to DeepLinkDispatcher instead of the
 * callbacks.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;

import kotlin.jvm.functions.Function2;

import java.util.Vector;

import org.json.JSONObject;

import kotlin.Unit;

public class ActivityManager {
    private static final String TAG = ActivityManager.class.getName();

    /**
     * Holder idiom: the instance is built the first time getInstance runs, and JVM class
     * initialisation keeps that thread-safe without locking.
     */
    private static class ActivityManagerHolder {
        final static ActivityManager instance = new ActivityManager();
    }

    /**
     * Set through setActivity; the no-argument onConfigurationChanged reads it directly, so
     * setActivity must have been called first.
     */
    private Activity activity = null;
    private Context applicationContext = null;

    /**
     * Set in onStop and cleared in onResume, so ZalvovanLog.foreGround is logged at most once
     * after each background move; volatile makes the flag visible across threads.
     */
    private volatile boolean isBackGround = false;
    /**
     * Kept in registration order; ClassLoader fills it while loading core and plugin objects.
     */
    private Vector<ApplicationCallback> applicationCallbacks = new Vector<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the singleton,
     * so that thread must have one; it is used only for the delayed locale change in onResume.
     */
    private Handler onResumeHandler = new Handler();

    /**
     * Reads the current configuration from the activity's resources and forwards it; unlike the
     * overload below, it does not apply the stored language first.
     */
    public void onConfigurationChanged() {
        Configuration newConfig = activity.getResources().getConfiguration();

        Object[] callbacks;
        // Copying under a lock lets a callback add or remove callbacks during dispatch without
        // changing the loop in progress.
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }

        // Reverse order: with A, B, C registered, C is called first and A last.
        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The stored language is applied again before forwarding, so callbacks see the configuration
     * with the app's locale in place.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        String language = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(language);

        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }

        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onConfigurationChanged(newConfig);
        }
    }

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }

    /**
     * Vector methods lock on the Vector itself; nothing stops duplicates, so a callback added
     * twice is called twice.
     */
    void addApplicationCallback(ApplicationCallback callback) {
        applicationCallbacks.add(callback);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Prefers the stored context, then the activity's, and returns null when neither is set.
     */
    public Context getApplicationContext() {
        if (applicationContext != null) {
            return applicationContext;
        } else {
            if (activity == null) {
                return null;
            } else {
                return activity.getApplicationContext();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);

        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }

        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {

        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }

        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onDestroy();
        }

    }

    /**
     * Only DeepLinkDispatcher gets the intent; registered callbacks are not told.
     */
    public void onNewIntent(Intent intent) {
        DeepLinkDispatcher.getInstance().onNewIntent(intent);
    }

    /**
     * Callbacks are told first; the token refresh afterwards runs whatever they did.
     */
    public void onPause() {

        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }

        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onPause();
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        // A null or empty token means no session yet, so there is nothing to refresh.
        if(true == TextUtils.isEmpty(gameToken)) {
            return;
        }

        String playerID = SessionImpl.getInstance().getPlayerID();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String gatewayUrlAuth = PlatformDetails.INSTANCE.getGatewayUrlAuth();
        // Asynchronous; only success is logged, and a failed refresh is dropped here.
        SessionNetwork.INSTANCE.refresh(gatewayUrlAuth,
                playerID, deviceKey, gameCode, gameToken, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject data) {
                if(result.isSuccess()) {
                    Log.d(TAG, "refresh gameToken is succeed");
                }
                return null;
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }
        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {

        {
            String language = ConfigurationImpl.getInstance().getLanguage();
            ConfigurationImpl.getInstance().changeApplicationLocale(language);
            // Dropping pending posts means two resumes within 700 ms leave just one delayed locale
            // change, scheduled by the latest resume.
            onResumeHandler.removeCallbacksAndMessages(null);
            onResumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConfigurationImpl.getInstance().changeApplicationLocale(language);
                }
            }, 700);
        }

        if (isBackGround) {
            ZalvovanLog.foreGround();
            isBackGround = false;
        }

        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }

        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onResume();
        }
    }

    /**
     * Callbacks see onStop before the background state is recorded and logged.
     */
    public void onStop() {
        Object[] callbacks;
        synchronized (this) {
            callbacks = applicationCallbacks.toArray();
        }

        for (int i = (callbacks.length - 1); i >= 0; i--) {
            ApplicationCallback callback = (ApplicationCallback) callbacks[i];
            callback.onStop();
        }

        isBackGround = true;
        ZalvovanLog.backGround();
    }

    /**
     * Vector.remove drops only the first matching entry.
     */
    void removeApplicationCallback(ApplicationCallback callback) {
        applicationCallbacks.remove(callback);
    }

    /**
     * Passing null clears the activity but keeps the last application context.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            setApplicationContext(activity.getApplicationContext());
        }
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }
}
