package com.zalvovan.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;
import android.os.Looper;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.PublisherServer;

/** Test helpers: a session on the publisher stand-in, and waiting for asynchronous answers. */
public final class Sdk {
    private Sdk() {
    }

    /** Idles the main looper until the condition holds (network answers arrive on other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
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

    /** What the device gives an installed app: the manifest's permissions and an Android ID. */
    public static void installApp() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * What Android does when the app's process starts: the main process is named after the package, and
     * the content providers the manifest declares are created (start-up hooks such as WorkManager's).
     */
    public static void startProcess() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** An activity with a session created against the stand-in, GMC2 constants loaded. */
    public static Activity createSession(PublisherServer server) {
        installApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration.setGMC2Url(server.url());
        assertTrue(Session.createSession(activity));
        idleUntil(() -> SessionImpl.getInstance().getStatus().compare(SessionStatus.INITIALIZED) >= 0);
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
