package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertArrayEquals;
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
public class ChunkErrorStatusTest {
    @Test
    public void chunksTheCdnRefusedSeveralTimesAreDownloadedWithTheRest() throws Exception {
        Patching game = new Patching();
        byte[] contents = PatchBuild.contents(2 * PatchBuild.CHUNK_SIZE + 100, 3);
        PatchBuild build = new PatchBuild("sknightsmmo_Main", "", 4, Map.of("Paks/main.pak", contents));
        build.serve(game.served("Main"));
        byte[][] chunkFiles = new byte[3][];
        for (int part = 0; part < 3; part++) {
            File chunk = new File(game.served("Main"), build.chunkPath("Paks/main.pak", part));
            chunkFiles[part] = Files.readAllBytes(chunk.toPath());
            assertTrue(chunk.delete());
        }
        assertTrue(game.sizeCheck("Main", build.manifestName(), 1, 0).getBoolean("success"));
        game.call("InitBackgroundDownload", "{\"RetryCount\":10,\"RetryIntervaltime\":1.1}");

        game.load();
        // each refusal is an error status (404); at least five come before the chunks are back
        Sdk.idleUntil(() -> game.cdn.received(Patching.CDN_URL + "/Main/ChunksV3/").size() >= 6);
        for (int part = 0; part < 3; part++) {
            Files.write(new File(game.served("Main"), build.chunkPath("Paks/main.pak", part)).toPath(), chunkFiles[part]);
        }

        assertTrue(game.awaitDownloadEnd().getBoolean("complete"));
        assertArrayEquals(contents, Files.readAllBytes(game.installed("Paks/main.pak").toPath()));
        game.stop();
    }
}
