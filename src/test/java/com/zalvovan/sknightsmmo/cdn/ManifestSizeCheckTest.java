package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Engine;
import com.zalvovan.test.PatchBuild;
import com.zalvovan.test.Patching;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class ManifestSizeCheckTest {
    @Test
    public void sizeCheckTellsWhatTheCdnBuildNeedsOrWhyItFailed() throws Exception {
        Patching game = new Patching();
        PatchBuild build = new PatchBuild("sknightsmmo_Main", "", 7, Map.of(
                "Paks/main.pak", PatchBuild.contents(1500000, 1), "Config/game.ini", PatchBuild.contents(300, 2)));
        build.serve(game.served("Main"));

        JSONObject check = game.sizeCheck("Main", build.manifestName(), 1, 0);
        assertTrue(check.toString(), check.getBoolean("success"));
        assertFalse(check.getBoolean("pass"));
        assertEquals(0, check.getInt("error"));
        assertEquals(2, check.getInt("totalfilenum"));
        assertEquals(build.chunkFileSize("Paks/main.pak", "Config/game.ini") / 1000 / 1000.0, check.getDouble("downloadsize"), 1e-6);
        assertEquals(1500300 / 1000 / 1000.0 + 100, check.getDouble("reqdiskspace"), 1e-6);
        JSONArray revision = check.getJSONArray("revision");
        assertEquals("Main", revision.getJSONObject(0).getString("dir"));
        assertEquals(7, revision.getJSONObject(0).getInt("revision"));
        assertTrue(new File(game.baseDir, "PatchStaging/Install/" + build.manifestName()).isFile());
        assertEquals("{\"languageList\":[]}", game.await("InstalledLanguageList", 0));
        assertEquals(1, game.cdn.received(Patching.CDN_URL + "/Main/").size());

        JSONObject missing = game.sizeCheck("Voice", "sknightsmmo_Voice_3.manifest", 1, 3);
        assertFalse(missing.getBoolean("success"));
        assertEquals(EBuildPatchInstallError.AddManifestFail.getValue(), missing.getInt("error"));
        game.stop();
    }
}
