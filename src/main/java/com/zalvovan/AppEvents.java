package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.AppEventManager;

/**
 * The deep link and reward event management.
 */
public class AppEvents {
  private static final String TAG = AppEvents.class.getName();

  /**
   * Interface definition for a callback to be invoked for link data.
   */
  public interface DeepLinkListener {
    void onDeepLink(Uri link);
  }

  /**
   * Interface definition for a callback to be invoked for reward results.
   */
  public interface RewardListener {
    void onRewarded();
  }

  /**
   * Registers a callback to be invoked when link data has been received.
   * @param listener the callback to be invoked
   */
  public static void setDeepLinkListener(final DeepLinkListener listener) {
    Log.APICalled("void AppEvents.setDeepLinkListener()", "Parameters\nlistener : " + listener);
    Log.d(TAG, "Parameters\nlistener : " + listener);

    DeepLinkListener deepLinkListener = new DeepLinkListener() {
      @Override
      public void onDeepLink(final Uri link) {
        Log.d(TAG, "setDeepLinkListener_callback onDeepLink");
        Log.APICallback("void AppEvents.setDeepLinkListener()", "onDeepLink: " + link);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (listener != null)
              listener.onDeepLink(link);
          }
        });
      }
    };
    AppEventManager.getInstance().setDeepLinkListener(deepLinkListener);
  }

  /**
   * Registers a callback to be invoked when a reward is granted.
   * @param listener the callback to be invoked
   */
  public static void setRewardListener(final RewardListener listener) {
    Log.APICalled("void AppEvents.setRewardListener()", "Parameters\nlistener : " + listener);
    Log.d(TAG, "Parameters\nlistener : " + listener);

    RewardListener rewardListener = new RewardListener() {
      @Override
      public void onRewarded() {
        Log.d(TAG, "setRewardListener_callback onRewarded");
        Log.APICallback("void AppEvents.setRewardListener()", "onRewarded");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (listener != null)
              listener.onRewarded();
          }
        });
      }
    };
    AppEventManager.getInstance().setRewardListener(rewardListener);
  }
}
