package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.UIViewManager;

/**
 * The UIView class controls the UIView manager for advertisement features.
 */
@SuppressWarnings("unused")
@Deprecated
public class UIView {
    /**
     * Tag for Log
     */
    private static final String TAG = UIView.class.getCanonicalName();

    /**
     * Event listener through which you receive notifications when you show the advertisement content.
     */
    public interface UIViewListener {
        /**
         * Called when the advertisement is opened
         */
        void onOpened();

        /**
         * To call the function as the advertisement display is closed
         */
        void onClosed();

        /**
         * To notify the failure to deliver the advertisement
         */
        void onFailed();

        /**
         * To notify the application of which the user is rewarded when the reward advertisement is watched by the user
         */
        void onRewarded();
    }

    /**
     * Show UIView
     *
     * @param location the integer for the edge on the screen where the advertisement is shown
     * @param listener the listener to notify; callbacks are posted to the main thread
     */
    public static void show(int location, final UIViewListener listener) {
        String apiCallParam = "Parameters\nlocation : " + location + "\nlistener : " + listener;
        com.zalvovan.Log.APICalled("void UiView.show()", apiCallParam);

        com.zalvovan.Log.d(TAG, apiCallParam);

        if (null == ActivityManager.getInstance().getActivity()) {
            com.zalvovan.Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            com.zalvovan.Log.d(TAG, "UiView.show_callback onFailed");
            com.zalvovan.Log.APICallback("void UiView.show()", "Activity is null\n" + "onFailed");
            if (null != listener) {
                listener.onFailed();
            }
            return;
        }

        UIViewListener showUIViewListener = new UIViewListener() {
            @Override
            public void onOpened() {
                com.zalvovan.Log.d(TAG, "UiView.show_callback onOpened");
                com.zalvovan.Log.APICallback("void UiView.show()", "onOpened");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onOpened();
                        }
                    }
                });
            }

            @Override
            public void onClosed() {
                com.zalvovan.Log.d(TAG, "UiView.show_callback onClosed");
                com.zalvovan.Log.APICallback("void UiView.show()", "onClosed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onClosed();
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                com.zalvovan.Log.d(TAG, "UiView.show_callback onFailed");
                com.zalvovan.Log.APICallback("void UiView.show()", "onFailed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onFailed();
                        }
                    }
                });
            }

            @Override
            public void onRewarded() {
                com.zalvovan.Log.d(TAG, "UiView.show_callback onRewarded");
                com.zalvovan.Log.APICallback("void UiView.show()", "onRewarded");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onRewarded();
                        }
                    }
                });
            }
        };

        if (null == listener) {
            UIViewManager.getInstance().show(location, null);
        } else {
            UIViewManager.getInstance().show(location, showUIViewListener);
        }
    }
}
