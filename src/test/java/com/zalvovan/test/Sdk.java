package com.zalvovan.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.os.Looper;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.PublisherServer;

/** Test helpers: a session on the publisher stand-in, and waiting for asynchronous answers. */
public final class Sdk {
    private Sdk() {
    }

    /** Idles the main looper until the condition holds (network answers arrive on other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * What the device gives an installed app: the manifest's permissions, an Android ID, a validated Wi-Fi
     * network, and its default process (named after the package) whose start creates the manifest's
     * content providers.
     */
    public static void installApp() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** An activity with a session created against the stand-in, GMC2 constants loaded. */
    public static Activity createSession(PublisherServer server) {
        Activity activity = startSession(server);
        idleUntil(() -> SessionImpl.getInstance().getStatus().compare(SessionStatus.INITIALIZED) >= 0);
        return activity;
    }

    /** An activity whose session is created against the stand-in, its GMC2 constants not yet loaded. */
    public static Activity startSession(PublisherServer server) {
        installApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration.setGMC2Url(server.url());
        assertTrue(Session.createSession(activity));
        return activity;
    }

    /** Signs in and returns the result. */
    public static Result signIn() {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().signIn(result::set);
        idleUntil(() -> result.get() != null);
        return result.get();
    }
}
