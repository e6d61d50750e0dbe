package com.zalvovan.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalvovan.UIView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Game review test helpers: a store app on the device, and the events a UIView listener got. */
public final class Reviews {
    private Reviews() {
    }

    /** A store app that opens the game's store page. */
    public static void installStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalvovan.sknightsmmo"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(page, store);
    }

    public static final class Events implements UIView.UIViewListener {
        public final List<String> states = new CopyOnWriteArrayList<>();

        @Override
        public void onOpened() {
            states.add("opened");
        }

        @Override
        public void onClosed() {
            states.add("closed");
        }

        @Override
        public void onFailed() {
            states.add("failed");
        }

        @Override
        public void onRewarded() {
            states.add("rewarded");
        }
    }
}
