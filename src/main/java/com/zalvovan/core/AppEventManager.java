/*
 * Receives deep links for its registered host, app.event.manager (see ClassLoader.loadCoreClass).
 * A /purchase link with resultCode 0 fires the reward listener; any other purchase result shows a
 * failure dialog; every other path goes to the deep link listener. Both listeners are plain fields
 * that may be null, in which case the event is dropped.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.util.Utils;

public class AppEventManager implements IDeepLink {

    private static final String TAG = AppEventManager.class.getName();

    private AppEvents.RewardListener rewardListener = null;
    private AppEvents.DeepLinkListener deepLinkListener = null;

    private static class AppEventManagerHolder {
        final static AppEventManager instance = new AppEventManager();
    }

    private AppEventManager() {}

    public static AppEventManager getInstance() {
        return AppEventManagerHolder.instance;
    }

    /**
     * Needs the current activity from ActivityManager and returns silently without one; the dialog
     * is built on the UI thread because this may run elsewhere.
     */
    private void showAlertDialog(final String resultCode) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String message = activity.getString(Utils.getStringId(activity, "nm_failed_to_purchase"));
                final String okButtonText = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                // The result code is appended to the localized message, e.g. code 3 gives
                // "message(3)"; a missing code gives "message(null)".
                builder.setMessage(message + "(" + resultCode + ")");
                builder.show();
            }
        });
    }

    @Override
    public void onDeepLink(final Uri deepLink) {
        Log.i(TAG, "deeplink received: " + deepLink);
        final String PURCHASE_PATH = "/purchase";
        String path = deepLink.getPath();
        // The path must equal /purchase exactly; a trailing slash or extra segment routes the link
        // to deepLinkListener instead.
        if (!TextUtils.isEmpty(path) && path.equals(PURCHASE_PATH)) {
            String resultCode = deepLink.getQueryParameter("resultCode");
            // Only the literal string "0" counts as success; an absent resultCode falls through to
            // the failure dialog.
            if (!TextUtils.isEmpty(resultCode) && resultCode.equals("0")) {
                if (rewardListener != null) {
                    rewardListener.onRewarded();
                }
            } else {
                this.showAlertDialog(resultCode);
            }
        } else {
            if (deepLinkListener != null) {
                deepLinkListener.onDeepLink(deepLink);
            }
        }
    }

    public void setDeepLinkListener(AppEvents.DeepLinkListener listener) {
        this.deepLinkListener = listener;
    }

    public void setRewardListener(AppEvents.RewardListener listener) {
        this.rewardListener = listener;
    }
}
