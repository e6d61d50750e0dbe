package com.zalvovan.sknightsmmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.sknightsmmo.sdk.ZalvovanS;
import com.zalvovan.test.Engine;
import com.zalvovan.test.PatchBuild;

import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.pay.PayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.CdnServer;
import standin.PublisherServer;

/**
 * The start (the engine stand-in's driver, not a test): {@code mvn -B -q test -Dtest=GameStart -Dcalls=<file>}.
 * It starts the publisher stand-in, installs and launches the game (GameActivity), sends each line
 * "funcName&lt;TAB&gt;param" of the calls file to GameActivity.onCallPlatformFunc, lets the main looper run until
 * the answers stop coming, and prints every answer the game sends the engine as "funcName&lt;TAB&gt;param".
 * The CDN stand-in serves a temporary folder; "${cdn}" in a param is its address, and
 * "@cdnBuild&lt;TAB&gt;folder,appName,revision,file:size,..." makes a patch build there. A service or an activity of its
 * own that the game starts is started as Android would.
 * Lines starting with '@' are what the engine or the device does itself: @pause, @resume, @stop, @start,
 * "@acquirePermissions&lt;TAB&gt;perm,perm", "@onTouchEvent&lt;TAB&gt;x,y", "@onCallNMSSfunc&lt;TAB&gt;category,stage,x,isPrimary",
 * "@getPlatformValue&lt;TAB&gt;key" (their returns printed as "@name&lt;TAB&gt;value"),
 * "@pickAccount&lt;TAB&gt;name,type" (the account is on the device and the player picks it in the chooser the game
 * opened) and @close (the player closes the SDK's screen on top). Blank lines and lines starting with '#' are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GameStart {
    @Test
    public void run() throws Exception {
        PublisherServer server = PublisherServer.start();
        File cdnRoot = Files.createTempDirectory("cdn").toFile();
        CdnServer cdn = CdnServer.start(cdnRoot);
        server.proxyNamedHosts();
        Engine.out = System.out;
        ActivityController<GameActivity> game = Engine.launch(server);
        Engine.setBillingHosts(server);
        List<Activity> screens = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.split("\t", 2);
            String param = call.length > 1 ? call[1].replace("${cdn}", cdn.url()) : "";
            String[] args = param.split(",");
            switch (call[0]) {
                case "@pause": game.pause(); break;
                case "@resume": game.resume(); break;
                case "@stop": game.stop(); break;
                case "@start": game.start(); break;
                case "@acquirePermissions": Engine.acquirePermissions(game.get(), args); break;
                case "@cdnBuild":
                    Map<String, byte[]> files = new LinkedHashMap<>();
                    for (int i = 3; i < args.length; i++) {
                        String[] file = args[i].split(":");
                        files.put(file[0], PatchBuild.contents(Integer.parseInt(file[1]), i));
                    }
                    new PatchBuild(args[1], "", Integer.parseInt(args[2]), files).serve(new File(cdnRoot, args[0]));
                    break;
                case "@onTouchEvent":
                    ZalvovanS.getInstance().onTouchEvent(Float.parseFloat(args[0]), Float.parseFloat(args[1]));
                    break;
                case "@getPlatformValue":
                    System.out.println(call[0] + "\t" + ZalvovanS.getInstance().getPlatformValue(param, ""));
                    break;
                case "@onCallNMSSfunc":
                    System.out.println(call[0] + "\t" + ZalvovanS.getInstance().onCallNMSSfunc(Integer.parseInt(args[0]),
                            Integer.parseInt(args[1]), Integer.parseInt(args[2]), Boolean.parseBoolean(args[3])));
                    break;
                case "@pickAccount": Engine.pickAccount(game.get(), args[0], args[1]); break;
                case "@close": close(screens); break;
                default: Engine.call(call[0], param);
            }
            Engine.startServices();
            screens.addAll(Engine.startActivities());
            settle();
        }
        game.pause().stop().destroy();
        cdn.stop();
        server.stop();
    }

    /** The player closes the SDK's screen on top: an open pay view by its page's close button (the page calls
     * IAP.closeView()), else the latest dialog (a web view) by the back key. */
    private static void close(List<Activity> screens) throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i) instanceof PayView && !screens.get(i).isFinishing()) {
                Field field = PayView.class.getDeclaredField("webHelper");
                field.setAccessible(true);
                ((PayView.PaymentBridge) shadowOf((WvHelper) field.get(screens.get(i))).getJavascriptInterface("IAP")).closeView();
                return;
            }
        }
        ShadowDialog.getLatestDialog().onBackPressed();
    }

    /** Runs the main looper until no answer has come for a second (at most a minute). */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        int seen = Engine.answers.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Engine.answers.size() != seen) {
                seen = Engine.answers.size();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }
}
