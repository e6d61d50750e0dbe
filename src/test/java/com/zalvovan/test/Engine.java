package com.zalvovan.test;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.RoboCookieManager;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Configuration;
import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

import standin.PublisherServer;

/**
 * Stand-in for the engine's native side of ZalvovanS (Unreal Engine's library, not in this project): it
 * receives every answer the game sends the engine, keeps it, and prints it when a start asks for that.
 * Needs {@code @Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)}.
 */
@Implements(ZalvovanS.class)
public class Engine {
    /** Every answer received, as {funcName, param}, in order. */
    public static final List<String[]> answers = new CopyOnWriteArrayList<>();
    /** Where a start prints the answers as they come, one "funcName<TAB>param" a line (null: kept only). */
    public static volatile PrintStream out;

    @Implementation
    protected void nativeOnCallGameFunction(String funcName, String param) {
        answers.add(new String[] {funcName, param});
        if (out != null) {
            out.println(funcName + "\t" + param);
        }
    }

    @Implementation
    public void nativeOnAcquirePermissions(String[] permissions, int[] grantResults) {
        JSONObject results = new JSONObject();
        try {
            for (int i = 0; i < permissions.length; i++) {
                results.put(permissions[i], grantResults[i]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        nativeOnCallGameFunction("nativeOnAcquirePermissions", results.toString());
    }

    /** The game installed and launched on the device, the SDK pointed at the publisher stand-in. */
    public static ActivityController<GameActivity> launch(PublisherServer server) {
        return launch(server, null);
    }

    /** As {@link #launch(PublisherServer)}, the game opened by the intent (a link); null: from the launcher. */
    public static ActivityController<GameActivity> launch(PublisherServer server, Intent intent) {
        Sdk.installApp();
        // a device's cookie manager finds no cookie for an address that is no URL (a promotion's is its page list)
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public String getCookie(String url) {
                return url.startsWith("[") ? null : super.getCookie(url);
            }
        });
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        Configuration.setGMC2Url(server.url());
        return game;
    }

    /** The billing hosts of the game's manifest (meta-data), pointed at the stand-in as the game's build would. */
    public static void setBillingHosts(PublisherServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString("net.zalvovan.m.billing.raven.proxy.host", server.url());
        info.applicationInfo.metaData.putString("net.zalvovan.m.billing.raven.sku.host", server.httpsHost());
    }

    /** The engine's platform call, as GameActivity hands it on; the return value is the synchronous answer. */
    public static String call(String funcName, String param) {
        return GameActivity.onCallPlatformFunc(funcName, param);
    }

    /** The params of the answers received under the name. */
    public static List<String> params(String funcName) {
        List<String> list = new ArrayList<>();
        for (String[] answer : answers) {
            if (answer[0].equals(funcName)) {
                list.add(answer[1]);
            }
        }
        return list;
    }

    /** Idles until an answer of the name has come, and gives the param of the last one. */
    public static String await(String funcName) {
        Sdk.idleUntil(() -> !params(funcName).isEmpty());
        List<String> list = params(funcName);
        return list.get(list.size() - 1);
    }

    /** Idles until the answer has come. */
    public static void await(String funcName, String param) {
        Sdk.idleUntil(() -> params(funcName).contains(param));
    }

    /** Starts, as Android does, the services the game asked to start since the last look; gives their intents. */
    public static List<Intent> startServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(Engine.<Service>component(intent), intent).create().startCommand(0, 1);
            started.add(intent);
        }
        return started;
    }

    /** Launches, as Android does, the game's own activities started since the last look (the system's, such as the
     * account chooser, are left to the player); gives them. */
    public static List<Activity> startActivities() {
        List<Activity> started = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                started.add(Robolectric.buildActivity(Engine.<Activity>component(intent), intent).setup().get());
            }
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> component(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account is on the device, and the player picks it in the chooser that the game opened; the result comes
     * back to the game's activity, as the engine's activity gets it. */
    public static void pickAccount(Activity game, String name, String type) {
        Channels.addAccount(name, type);
        Sdk.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /** The engine's permission request; the device answers as it does: the user grants the permissions the
     * manifest requests, and Android denies the others. */
    public static void acquirePermissions(Activity activity, String... permissions) {
        ZalvovanS.getInstance().acquirePermissions(permissions, activity);
        Sdk.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = activity.checkSelfPermission(asked[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
