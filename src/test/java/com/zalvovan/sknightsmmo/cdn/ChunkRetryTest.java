package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
public class ChunkRetryTest {
    @Test
    public void aChunkThatFailsIsRequestedAgainAfterTheRetryInterval() throws Exception {
        Patching game = new Patching();
        byte[] contents = PatchBuild.contents(800, 5);
        PatchBuild build = new PatchBuild("sknightsmmo_Main", "", 4, Map.of("Paks/main.pak", contents));
        build.serve(game.served("Main"));
        File chunk = new File(game.served("Main"), build.chunkPath("Paks/main.pak", 0));
        byte[] chunkFile = Files.readAllBytes(chunk.toPath());
        assertTrue(chunk.delete());
        assertTrue(game.sizeCheck("Main", build.manifestName(), 1, 0).getBoolean("success"));
        game.call("InitBackgroundDownload", "{\"RetryCount\":3,\"RetryIntervaltime\":1.1}");

        game.load();
        String path = Patching.CDN_URL + "/Main/" + build.chunkPath("Paks/main.pak", 0);
        Sdk.idleUntil(() -> game.cdn.received(path).size() == 1);
        Files.write(chunk.toPath(), chunkFile);

        assertTrue(game.awaitDownloadEnd().getBoolean("complete"));
        assertEquals(2, game.cdn.received(path).size());
        assertArrayEquals(contents, Files.readAllBytes(game.installed("Paks/main.pak").toPath()));
        game.stop();
    }
}
