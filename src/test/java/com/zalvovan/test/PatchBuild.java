package com.zalvovan.test;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * A patch build as the CDN serves it, in the forms the game's cdn classes read: the JSON manifest (numbers
 * as blobs of three-digit little-endian bytes) and, per 1 MB chunk, a chunk file (62-byte header with magic
 * 0xB1FE3AA2, stored-as and hash flags, then the zlib-compressed chunk).
 */
public final class PatchBuild {
    public static final int CHUNK_SIZE = 1024 * 1024;

    private final String appName;
    private final String version;
    private final int revision;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Per file, the chunk file paths (relative to the manifest's folder) of its parts. */
    private final Map<String, String[]> chunkPaths = new LinkedHashMap<>();
    private final Map<String, byte[]> chunkFiles = new LinkedHashMap<>();
    private final Map<String, byte[]> chunkData = new LinkedHashMap<>();
    private final JSONObject manifest = new JSONObject();

    public PatchBuild(String appName, String version, int revision, Map<String, byte[]> files) {
        this.appName = appName;
        this.version = version;
        this.revision = revision;
        this.files.putAll(files);
        try {
            build();
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** File contents that differ by seed. */
    public static byte[] contents(int size, int seed) {
        byte[] contents = new byte[size];
        for (int i = 0; i < size; i++) {
            contents[i] = (byte) (i * seed % 251);
        }
        return contents;
    }

    /** The manifest's file name, under which the game also looks for it once installed. */
    public String manifestName() {
        return appName + version + ".manifest";
    }

    /** The chunk file of a part of a file, relative to the manifest's folder. */
    public String chunkPath(String fileName, int part) {
        return chunkPaths.get(fileName)[part];
    }

    /** The bytes the CDN sends for the chunks of the files. */
    public long chunkFileSize(String... fileNames) {
        long size = 0;
        for (String fileName : fileNames) {
            for (String path : chunkPaths.get(fileName)) {
                size += chunkFiles.get(path).length;
            }
        }
        return size;
    }

    /** Writes the manifest and its chunk files into the folder the CDN serves for it. */
    public void serve(File dir) throws IOException {
        write(new File(dir, manifestName()), manifest.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> chunk : chunkFiles.entrySet()) {
            write(new File(dir, chunk.getKey()), chunk.getValue());
        }
    }

    /** Lays the build out as the game keeps it installed: its files and manifest in ProjectLM/. */
    public void install(File baseDir) throws IOException {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            write(new File(baseDir, "ProjectLM/" + file.getKey()), file.getValue());
        }
        write(new File(baseDir, "ProjectLM/" + manifestName()), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Leaves a part's chunk in PatchStaging/Temp/ as a download stopped midway left it (uncompressed). */
    public void stage(File baseDir, String fileName, int part, boolean intact) throws IOException {
        String path = chunkPath(fileName, part);
        byte[] data = chunkData.get(path).clone();
        if (!intact) {
            data[0] ^= 1;
        }
        write(new File(baseDir, "PatchStaging/Temp/" + path.substring(path.lastIndexOf('/') + 1).replace(".chunk", ".uchunk")), data);
    }

    private void build() throws JSONException, NoSuchAlgorithmException {
        JSONObject hashes = new JSONObject();
        JSONObject shas = new JSONObject();
        JSONObject groups = new JSONObject();
        JSONObject sizes = new JSONObject();
        JSONArray fileList = new JSONArray();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            byte[] contents = file.getValue();
            JSONArray parts = new JSONArray();
            String[] paths = new String[(contents.length + CHUNK_SIZE - 1) / CHUNK_SIZE];
            for (int i = 0; i < paths.length; i++) {
                int length = Math.min(CHUNK_SIZE, contents.length - i * CHUNK_SIZE);
                byte[] data = Arrays.copyOf(Arrays.copyOfRange(contents, i * CHUNK_SIZE, i * CHUNK_SIZE + length), CHUNK_SIZE);
                byte[] sha = sha1(data);
                String guid = hex(sha).substring(0, 32);
                long hash = ByteBuffer.wrap(sha, 12, 8).getLong();
                int group = (int) Math.floorMod(hash, 100L);
                byte[] chunkFile = chunkFile(data, sha, hash);
                paths[i] = String.format("ChunksV3/%02d/%016X_%s.chunk", group, hash, guid);
                chunkFiles.put(paths[i], chunkFile);
                chunkData.put(paths[i], data);
                hashes.put(guid, blob(hash, 8));
                shas.put(guid, hex(sha));
                groups.put(guid, blob(group, 1));
                sizes.put(guid, blob(chunkFile.length, 8));
                parts.put(new JSONObject().put("Guid", guid).put("Offset", blob(0, 4)).put("Size", blob(length, 4)));
            }
            chunkPaths.put(file.getKey(), paths);
            StringBuilder fileHash = new StringBuilder();
            for (byte b : sha1(contents)) {
                fileHash.append(String.format("%03d", b & 0xFF));
            }
            fileList.put(new JSONObject().put("Filename", file.getKey()).put("FileHash", fileHash)
                    .put("Filesize", contents.length).put("FileChunkParts", parts));
        }
        manifest.put("AppNameString", appName).put("BuildVersionString", version)
                .put("FileManifestList", fileList).put("ChunkHashList", hashes).put("ChunkShaList", shas)
                .put("DataGroupList", groups).put("ChunkFilesizeList", sizes)
                .put("CustomFields", new JSONObject().put("revision", String.valueOf(revision)));
    }

    /** Header (magic, version, header size, compressed size, guid, rolling hash, stored as, SHA1, hash flags), then the data. */
    private static byte[] chunkFile(byte[] data, byte[] sha, long hash) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteBuffer header = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0xB1FE3AA2).putInt(3).putInt(62).putInt(compressed.size()).put(sha, 0, 16).putLong(hash)
                .put((byte) 1).put(sha).put((byte) 3);
        byte[] body = compressed.toByteArray();
        byte[] file = Arrays.copyOf(header.array(), 62 + body.length);
        System.arraycopy(body, 0, file, 62, body.length);
        return file;
    }

    /** A number as the manifest writes it: each byte, least significant first, as three decimal digits. */
    private static String blob(long value, int bytes) {
        StringBuilder blob = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            blob.append(String.format("%03d", (value >>> (8 * i)) & 0xFF));
        }
        return blob.toString();
    }

    private static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
