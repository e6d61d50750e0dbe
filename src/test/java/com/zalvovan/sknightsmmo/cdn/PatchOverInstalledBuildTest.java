package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Engine;
import com.zalvovan.test.PatchBuild;
import com.zalvovan.test.Patching;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class PatchOverInstalledBuildTest {
    @Test
    public void verifiedInstalledFilesAndStagedChunksAreNotFetchedAgain() throws Exception {
        Patching game = new Patching();
        byte[] kept = PatchBuild.contents(700, 1);
        new PatchBuild("sknightsmmo_Main", "", 1, Map.of("Paks/a.pak", kept, "Paks/b.pak", PatchBuild.contents(600, 2)))
                .install(game.baseDir);
        Map<String, byte[]> files = Map.of("Paks/a.pak", kept, "Paks/b.pak", PatchBuild.contents(650, 3),
                "Paks/c.pak", PatchBuild.contents(1200000, 4));
        PatchBuild build = new PatchBuild("sknightsmmo_Main", "", 2, files);
        build.serve(game.served("Main"));
        // a download stopped midway left c.pak's first chunk intact and its second one damaged
        build.stage(game.baseDir, "Paks/c.pak", 0, true);
        build.stage(game.baseDir, "Paks/c.pak", 1, false);

        JSONObject check = game.sizeCheck("Main", build.manifestName(), 1, 0);
        assertEquals(build.chunkFileSize("Paks/b.pak") / 1000 / 1000.0, check.getDouble("downloadsize"), 1e-6);

        game.load();
        assertTrue(game.awaitDownloadEnd().getBoolean("complete"));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(game.installed(file.getKey()).toPath()));
        }
        String chunks = Patching.CDN_URL + "/Main/";
        assertEquals(List.of(chunks + build.chunkPath("Paks/b.pak", 0), chunks + build.chunkPath("Paks/c.pak", 1)).stream().sorted().toList(),
                game.cdn.received(chunks + "ChunksV3/").stream().sorted().toList());
        game.stop();
    }
}
