/*
 * Sends and receives in-process broadcasts that all share the one INTENT_FILTER_ACTION, with the
 * real event name in the "action" extra and its payload in the other EXTRA_ keys. Activities
 * attach a receiver with registerReceiver and detach it with unregisterReceiver, both through the
 * a_2 instance obtained for the activity. Every send path ends in sendBroadcast(Context, Bundle),
 * which builds the Intent. The action overloads add the "action" extra first, requestClose packs a
 * WebViewResult under ACTION_CLOSE, and the WithMethodName variants use the caller's method name
 * as the action.
 */
package com.zalvovan.uiview.internal.util;

import a.e.b.i;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.g.a.a_2;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.WebViewResult;

public final class BroadcastUtil {

    /**
     * Every broadcast uses this single Intent action, so receivers must read EXTRA_ACTION to tell
     * events apart.
     */
    private static final String INTENT_FILTER_ACTION = "com.zalvovan.uiview.ACTION";
    private static final String TAG = BroadcastUtil.class.getName();

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_ACTION_CODE = "actionCode";
    public static final String EXTRA_CLOSE_ID = "closeId";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_EXTRAS = "extras";
    public static final String EXTRA_GRANT_RESULTS = "grantResults";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ORIENTATION = "orientation";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_REQUEST_CODE = "requestCode";
    public static final String EXTRA_RESULT_CODE = "resultCode";

    /**
     * Values for EXTRA_ACTION. Several equal Activity callback names, so
     * sendBroadcastWithMethodName called from a method named onPause produces the same value as
     * ACTION_ON_PAUSE.
     */
    public static final String ACTION_CALL_ON_CLOSED = "callOnClosed";
    public static final String ACTION_CALL_ON_REWARDED = "callOnRewarded";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_ON_ACTIVITY_RESULT = "onActivityResult";
    public static final String ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChanged";
    public static final String ACTION_ON_DESTROY = "onDestroy";
    public static final String ACTION_ON_INITIALIZED_SESSION = "onInitializedSession";
    public static final String ACTION_ON_PAUSE = "onPause";
    public static final String ACTION_ON_REQUEST_PERMISSIONS_RESULT = "onRequestPermissionsResult";
    public static final String ACTION_ON_RESUME = "onResume";
    public static final String ACTION_ON_SIGNED_SESSION = "onSignedSession";
    public static final String ACTION_ON_STOP = "onStop";
    public static final String ACTION_ON_UPDATED_SESSION = "onUpdatedSession";

    public static final BroadcastUtil INSTANCE = new BroadcastUtil();

    private BroadcastUtil() {}

    /**
     * Index 0 of the fresh trace is this method, so index methodDepth+1 skips it and methodDepth
     * callers. With methodDepth 1 from sendBroadcastWithMethodName, index 2 is whoever called that
     * method. A trace too short for that index yields "unknown".
     */
    private final String getMethodName(int methodDepth) {
        String name;
        StackTraceElement[] trace = (new Throwable()).fillInStackTrace().getStackTrace();
        if (trace.length <= methodDepth+1) {
            name = "unknown";
        }
        else {
            StackTraceElement stackTraceElement = trace[methodDepth+1];
            i.a(stackTraceElement, "trace[methodDepth+1]");
            name = stackTraceElement.getMethodName();
            i.a((Object)name, "trace[methodDepth+1].methodName");
        }
        return name;
    }

    public final void registerReceiver(Activity activity, BroadcastReceiver receiver) {
        i.b(activity, "activity");
        i.b(receiver, "receiver");

        a_2.a((Context)activity).a(receiver, new IntentFilter(INTENT_FILTER_ACTION));
    }

    public final void requestClose() {
        requestClose(WebViewResult.Companion.getRESULT_OK());
    }

    public final void requestClose(WebViewResult result) {
        requestClose(result, null);
    }

    /**
     * A null result sends only the optional closeId, and if both are null an ACTION_CLOSE
     * broadcast goes out with no other extras. Data is turned into a string with String.valueOf
     * and is added only when it is non-null.
     */
    public final void requestClose(WebViewResult result, String closeId) {
        Bundle bundle = new Bundle();
        if (closeId != null) {
            bundle.putString(EXTRA_CLOSE_ID, closeId);
        }
        if (result != null) {
            bundle.putInt(EXTRA_RESULT_CODE, result.getResultCode());
            bundle.putString(EXTRA_MESSAGE, result.getMessage());
            if (result.getData() != null) {
                bundle.putString(EXTRA_DATA, String.valueOf(result.getData()));
            }
        }

        // Uses the application context, so the caller does not have to supply a Context.
        sendBroadcast(ActivityManager.getInstance().getApplicationContext(), ACTION_CLOSE, bundle);
    }

    public final void sendBroadcast(Context context, Bundle extras) {
        i.b(extras, "extras");
        // With a null context, nothing is sent and no error is raised.
        if (context != null) {
            a_2 localBroadcastManager = a_2.a(context);
            Intent broadcast = new Intent(INTENT_FILTER_ACTION);
            broadcast.putExtras(extras);
            localBroadcastManager.a(broadcast);
        }
    }

    public final void sendBroadcast(Context context, String action) {
        i.b(action, "action");

        sendBroadcast(context, action, null);
    }

    /**
     * The action is written before putAll, so an "action" key inside extras overwrites it. For
     * example, extras {action: "x"} sends "x" rather than the given action.
     */
    public final void sendBroadcast(Context context, String action, Bundle extras) {
        i.b(action, "action");

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ACTION, action);
        if (extras != null) {
            bundle.putAll(extras);
        }

        BroadcastUtil.INSTANCE.sendBroadcast(context, bundle);
    }

    public final void sendBroadcastWithMethodName(Context context) {
        // Depth 1 names the caller of this method, so a call from onResume sends the action
        // "onResume".
        sendBroadcast(context, getMethodName(1), null);
    }

    public final void sendBroadcastWithMethodName(Context context, Bundle extras) {
        sendBroadcast(context, getMethodName(1), extras);
    }

    public final void unregisterReceiver(Activity activity, BroadcastReceiver receiver) {
        i.b(activity, "activity");
        i.b(receiver, "receiver");

        a_2.a((Context)activity).a(receiver);
    }
}
