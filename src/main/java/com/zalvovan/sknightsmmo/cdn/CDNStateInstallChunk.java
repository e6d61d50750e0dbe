/*
 * Rebuilds one target file by appending its chunks, in order, to an output stream. Each chunk
 * comes from an in-memory cache, from a temporary .uchunk file that passes a SHA1 check, or from
 * the matching bytes of an already installed pak file. The download manager drives this as a
 * state: onStart pulls shared progress, queues and paths from the manager and opens both files,
 * onUpdate is called repeatedly to append whatever is ready, and getEnd then onEnd hand control
 * back to the manifest state. A chunk that cannot be found or fails its check is fetched again
 * through OkHttp, and the update loop waits on that request through shared counters and
 * timestamps. Two timers can end the install with an error: a fixed 15 second inactivity limit and
 * a retry limit read from platform values.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.util.Log;
import android.util.SparseArray;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class CDNStateInstallChunk implements ICDNState {
    private ManifestData downloadManifest;
    private DownloadFileInfo downloadFileInfo;
    private DownloadFileInfo installFileInfo;
    /**
     * Index in installFileInfo's chunk list where the next search of the installed pak starts,
     * paired with installedFileSeekPos, the byte offset of that chunk in the pak file; both start
     * at 0 in onStart.
     */
    private int installFileChunkIndex;
    private long installedFileSeekPos;
    /**
     * Chunk bytes kept in memory for reuse, keyed by "hash_guid.chunk"; an entry is dropped once
     * its retain count runs out.
     */
    private HashMap<String, byte[]> loadChunkList;
    private RandomAccessFile installedPakFile;
    private SparseArray<DownloadQueue> dcQueue;
    private BufferedOutputStream bufferOutStream;
    private CDNDownLoadManager downloadManager;
    private int currentAddCount;
    /**
     * Number of outstanding re-download requests; while above zero, installChunk does not append
     * and only checks the retry limit, and the OkHttp callbacks reset it to 0.
     */
    private int downloadRequestCount;
    /**
     * Shared with the manager: for each GUID, how many more times this file still needs that
     * chunk's data.
     */
    private HashMap<String, Integer> retainCountArray;
    private String chunkPath;
    private boolean bEnd;
    /**
     * Start of the 15 second inactivity window checked in onUpdate; it restarts when a chunk is
     * written or a request is sent.
     */
    private long timeoutStartTime;
    private ZalvovanS zalvovanSdk;
    /**
     * Set after a failed request; while true, onUpdate only sleeps, so the 15 second limit runs
     * out unless a successful response clears it.
     */
    private boolean bStartTimeOut;
    private long downloadStartTime;
    /**
     * Retry interval in milliseconds and retry count from platform values; their product is the
     * longest time a re-download may take.
     */
    private long failTaskSleepTime;
    private int failTaskRetryCount;

    /**
     * Appends ready chunks from currentAddCount onward and returns true only when all
     * maxFileReqCount chunks are written and the stream is closed. It stops early at the first
     * index without a completed queue entry, at a chunk whose data cannot be found (after
     * requesting it again), or on an exception; the next call resumes at the same index.
     */
    private boolean addChunkDataToPatchingFile() {
        boolean bEnd = false;

        int maxFileReqCounts = downloadFileInfo.maxFileReqCount;
        for(int i = currentAddCount; i < maxFileReqCounts; i++) {
            byte[] data;
            DownloadQueue dq;
            int startOffset;
            int chunkLength;

            dq = dcQueue.get(i);
            // No completed queue entry exists yet for this index, so nothing past it can be
            // written in order.
            if(dq == null) {
                this.bEnd = true;
                break;
            }

            downloadManager.updateDisplayStatus(EPatchStatus.Installing);

            String hash = downloadFileInfo.chunkHash.get(i);
            String guid = downloadFileInfo.chunkGUID.get(i);

            // The slice bounds come from the queue entry only when the entry belongs to this index
            // and GUID.
            if(dq.guid.equals(guid) && dq.downloadNumber == i) {
                startOffset = dq.startOffset;
                chunkLength = dq.chunkLength;
            } else {
                startOffset = 0;
                chunkLength = 0;
            }

            String uchunkFileName = new StringBuilder(hash).append("_").append(guid).append(".uchunk").toString();
            String modPath = new StringBuilder(chunkPath).append(uchunkFileName).toString();
            String chunkFileName = new StringBuilder(hash).append("_").append(guid).append(".chunk").toString();

            try {
                // Lookup order is the cached bytes, then the .uchunk file in the temp folder, then
                // the installed pak when the entry is marked for it.
                data = loadChunkList.get(chunkFileName);

                if(data == null) {
                    boolean needChunkDownload = true;

                    data = CDNUtil.LoadFileData(modPath);
                    if(data != null) {
                        String shaHex = CDNUtil.getSHA1FromBytes(data, data.length);
                        String saveSHAHex = downloadManifest.chunkShaList.getString(guid);
                        // A .uchunk file is used only when its SHA1 matches the download
                        // manifest's value for this GUID; otherwise its bytes are discarded.
                        if(shaHex.equals(saveSHAHex))
                            needChunkDownload = false;
                        else
                            data = null;
                    }

                    if (needChunkDownload && dq.bFromInstalledPak) {
                        data = getDataFromInstallPak(guid, hash);
                    }
                }

                if (data != null && data.length > 0) {
                    // Only the slice of chunkLength bytes starting at startOffset goes into the
                    // output file.
                    bufferOutStream.write(data, startOffset, chunkLength);
                    currentAddCount++;

                    downloadManager.setCurrentAddCount(currentAddCount);
                    zalvovanSdk.onCallPlatformFunc("SetTotalDownloadSize", String.valueOf(downloadFileInfo.maxFileReqCount));
                    zalvovanSdk.onCallPlatformFunc("UpdateDownloadStatus", String.valueOf(currentAddCount));

                    // Writing a chunk counts as progress and restarts the inactivity window.
                    timeoutStartTime = System.currentTimeMillis();

                    // Retain counting lets one GUID feed several positions. With a count of 2, the
                    // first use caches the bytes and stores 1; the second use drops it to 0,
                    // removes the cache entry and deletes both temp files.
                    if (retainCountArray.containsKey(guid)) {
                        Integer retainCount = retainCountArray.get(guid);

                        if (retainCount != null) {
                            retainCount = retainCount - 1;

                            // 재사용이 없으므로 데이터를 메모리에서 삭제
                            if (retainCount.intValue() < 1) {
                                loadChunkList.remove(chunkFileName);
                                retainCountArray.remove(dq.guid);

                                // uchunk파일 역시 임시 폴더에서 삭제
                                File uf1 = new File(new StringBuilder(chunkPath).append(chunkFileName).toString());
                                File uf2 = new File(modPath);
                                if (uf1.exists() || uf2.exists()) {

                                    uf1.delete();
                                    uf2.delete();
                                }
                            } else {
                                if (!loadChunkList.containsKey(chunkFileName)) {
                                    loadChunkList.put(chunkFileName, data);
                                }

                                retainCountArray.put(dq.guid, Integer.valueOf(retainCount));
                            }
                        }
                    }
                } else {
                    // The data is missing or failed verification, so a fresh request is sent and
                    // the loop stops, leaving currentAddCount on this chunk.
                    reRequestDownload(dq.downloadNumber, chunkPath, uchunkFileName, chunkFileName);
                    break;
                }
            } catch (Exception e) {
                // Any exception while reading or writing ends the install with
                // FileConstructionFail.
                downloadManager.setDownloadError(EBuildPatchInstallError.FileConstructionFail);
                e.printStackTrace();
                break;
            }
        }

        // All chunks are in, so the stream is flushed and closed, then set to null so a later call
        // does not close it twice.
        if(currentAddCount == downloadFileInfo.maxFileReqCount) {
            try {
                if(bufferOutStream != null) {
                    bufferOutStream.flush();
                    bufferOutStream.close();
                    bufferOutStream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception", "File Close Exception : " + e.toString());
            }
            bEnd = true;
        }

        return bEnd;
    }

    /**
     * Builds one chunk's bytes from the installed pak. It walks the pak's chunk list forward from
     * the saved cursor and reads each piece with this GUID until a full 1048576-byte chunk is
     * gathered. It returns the cached bytes if present, the gathered bytes if their SHA1 matches
     * the install manifest, and null otherwise or on any exception.
     */
    private byte[] getDataFromInstallPak(String guid, String hash) {
        byte[] data = null;

        try {
            // 재사용 데이터가 있는지 먼저 캐시를 검색해서 데이터를 뽑아온다.
            String chunkFileName = new StringBuilder(hash).append("_").append(guid).append(".chunk").toString();
            if (loadChunkList.containsKey(chunkFileName)) {
                data = loadChunkList.get(chunkFileName);
            } else {
                // 재사용 데이터가 없으면 설치 Pak파일에서 데이터를 뽑는다.
                int chunkReqSize = 0;
                // The search runs on copies of the cursor; the fields are written only once a
                // piece has been read.
                int tempSyncIndex = installFileChunkIndex;
                long tempSyncSeek = installedFileSeekPos;

                while (true) {
                    // A negative result means no further chunk with this GUID exists, which ends
                    // the search.
                    int chunkIndex = CDNUtil.findSameGUID(installFileInfo, tempSyncIndex, guid);

                    // 재사용 데이터가 없으면 종료
                    if (chunkIndex < 0) {
                        break;
                    }

                    try {
                        if(installedPakFile == null) {
                            Thread.sleep(1);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 기존 파일에서 재사용 구간만큼 Seek 위치 조정
                    for (; tempSyncIndex < chunkIndex; tempSyncIndex++) {
                        tempSyncSeek += installFileInfo.chunkFileSize.get(tempSyncIndex);
                    }

                    try {
                        if(installedPakFile == null) {
                            Thread.sleep(1);
                            break;
                        }

                        installedPakFile.seek(tempSyncSeek);

                        // 데이터를 읽는다.
                        int readSize = installFileInfo.chunkFileSize.get(tempSyncIndex);
                        byte[] arr = new byte[readSize];
                        int readLength = installedPakFile.read(arr);

                        chunkReqSize = chunkReqSize + readLength;
                        tempSyncSeek = tempSyncSeek + readLength;
                        tempSyncIndex = tempSyncIndex + 1;

                        // A piece that is already the full chunk size is the whole chunk and goes
                        // straight to the SHA1 check.
                        if (readSize == 1048576) {
                            // 읽은 사이즈가 청크 사이즈와 동일하면 바로 리턴
                            data = arr;
                            chunkReqSize = readLength;
                            installFileChunkIndex = tempSyncIndex;
                            installedFileSeekPos = tempSyncSeek;
                            break;
                        } else {
                            // 청크 사이즈 만큼 모였으면 리턴
                            if (data != null) {
                                System.arraycopy(arr, 0, data, chunkReqSize - readLength, readLength);
                            } else {
                                data = new byte[1048576];
                                installFileChunkIndex = tempSyncIndex;
                                installedFileSeekPos = tempSyncSeek;
                                System.arraycopy(arr, 0, data, chunkReqSize - readLength, readLength);
                            }

                            if (chunkReqSize == 1048576) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // 데이터를 청크 사이즈 만큼 읽어와서 저장된 SHA1 값과 비교한다.
                if (data != null && chunkReqSize == 1048576) {
                    String sha1Str = CDNUtil.getSHA1FromBytes(data, chunkReqSize);
                    String chunkShaKey = downloadManager.getInstallManifest().chunkShaList.getString(guid);
                    if (sha1Str.equals(chunkShaKey)) {
                        return data;
                    } else {
                        return null;
                    }
                } else
                    return null;
            }

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs one tick of installing. It waits on an outstanding request first, and appends only once
     * the manager has issued requests for every chunk of this file. Each tick ends with a 50 ms
     * sleep, and an interrupt there is reported as PakFileHandleHasError.
     */
    private void installChunk() {
        boolean chunkAddComplete = false;

        if(downloadRequestCount > 0) {
            updateReDownload();
            return;
        }

        if(downloadManager.getFileReqCount() >= downloadFileInfo.maxFileReqCount) {
            chunkAddComplete = addChunkDataToPatchingFile();

            if(chunkAddComplete) {
                // The manager advances to the next file before this state reports its end.
                downloadManager.setNextDownloadFile();
                bEnd = true;
            }
        }

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            downloadManager.setDownloadError(EBuildPatchInstallError.PakFileHandleHasError);
            e.printStackTrace();
        }
    }

    /**
     * Opens the installed pak read-only under the base path's ProjectLM folder, and opens the
     * output file under the install path, creating its folders. The output stream appends, so
     * bytes already in the file stay and new chunks follow them. If the folders cannot be created,
     * the stream stays null; an exception reports CreatePakFileFailError.
     */
    private void openInstalledFile() {
        try {
            if(installFileInfo != null) {
                String fullPath = new StringBuilder(downloadManager.getBaseFilePath()).append("/ProjectLM/").append(installFileInfo.fileName).toString();
                installedPakFile = new RandomAccessFile(fullPath, "r");
            }

            if(downloadFileInfo != null) {
                String fullInstallPath = new StringBuilder(downloadManager.getInstallPath()).append(downloadFileInfo.fileName).toString();
                File file = new File(fullInstallPath);
                if(file.getParentFile().exists() || file.getParentFile().mkdirs())
                    bufferOutStream = new BufferedOutputStream(new FileOutputStream(file, true));
            }
        } catch (Exception e) {
            downloadManager.setDownloadError(EBuildPatchInstallError.CreatePakFileFailError);
            e.printStackTrace();
        }
    }

    /**
     * Deletes the old .uchunk file and the pending entry for this chunk, rebuilds its queue entry
     * from downloadFileInfo and sends a new request.
     */
    private void reRequestDownload(final int downloadNumber, String chunkPath, String uchunkFileName, String chunkFileName) {
        Log.e("Download", new StringBuilder("reRequestDownload : ").append(chunkFileName).toString());

        File f = new File(new StringBuilder(chunkPath).append(uchunkFileName).toString());
        if(f.exists())
            f.delete();

        downloadManager.getPendingList().remove(chunkFileName);
        final DownloadQueue dq = new DownloadQueue();
        dq.resetQueue(downloadNumber, downloadFileInfo);

        requestChunkFromokHttp(dq, chunkFileName);
    }

    /**
     * Sends one asynchronous OkHttp request for the chunk's URL and marks it pending. The raised
     * downloadRequestCount keeps installChunk from appending until a callback clears it, and both
     * timers restart here.
     */
    private void requestChunkFromokHttp(final DownloadQueue currentDq, final String chunkFileName) {
        timeoutStartTime = System.currentTimeMillis();
        downloadRequestCount++;
        downloadStartTime = System.currentTimeMillis();
        downloadManager.getPendingList().put(chunkFileName, new PendingChunkData());

        try {
            Request request = new Request.Builder().url(currentDq.urlPath).build();

            // The callbacks run on OkHttp's threads and reach the update loop only through
            // downloadRequestCount and bStartTimeOut.
            downloadManager.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    downloadRequestCount = 0;
                    e.printStackTrace();
                    setProgressTimeout();
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    if(!response.isSuccessful()) {
                        setProgressTimeout();
                        throw new IOException("Failed to download file: " + response);
                    }

                    ResponseBody body = response.body();
                    if(body != null) {
                        byte[] bodyData = body.bytes();
                        // A failed conversion starts the timeout in the same way as a failed
                        // request.
                        boolean isSuccess = CDNUtil.convertUChunk(bodyData, downloadManifest, downloadManager.getTempPath(), currentDq.hash, currentDq.guid);
                        if(isSuccess) {
                            bStartTimeOut = false;
                        } else
                            setProgressTimeout();
                    }

                    downloadRequestCount = 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the time of the first failure only, so the 15 second limit counts from that first
     * failure.
     */
    private void setProgressTimeout() {
        if(!bStartTimeOut) {
            timeoutStartTime = System.currentTimeMillis();
            bStartTimeOut = true;
        }
    }

    private void threadSleep() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called while a request is outstanding; after a 100 ms pause it gives up once the time since
     * the last request exceeds interval times count. For example, CDNRetryInterval "2.5" and
     * CDNRetryCount "4" give 2500 × 4 = 10000 ms, after which all calls are cancelled and
     * OverReDownloadRequstError is set.
     */
    private void updateReDownload() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (System.currentTimeMillis() - downloadStartTime > failTaskSleepTime * failTaskRetryCount) {
            downloadManager.getHttpClient().dispatcher().cancelAll();
            downloadManager.setDownloadError(EBuildPatchInstallError.OverReDownloadRequstError);
        }
    }

    @Override
    public boolean getEnd() {
        return bEnd;
    }

    @Override
    public void onEnd() {
        // setNextDownloadFile was already called in installChunk, so the manifest state starts
        // with the next file selected.
        downloadManager.reqChangeCDNState(EDownloadStatus.DOWNLOAD_MANIFEST);
    }

    @Override
    public void onStart(CDNDownLoadManager d) {
        // Loads the shared state from the manager, which must happen before openInstalledFile
        // because that method reads installFileInfo and downloadFileInfo. currentAddCount and the
        // retain counts are read from the manager rather than reset, while the pak cursor always
        // restarts at 0.
        downloadManager = d;
        zalvovanSdk = ZalvovanS.getInstance();
        bEnd = false;
        loadChunkList = new HashMap<>();

        downloadFileInfo = downloadManager.getCurrentDownloadFileInfo();

        installFileInfo = downloadManager.getInstallFileInfo();

        downloadManifest = downloadManager.getDownloadManifest();

        dcQueue = downloadManager.getDownloadCompleteQueue();
        currentAddCount = downloadManager.getCurrentAddCount();

        retainCountArray = downloadManager.getCurrentRetainCount();

        chunkPath = downloadManager.getTempPath();
        installFileChunkIndex = 0;
        installedFileSeekPos = 0;

        downloadRequestCount = 0;
        downloadStartTime = System.currentTimeMillis();
        timeoutStartTime = System.currentTimeMillis();
        // Both platform values must be numeric strings; an empty or non-numeric value makes
        // parseFloat or parseInt throw NumberFormatException here.
        failTaskSleepTime = (long) (Float.parseFloat(ZalvovanS.getInstance().getPlatformValue("CDNRetryInterval", "")) * 1000.0f);
        failTaskRetryCount = Integer.parseInt(ZalvovanS.getInstance().getPlatformValue("CDNRetryCount", ""));

        bStartTimeOut = false;

        downloadManager.updateDisplayStatus(EPatchStatus.Installing);
        zalvovanSdk.onCallPlatformFunc("SetTotalDownloadSize", String.valueOf(downloadFileInfo.maxFileReqCount));
        zalvovanSdk.onCallPlatformFunc("UpdateDownloadStatus", "0");

        openInstalledFile();
    }

    @Override
    public void onUpdate() {
        // Appends when no failure is pending and sleeps otherwise; either way, 15 seconds without
        // progress cancels all calls and sets HttpRequestTimeOutError.
        if(!bStartTimeOut)
            installChunk();
        else
            threadSleep();

        if (System.currentTimeMillis() - timeoutStartTime > 15 * 1000) {
            downloadManager.getHttpClient().dispatcher().cancelAll();
            downloadManager.setDownloadError(EBuildPatchInstallError.HttpRequestTimeOutError);
        }
    }
}
