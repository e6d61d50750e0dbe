package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Engine;
import com.zalvovan.test.PatchBuild;
import com.zalvovan.test.Patching;
import com.zalvovan.test.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class StagedFileVerifyFailTest {
    @Test
    public void aStagedFileThatFailsVerificationStopsTheDownloadAndClearsTheStaging() throws Exception {
        Patching game = new Patching();
        byte[] contents = PatchBuild.contents(1500000, 6);
        PatchBuild build = new PatchBuild("sknightsmmo_Main", "", 5, Map.of("Paks/main.pak", contents));
        build.serve(game.served("Main"));
        assertTrue(game.sizeCheck("Main", build.manifestName(), 1, 0).getBoolean("success"));
        // what an earlier download left half-built, damaged since
        File staged = new File(game.baseDir, "PatchStaging/Install/Paks/main.pak");
        staged.getParentFile().mkdirs();
        Files.write(staged.toPath(), PatchBuild.contents(PatchBuild.CHUNK_SIZE, 7));

        game.load();
        game.await("CDNVerifyFail", 0);
        Sdk.idleUntil(() -> !new File(game.baseDir, "PatchStaging/Install").exists());
        assertFalse(game.installed("Paks/main.pak").exists());

        game.load();
        assertTrue(game.awaitDownloadEnd().getBoolean("complete"));
        assertArrayEquals(contents, Files.readAllBytes(game.installed("Paks/main.pak").toPath()));
        game.stop();
    }
}
