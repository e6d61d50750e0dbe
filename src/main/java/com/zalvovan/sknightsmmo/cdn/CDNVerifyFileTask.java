/*
 * Decides, on a background thread, how much of one downloaded pak file is already valid so a
 * download can resume or be skipped. An installed pak is first checked by SHA-1 against the
 * download and install manifests. Failing that, a partly staged patch file is re-read chunk part
 * by chunk part, and loose .uchunk files are hashed. Parts smaller than a full chunk are gathered
 * in the manager's shared pending list until they add up to a whole chunk. The chunk index to
 * resume from, the bytes verified and the verified chunk GUIDs go to the status callback on the UI
 * thread.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.os.AsyncTask;
import android.util.Log;

import com.epicgames.ue4.GameActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDNVerifyFileTask extends AsyncTask<Object, Object, Object> {
    private static final String APP_DIR = "/ProjectLM/";
    private static final String PATCH_BASE = "/PatchStaging/";
    private static final String PATCH_INSTALL = "Install/";
    private static final String PATCH_TEMP = "Temp/";
    /**
     * One MiB (1,048,576 bytes). It is the read buffer size and also the size of a whole chunk; a
     * chunk part of exactly this size is hashed alone, and smaller parts are gathered until they
     * reach it.
     */
    private static final int UE4_DEFINE_DECOMPRESS_SIZE = 1024 * 1024;

    private final ManifestData itManifest;
    private final ManifestData dnManifest;
    private final int currentFileNum;
    private final DownloadFileInfo dnFileInfo;
    private final CDNDownLoadManager dm;
    private final DownloadFileInfo itFileInfo;
    private final HashMap<String, PendingChunkData> pendingList;
    private final ICDNVerifyStatus cdnVerifyStatus;
    private final String patchFileDir;
    private final String chunkFileDir;
    private final String installedFileName;
    private boolean bSuccess;
    /**
     * Index of the next chunk part to fetch; it is also the part index where a hash check failed.
     */
    private int currentChunkNumber;
    /**
     * GUIDs of the .uchunk files whose SHA-1 matched the manifest. It is created in
     * verifyInstallPakFile, which must run before verifyPatchingChunk.
     */
    private ArrayList<String> verifyCompleteArray;
    private long totalReadSize;
    private String verifyFileName; // 검증 중인 파일 이름

    /**
     * Reads the manifests, file info and pending list from the manager once, at construction. It
     * builds the installed-pak path and the staging Install and Temp directory paths under the
     * app's external files directory.
     */
    CDNVerifyFileTask(CDNDownLoadManager dm, ICDNVerifyStatus cdnVerifyStatus) {
        this.dm = dm;
        itManifest = dm.getInstallManifest();
        dnManifest = dm.getDownloadManifest();
        currentFileNum = dm.getCurrentDownloadFileNum();
        dnFileInfo = dm.getCurrentDownloadFileInfo();
        itFileInfo = dm.getInstallFileInfo();
        this.cdnVerifyStatus = cdnVerifyStatus;
        verifyFileName = dnFileInfo.fileName;
        pendingList = dm.getPendingList();
        bSuccess = false;
        currentChunkNumber = 0;

        File externalFilesDir = GameActivity.Get().getExternalFilesDir(null);
        installedFileName = externalFilesDir + APP_DIR + verifyFileName;
        patchFileDir = externalFilesDir + PATCH_BASE + PATCH_INSTALL;
        chunkFileDir = externalFilesDir + PATCH_BASE + PATCH_TEMP;
    }

    /**
     * Outcome of a hash check. SUCCESS_INSTALLPAK means the installed pak already matches the
     * download manifest; SUCCESS from verifyInstalledFileHash means it matches the install
     * manifest.
     */
    public enum EVerifyResult {
        SUCCESS,
        SUCCESS_INSTALLPAK,
        DIVIDE_CHUNK_FILE_CHECK_FAIL,
        CHUNK_PARTS_CHECK_FAIL,
        FILE_HASH_CHECK_FAIL,
        FILE_CHECK_FAIL, NO_FILE, ZERO_FILE_SIZE, FAIL
    }

    /**
     * Turns a 60-character string of 3-digit decimal groups into uppercase hex, two digits per
     * group, so "001255…" starts "01FF…". Twenty groups give 40 hex characters, the length of a
     * SHA-1 string. Any other length gives "", which never equals a real digest.
     */
    private String blobToValue60(String blob) {
        int length01 = blob.length();

        if (length01 % 3 != 0) {
            return "";
        }

        if (length01 != 60) {
            return "";
        }

        char[] strChars = blob.toCharArray();
        StringBuilder hashStringBuilder = new StringBuilder();
        StringBuilder integerStringBuilder = new StringBuilder();
        for (int i = 0; i < length01; i++) {
            integerStringBuilder.append(strChars[i]);

            if (((i + 1) % 3) == 0) {
                int a = Integer.parseInt(integerStringBuilder.toString());
                String hex01 = String.format("%02x", a).toUpperCase();
                hashStringBuilder.append(hex01);
                integerStringBuilder.setLength(0);
                integerStringBuilder.trimToSize();
            }
        }
        return hashStringBuilder.toString();
    }

    /**
     * Deletes a directory tree depth first: subfolders are emptied by recursion before each entry
     * and then the root are deleted. A missing path does nothing and exceptions are swallowed.
     */
    public static void deleteFolder(String path) {
        File file = new File(path);
        try {
            if (file.exists()) {
                File[] folder_list = file.listFiles(); //파일리스트 얻어오기

                for (int j = 0; j < folder_list.length; j++) {
                    if (folder_list[j].isFile()) {
                        folder_list[j].delete();
                    } else {
                        deleteFolder(folder_list[j].getPath()); //재귀함수호출
                    }
                    folder_list[j].delete();
                }
                file.delete();
            }

        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * Streams the file into SHA-1 in pieces of up to 1 MiB and publishes progress after each
     * piece. Returns uppercase hex so it compares directly with blobToValue60 output, or null on
     * any exception.
     */
    private String getSHA1FromFile(File file) {
        try {
            // 버퍼 사이즈
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            final long fileSize = file.length();
            long nLeft;
            byte tbuf[] = new byte[UE4_DEFINE_DECOMPRESS_SIZE];
            int nBytes;

            long totRead = 0;
            while (totRead < fileSize) {
                long totLeft = fileSize - totRead;
                if (totLeft > UE4_DEFINE_DECOMPRESS_SIZE) {
                    nLeft = UE4_DEFINE_DECOMPRESS_SIZE;
                } else {
                    nLeft = totLeft;
                }
                // Asks for min(bytes left, 1 MiB); a 2.5 MiB file is read as 1 MiB, 1 MiB, then
                // 0.5 MiB.
                nBytes = bis.read(tbuf, 0, (int) nLeft); // 굴러 가면서 버퍼씩 불러 옴
                md.update(tbuf, 0, nBytes);
                totRead += nBytes;
                publishProgress(totRead, fileSize);
            }

            bis.close();
            fis.close();

            byte[] digest = md.digest();
            String sha1 = CDNUtil.toHexString(digest, digest.length).toUpperCase();
            return sha1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces a non-SUCCESS result with SUCCESS only when the decoded expected hash equals the
     * computed one. A null expected hash or an earlier SUCCESS leaves the result unchanged, so
     * calls can be chained across manifests.
     */
    private EVerifyResult getVerifyResult(EVerifyResult prevResult, String hash1, String hash2) {
        if (prevResult != EVerifyResult.SUCCESS && hash1 != null) {
            if (blobToValue60(hash1).equals(hash2)) {
                prevResult = EVerifyResult.SUCCESS;
            }
        }
        return prevResult;
    }

    /**
     * Returns true only when the installed pak matches the download manifest. A copy that matches
     * only the install manifest is kept but returns false, so patch staging is still checked; any
     * other result deletes the installed file.
     */
    private boolean verifyInstallPakFile() {
        verifyCompleteArray = new ArrayList<>();
        File installedFile = new File(installedFileName);
        if (installedFile.exists()) {
            dm.updateDisplayStatus(EPatchStatus.VerifyInstallPak);
            EVerifyResult result = verifyInstalledFileHash();
            if (result == EVerifyResult.SUCCESS_INSTALLPAK) {
                return true;
            } else if (result != EVerifyResult.SUCCESS) {
                Log.e("Download","Pak : " + installedFileName);
                installedFile.delete();
            }
        }
        return false;
    }

    /**
     * The download manifest hash is tried first and turns a match into SUCCESS_INSTALLPAK.
     * Otherwise the install manifest hash, if there is install info, can give SUCCESS. If neither
     * matches, or hashing fails, the result stays FILE_HASH_CHECK_FAIL.
     */
    private EVerifyResult verifyInstalledFileHash() {
        EVerifyResult result = EVerifyResult.FAIL;
        File targetFile = new File(installedFileName);
        if (targetFile.exists()) {
            result = EVerifyResult.FILE_HASH_CHECK_FAIL;
            String sha1 = getSHA1FromFile(targetFile);
            if (sha1 != null) {
                result = getVerifyResult(result, dnFileInfo.fileHash, sha1);
                if (result == EVerifyResult.SUCCESS) {
                    result = EVerifyResult.SUCCESS_INSTALLPAK;
                } else {
                    result = getVerifyResult(result, ((itFileInfo != null) ? itFileInfo.fileHash : null), sha1);
                }
            }
        } else {
            result = EVerifyResult.NO_FILE;
        }
        return result;
    }

    /**
     * A staged patch file that fails verification is deleted and the resume point is reset to
     * zero. A missing file counts as success from chunk zero. Loose chunks are verified in both
     * cases.
     */
    private void verifyPatchFiles() throws IOException, JSONException {
        File patchFile = new File(patchFileDir + verifyFileName);
        if (patchFile.exists()) {
            EVerifyResult result = verifyPatchingPak(patchFile, dnManifest);
            if (result != EVerifyResult.SUCCESS) {
                Log.e("Download","verify : " + patchFileDir + verifyFileName);
                patchFile.delete();
                currentChunkNumber = 0;
                totalReadSize = 0;
                bSuccess = false;
            } else {
                bSuccess = true;
            }
        } else {
            currentChunkNumber = 0;
            bSuccess = true;
        }

        verifyPatchingChunk();
    }

    /**
     * Skips GUIDs already verified and chunk files not in the Temp directory, so a missing chunk
     * is just left out of the result. Only a SHA-1 match with the manifest entry for that GUID
     * adds it to the list.
     */
    private void verifyPatchingChunk() {
        dm.updateDisplayStatus(EPatchStatus.VerifyChunk);

        int chunkSize = dnFileInfo.chunkGUID.size();

        ArrayList<String> chunkFileArray = CDNUtil.makeInstallDirectoryFiles(chunkFileDir);
        for (int chunkCnt = 0; chunkCnt < chunkSize; chunkCnt++) {
            publishProgress(chunkCnt, chunkSize);
            String chunkHash = dnFileInfo.chunkHash.get(chunkCnt);
            String chunkGUID = dnFileInfo.chunkGUID.get(chunkCnt);
            if (verifyCompleteArray.contains(chunkGUID)) {
                continue;
            }
            String chunkFile = chunkHash + "_" + chunkGUID + ".uchunk";
            if (!chunkFileArray.contains(chunkFile)) {
                continue;
            }
            byte[] chunkData = CDNUtil.readDataFromFile(chunkFileDir + chunkFile);
            if (chunkData != null) {
                try {
                    String onDeviceChunkFileSha1 = CDNUtil.getSHA1FromBytes(chunkData, chunkData.length);

                    if (onDeviceChunkFileSha1.equals(dnManifest.chunkShaList.getString(chunkGUID))) {
                        verifyCompleteArray.add(chunkGUID);
                    } else {
                        Log.e("Download","uchunk : " + chunkHash + "_" + chunkGUID + ".uchunk");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-reads the staged file in manifest chunk-part order, and sets currentChunkNumber and
     * totalReadSize as a side effect. The result stays FAIL if every part is read but the total
     * never reaches the file size.
     */
    private EVerifyResult verifyPatchingPak(File targetFile, ManifestData manifest) throws IOException, JSONException {
        dm.updateDisplayStatus(EPatchStatus.VerifyPak);
        EVerifyResult result = EVerifyResult.FAIL;
        FileInputStream fIn = new FileInputStream(targetFile);
        BufferedInputStream bin = new BufferedInputStream(fIn);
        final long fileSize = targetFile.length();

        if (fileSize == 0) {
            currentChunkNumber = 0;
            return EVerifyResult.ZERO_FILE_SIZE;
        }

        JSONArray chunkParts = dnFileInfo.chunkParts;
        int cpLength = chunkParts.length();

        long totalRead = 0;
        for (int i = 0; i < cpLength; i++) {
            JSONObject obj = chunkParts.getJSONObject(i);
            String chunkPartGUID = obj.getString("Guid");
            // The part size is stored in the manifest as a blob and decoded little-endian by
            // CDNUtil.
            int chunkPartSize = CDNUtil.blobToIntegerLittleEndian(obj.getString("Size"));
            byte[] chunkPartByte = new byte[UE4_DEFINE_DECOMPRESS_SIZE];
            int nLeft = 0;
            long curRead = 0;

            while (curRead < chunkPartSize) {
                // Reads are placed at offset curRead and repeated because one read may return
                // fewer bytes than asked.
                nLeft = bin.read(chunkPartByte, (int) curRead, (int) (chunkPartSize - curRead)); // 굴러 가면서 버퍼씩 불러 옴
                curRead += nLeft;
            }

            // A part of 1,048,576 bytes is a whole chunk and is hashed at once; a part of 300,000
            // bytes goes to the pending list instead.
            if (curRead == UE4_DEFINE_DECOMPRESS_SIZE) {
                if (!CDNUtil.IsSHA1Equal(manifest.chunkShaList.getString(chunkPartGUID), chunkPartByte, (int) curRead)) {
                    currentChunkNumber = i;
                    result = EVerifyResult.CHUNK_PARTS_CHECK_FAIL;
                    break;
                }
            } else {
                boolean containChunk = false;
                PendingChunkData chunkData = null;
                // The pending list belongs to the manager, so bytes gathered for a GUID stay in it
                // for later parts of the same chunk.
                if (pendingList.containsKey(chunkPartGUID)) {
                    chunkData = pendingList.get(chunkPartGUID);
                    containChunk = true;
                } else {
                    chunkData = new PendingChunkData();
                }


                // Appends this part only while the gathered buffer is short of a full chunk, and
                // records the part index.
                if (chunkData != null && chunkData.offset < UE4_DEFINE_DECOMPRESS_SIZE) {
                    if (chunkData.buffer == null) {
                        chunkData.buffer = new byte[UE4_DEFINE_DECOMPRESS_SIZE];
                        chunkData.chunkPartNumber = new ArrayList<>();
                    }

                    chunkData.chunkPartNumber.add(i);
                    System.arraycopy(chunkPartByte, 0, chunkData.buffer, chunkData.offset, (int) curRead);
                    chunkData.offset += curRead;

                    if (!containChunk) {
                        pendingList.put(chunkPartGUID, chunkData);
                    }
                }

                // Once the parts of one GUID fill 1 MiB, the whole chunk is hashed. On a match the
                // GUID leaves the pending list; on a mismatch this part is where the resume
                // starts.
                if (chunkData.offset == UE4_DEFINE_DECOMPRESS_SIZE) {
                    if (!CDNUtil.IsSHA1Equal(manifest.chunkShaList.getString(chunkPartGUID), chunkData.buffer, chunkData.offset)) {
                        currentChunkNumber = i;
                        result = EVerifyResult.DIVIDE_CHUNK_FILE_CHECK_FAIL;
                        break;
                    }
                    pendingList.remove(chunkPartGUID);
                }
            }

            totalRead += curRead;
            publishProgress(totalRead, fileSize);

            // The staged file ends here. With three 1 MiB parts and a 3 MiB file, the loop stops
            // at i = 2 and the next part to fetch is 3.
            if (totalRead >= fileSize) {
                currentChunkNumber = i + 1; // 이 숫자는 다음에 받아야 되는 번호이어야 함
                result = EVerifyResult.SUCCESS;
                break;
            }
        }
        totalReadSize = totalRead;
        fIn.close();
        return result;
    }

    @Override
    protected Object doInBackground(Object... objects) {

        try {
            // The order value from the manager's getMI() is passed with the file name to
            // checkLastOrderFile. Only when that returns true is the file verified; otherwise it
            // is reported complete with every chunk and the full chunk size.
            int cODOrder = dm.getMI().order;
            // 최근 순서 체크
            if (dm.checkLastOrderFile(dnFileInfo.fileName, cODOrder)) {
                boolean okInstalledFile = verifyInstallPakFile();
                if (!okInstalledFile) {
                    verifyPatchFiles();
                } else {
                    // The installed pak already matches, so every chunk and the full size count as
                    // done.
                    currentChunkNumber = dnFileInfo.chunkGUID.size();
                    totalReadSize = dnFileInfo.totalChunkSize;
                    bSuccess = true;
                }
            } else {
                // On this path verifyCompleteArray is never created and reaches onComplete as
                // null.
                currentChunkNumber = dnFileInfo.chunkGUID.size();
                totalReadSize = dnFileInfo.totalChunkSize;
                bSuccess = true;
            }

            // Any failed verification tells the manager and clears the staging Install directory.
            if (!bSuccess) {
                dm.setVerifyFail();
                deleteFolder(patchFileDir);
            }

        } catch (Exception e) {
            e.printStackTrace();
            bSuccess = false;
            // The exception may be thrown before verifyInstallPakFile creates the list, so onFail
            // still gets a non-null list.
            if (verifyCompleteArray == null) {
                verifyCompleteArray = new ArrayList<>();
            }
            dm.setVerifyFail();
            deleteFolder(patchFileDir);
        }

        return "";
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // Runs on the UI thread after doInBackground and reports either the resume point and
        // verified size or the failure point, with the verified chunk GUIDs.
        if (bSuccess) {
            cdnVerifyStatus.onComplete(currentChunkNumber, totalReadSize, verifyCompleteArray);
        } else {
            cdnVerifyStatus.onFail(currentChunkNumber, verifyCompleteArray);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        // Progress is published as both Integer and Long values, so both are read through Number.
        long current = ((Number) values[0]).longValue();
        long max = ((Number) values[1]).longValue();

        cdnVerifyStatus.onVerifyProgress(current, max);
    }

}
