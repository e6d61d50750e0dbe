package com.zalvovan.sknightsmmo.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class LanguageManifestTest {
    private final Object[] manifests = {"Main", "sknightsmmo_Main.manifest", 1, 0,
            "Voice3", "sknightsmmo_Voice_3.manifest", 2, 3, "Voice5", "sknightsmmo_Voice_5.manifest", 2, 5};

    @Test
    public void optionalLanguagesAreCheckedWhenInstalledOrSelectedAndListedOnceInstalled() throws Exception {
        Patching game = new Patching();
        // a language's manifest (later in order) has its own copy of a file of the main one
        new PatchBuild("sknightsmmo_Main", "", 2, Map.of("Paks/main.pak", PatchBuild.contents(300, 1),
                "Config/text.ini", PatchBuild.contents(200, 8))).serve(game.served("Main"));
        PatchBuild voice3 = new PatchBuild("sknightsmmo_Voice_3", "", 2, Map.of("Paks/voice_3.pak", PatchBuild.contents(400, 3),
                "Config/text.ini", PatchBuild.contents(200, 9)));
        voice3.serve(game.served("Voice3"));
        PatchBuild voice5 = new PatchBuild("sknightsmmo_Voice_5", "", 2, Map.of("Paks/voice_5.pak", PatchBuild.contents(500, 5)));
        voice5.serve(game.served("Voice5"));
        voice5.install(game.baseDir);

        game.call("reqInstalledLanguageCode", "");
        assertEquals(Set.of("5"), languages(game.await("InstalledLanguageList", 0)));

        assertEquals(Set.of("Main", "Voice5"), dirs(game.sizeCheck(manifests)));
        assertTrue(game.cdn.received(Patching.CDN_URL + "/Voice3/").isEmpty());

        game.call("SelectLanguage", "{\"Language\":\"3\"}");
        assertEquals(Set.of("Main", "Voice3", "Voice5"), dirs(game.sizeCheck(manifests)));

        game.load();
        assertTrue(game.awaitDownloadEnd().getBoolean("complete"));
        assertArrayEquals(PatchBuild.contents(400, 3), Files.readAllBytes(game.installed("Paks/voice_3.pak").toPath()));
        assertArrayEquals(PatchBuild.contents(500, 5), Files.readAllBytes(game.installed("Paks/voice_5.pak").toPath()));
        assertArrayEquals(PatchBuild.contents(200, 9), Files.readAllBytes(game.installed("Config/text.ini").toPath()));
        assertTrue(game.cdn.received(Patching.CDN_URL + "/Voice5/ChunksV3/").isEmpty());
        game.call("reqInstalledLanguageCode", "");
        assertEquals(Set.of("3", "5"), languages(game.await("InstalledLanguageList", 3)));

        // the selection went with the check; the language stays in the checks as installed
        assertEquals(Set.of("Main", "Voice3", "Voice5"), dirs(game.sizeCheck(manifests)));
        game.stop();
    }

    private static Set<String> languages(String answer) throws Exception {
        Set<String> codes = new TreeSet<>();
        JSONArray list = new JSONObject(answer).getJSONArray("languageList");
        for (int i = 0; i < list.length(); i++) {
            codes.add(list.getJSONObject(i).getString("chunkid"));
        }
        return codes;
    }

    private static Set<String> dirs(JSONObject check) throws Exception {
        Set<String> dirs = new TreeSet<>();
        JSONArray revisions = check.getJSONArray("revision");
        for (int i = 0; i < revisions.length(); i++) {
            dirs.add(revisions.getJSONObject(i).getString("dir"));
        }
        return dirs;
    }
}
