package com.zalvovan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.zalvovan.sknightsmmo.cdn.CDNDownloadService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import standin.CdnServer;
import standin.PublisherServer;

/**
 * The game's patch download as the engine drives it: the game launched with a session on the publisher stand-in,
 * the CDN stand-in serving a folder. Needs the {@link Engine} shadow.
 */
public final class Patching {
    public static final String CDN_URL = "/sk2/android";

    public final PublisherServer publisher;
    public final CdnServer cdn;
    public final File cdnRoot;
    /** The game's getExternalFilesDir(): ProjectLM/ and PatchStaging/. */
    public final File baseDir;

    public Patching() throws IOException {
        publisher = PublisherServer.start();
        cdnRoot = Files.createTempDirectory("cdn").toFile();
        cdn = CdnServer.start(cdnRoot);
        baseDir = Engine.launch(publisher).get().getExternalFilesDir(null);
        call("CreateSession", "");
        call("SetGameCode", "");
    }

    public void stop() {
        cdn.stop();
        publisher.stop();
    }

    /** The engine's platform call. */
    public void call(String funcName, String param) {
        Engine.call(funcName, param);
    }

    /** The folder the CDN serves a manifest's dir from. */
    public File served(String dir) {
        return new File(cdnRoot, CDN_URL + "/" + dir);
    }

    /** A manifestsizecheck parameter: entries of dir, manifest name, download type (2: optional language) and order. */
    private String sizeCheckParam(Object... entries) throws JSONException {
        JSONArray manifests = new JSONArray();
        for (int i = 0; i < entries.length; i += 4) {
            manifests.put(new JSONObject().put("dir", entries[i]).put("name", entries[i + 1])
                    .put("downloadtype", entries[i + 2]).put("order", entries[i + 3]).put("langname", "lang" + entries[i + 3]));
        }
        return new JSONObject().put("CDNBaseURL", cdn.url()).put("CDNURL", CDN_URL).put("FreeSpace", 100)
                .put("ManifestURL", manifests).toString();
    }

    /** Checks the size of the manifests and returns the ManifestSizeCheck answer. */
    public JSONObject sizeCheck(Object... entries) throws JSONException {
        int before = answers("ManifestSizeCheck").size();
        call("manifestsizecheck", sizeCheckParam(entries));
        return new JSONObject(await("ManifestSizeCheck", before));
    }

    /** Sends LoadPatchManifest and, as Android does, starts the download service the game asked for. */
    public void load() throws JSONException {
        JSONObject messages = new JSONObject();
        for (String key : new String[]{"msgInitializing", "msgResuming", "msgDownloading", "msgBuildVerification",
                "msgVerifyInstallPak", "msgVerifyPak", "msgVerifyChunk", "msgCompleted", "msgFailed", "msgInstall"}) {
            messages.put(key, key.substring(3) + " {0}");
        }
        call("LoadPatchManifest", messages.toString());
        List<Intent> started = Engine.startServices();
        assertFalse("no service started", started.isEmpty());
        assertEquals(CDNDownloadService.class.getName(), started.get(0).getComponent().getClassName());
    }

    /** Waits for the download to end and returns its last UpdateDownloadStatus. */
    public JSONObject awaitDownloadEnd() {
        Sdk.idleUntil(() -> lastStatus().optBoolean("complete") || lastStatus().optInt("status") == 13);
        return lastStatus();
    }

    public JSONObject lastStatus() {
        List<String> statuses = answers("UpdateDownloadStatus");
        try {
            return new JSONObject(statuses.isEmpty() ? "{}" : statuses.get(statuses.size() - 1));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The params of the answers with that name, in the order sent. */
    public List<String> answers(String funcName) {
        return Engine.params(funcName);
    }

    /** Waits for an answer with that name after the first {@code after} ones and returns its param. */
    public String await(String funcName, int after) {
        Sdk.idleUntil(() -> answers(funcName).size() > after);
        return answers(funcName).get(after);
    }

    public boolean anyStatus(Predicate<JSONObject> condition) throws JSONException {
        for (String status : answers("UpdateDownloadStatus")) {
            if (condition.test(new JSONObject(status))) {
                return true;
            }
        }
        return false;
    }

    public File installed(String name) {
        return new File(baseDir, "ProjectLM/" + name);
    }
}
