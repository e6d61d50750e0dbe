package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;
import com.zalvovan.test.Engine;
import com.zalvovan.test.PatchBuild;
import com.zalvovan.test.Patching;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class PatchDownloadTest {
    @Test
    public void loadPatchManifestDownloadsVerifiesAndInstallsTheBuild() throws Exception {
        Patching game = new Patching();
        Map<String, byte[]> files = Map.of("Paks/main.pak", PatchBuild.contents(1500000, 1), "Config/game.ini", PatchBuild.contents(300, 2));
        PatchBuild build = new PatchBuild("sknightsmmo_Main", "", 7, files);
        build.serve(game.served("Main"));
        File stale = game.installed("Paks/old.pak");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});
        assertTrue(game.sizeCheck("Main", build.manifestName(), 1, 0).getBoolean("success"));

        game.load();
        JSONObject end = game.awaitDownloadEnd();
        assertTrue(end.toString(), end.getBoolean("complete"));
        assertEquals(10, end.getInt("status"));
        assertEquals(0, end.getInt("errorcode"));
        assertTrue(game.anyStatus(status -> status.optInt("status") == 3 && status.optDouble("totalsize") > 0));
        assertTrue(game.anyStatus(status -> status.optInt("status") == 4 && status.optInt("totalfile") == 2));
        assertEquals("10", ZalvovanS.getInstance().getPlatformValue("currentstatus", ""));

        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(game.installed(file.getKey()).toPath()));
        }
        assertTrue(game.installed(build.manifestName()).isFile());
        assertFalse(stale.exists());
        assertEquals(3, game.cdn.received(Patching.CDN_URL + "/Main/ChunksV3/").size());
        assertEquals(0, new File(game.baseDir, "PatchStaging/Temp").list().length);

        game.call("FinalBackgroundDownload", "");
        assertEquals(CDNDownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        game.stop();
    }
}
