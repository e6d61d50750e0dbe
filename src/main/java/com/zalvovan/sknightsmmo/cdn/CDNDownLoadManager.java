/*
 * Runs a patch download on its own thread as a state machine whose states are kept in a map keyed
 * by EDownloadStatus. reqChangeCDNState only records the wanted status; at the top of each loop
 * pass updateChangeState swaps it in and calls onStart(this), after which the state's onUpdate and
 * onEnd drive the work through this class's getters and setters. Manifests are taken one at a time
 * from the shared manifest map, and within each manifest the remote file list is walked key by
 * key. Progress, status and errors are passed on to the platform through ZalvovanS, and the loop
 * stops once bDownloadComplete is set.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.util.Log;
import android.util.SparseArray;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class CDNDownLoadManager implements Runnable
{
    private final ZalvovanS zalvovan;

    private final String baseFilePath;
    private final String patchInstallPath;
    private final String patchTempPath;
    private static final String GAME_BASE = "/ProjectLM/";
    private static final String PATCH_BASE = "/PatchStaging/";
    private static final String PATCH_INSTALL = "Install/";
    private static final String PATCH_TEMP = "Temp/";

    /**
     * Shared map from ZalvovanS; its key iteration order decides the order manifests are
     * processed, and getCurrentDownloadedFileCount assumes that same order.
     */
    private final HashMap<String, ManifestInfo> manifestInfos;
    private final HashMap<EDownloadStatus, ICDNState> stateMap;
    private ICDNState currentState;

    /**
     * Built once over the manifest key set, so each manifest becomes current at most once as
     * setNextManifest advances it.
     */
    private final Iterator<String> currentManifestIterator;
    private String currentManifestKey;

    private Iterator<String> currentDownloadFileIterator;
    private String currentDownloadFileKey;
    private int currentDownloadFileNum;

    private int currentAddCount;
    private int currentManifestRevision;
    private int currentFileReqCount;
    private boolean bDownloadComplete;
    private final boolean bResume;
    /**
     * Pending state request; EDownloadStatus.NONE means nothing is pending.
     */
    private EDownloadStatus reqChangeState;
    private ArrayList<String> chunkVerifyCompleteArray;
    private SparseArray<DownloadQueue> downloadCompleteQueue;
    private HashMap<String, PendingChunkData> pendingList;

    private OkHttpClient httpClient;

    OkHttpClient getHttpClient()
    {
        return httpClient;
    }

    ManifestInfo getMI()
    {
        return manifestInfos.get(currentManifestKey);
    }

    ManifestInfo getMI(String manifestKey)
    {
        return manifestInfos.get(manifestKey);
    }

    /**
     * The constructor needs at least one manifest, because the first key is taken at once and
     * next() throws on an empty key set.
     */
    CDNDownLoadManager()
    {
        manifestInfos = ZalvovanS.getInstance().getManifestInfo();
        zalvovan = ZalvovanS.getInstance();
        zalvovan.onCallPlatformFunc("InitDownload", "");
        bDownloadComplete = false;
        bResume = false;
        baseFilePath = zalvovan.getBaseDir();
        patchInstallPath = baseFilePath+PATCH_BASE+PATCH_INSTALL;
        patchTempPath = baseFilePath+PATCH_BASE+PATCH_TEMP;

        stateMap = new HashMap<>();
        stateMap.put(EDownloadStatus.INIT, new CDNStateInit());
        stateMap.put(EDownloadStatus.DOWNLOAD_MANIFEST, new CDNStateDownloadManifest());
        stateMap.put(EDownloadStatus.VERIFY_CHUNK, new CDNStateVerify());
        stateMap.put(EDownloadStatus.DOWNLOAD, new CDNStateDownloadChunk());
        stateMap.put(EDownloadStatus.INSTALL, new CDNStateInstallChunk());
        stateMap.put(EDownloadStatus.DOWNLOAD_END, new CDNStateDownloadComplete());
        stateMap.put(EDownloadStatus.DOWNLOAD_FAIL, new CDNStateDownloadFail());

        currentManifestIterator = manifestInfos.keySet().iterator();
        currentManifestKey = currentManifestIterator.next();
    }

    @Override
    public void run()
    {
        // bResume is final and false, so INIT is always requested here.
        if (!bResume)
            reqChangeCDNState(EDownloadStatus.INIT);

        // Applies the INIT request before the loop so that currentState is set on the first pass.
        updateChangeState();
        while (!bDownloadComplete)
        {
            try
            {
                Thread.yield();     // cpu 양보
                if (currentState != null)
                {
                    // A change requested during the previous onUpdate or onEnd takes effect here,
                    // before the next onUpdate runs.
                    updateChangeState();
                    currentState.onUpdate();
                    if (currentState.getEnd())
                    {
                        currentState.onEnd();
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("SK2CDN", e.toString());
                e.printStackTrace();
                // Any exception ends the loop, because setDownloadError sets bDownloadComplete.
                setDownloadError(EBuildPatchInstallError.DownloadError);
            }
        }
    }

    private void updateChangeState()
    {
        if (reqChangeState != EDownloadStatus.NONE)
        {
            // The pending request is cleared only when a state is registered for it.
            currentState = stateMap.get(reqChangeState);
            if (currentState != null)
            {
                currentState.onStart(this);
                reqChangeState = EDownloadStatus.NONE;
            }
        }
    }

    /**
     * Stops the loop first, then tells the game side that verification failed.
     */
    public void setVerifyFail()
    {
        StopThread();
        zalvovan.callGameFunction("CDNVerifyFail", "");
    }

    /**
     * Keeps the code for getDownloadError and sends its numeric value to the platform before
     * marking the display as Failed.
     */
    void setDownloadError(EBuildPatchInstallError errorcode)
    {
        bDownloadComplete = true;
        this.errorcode = errorcode;
        zalvovan.onCallPlatformFunc("SetCDNErrorCode", ""+this.errorcode.getValue());
        updateDisplayStatus(EPatchStatus.Failed);
    }

    void setDownloadComplete()
    {
        bDownloadComplete = true;
        updateDisplayStatus(EPatchStatus.Completed);
        // Reports the revision stored by the most recent initDownloadValue call.
        zalvovan.onCallPlatformFunc("DownloadComplete", ""+currentManifestRevision);
    }

    void setOptionDownload()
    {
    }

    void StopThread()
    {
        bDownloadComplete = true;
    }

    String getBaseFilePath()
    {
        return baseFilePath;
    }

    ArrayList<String> getPatchListArray()
    {
        return manifestInfos.get(currentManifestKey).patchListArray;
    }

    boolean getPatchProcess()
    {
        return manifestInfos.get(currentManifestKey).bPatchProcess;
    }

    SparseArray<DownloadQueue> getDownloadCompleteQueue()
    {
        return downloadCompleteQueue;
    }

    int getCurrentDownloadFileNum()
    {
        return currentDownloadFileNum;
    }

    // Total file count of all manifests that come before the current one
    int getCurrentDownloadedFileCount()
    {
        // Uses the same HashMap order as currentManifestIterator, and != compares references,
        // which works because currentManifestKey came from this same key set. Example: manifests A
        // with 3 files and B with 5, with current C, gives 8.
        Iterator<String> iterator = manifestInfos.keySet().iterator();
        String key = iterator.next();
        int count = 0;
        for (; currentManifestKey != key; key = iterator.next())
            count += manifestInfos.get(key).remoteFileList.size();
        return count;
    }

    int getCurrentAddCount()
    {
        return currentAddCount;
    }

    int getFileReqCount()
    {
        return currentFileReqCount;
    }

    /**
     * Both file lookups use the key of the file currently being walked and return null when the
     * current manifest has no such list.
     */
    DownloadFileInfo getInstallFileInfo()
    {
        if (getMI().installFileList == null)
            return null;
        return getMI().installFileList.get(currentDownloadFileKey);
    }

    DownloadFileInfo getCurrentDownloadFileInfo()
    {
        if (getMI().remoteFileList == null)
            return null;
        return getMI().remoteFileList.get(currentDownloadFileKey);
    }

    HashMap<String, PendingChunkData> getPendingList()
    {
        return pendingList;
    }

    EBuildPatchInstallError getDownloadError()
    {
        return errorcode;
    }

    ManifestData getDownloadManifest()
    {
        return getMI().remoteManifest;
    }

    ManifestData getInstallManifest()
    {
        return getMI().installManifest;
    }

    HashMap<String, Integer> getCurrentRetainCount()
    {
        return getMI().retainCount;
    }

    /**
     * Created lazily so callers never get null.
     */
    ArrayList<String> getVerifyCompleteArray()
    {
        if (chunkVerifyCompleteArray == null)
            chunkVerifyCompleteArray = new ArrayList<>();
        return chunkVerifyCompleteArray;
    }

    void setVeirfyCompleteArray(ArrayList<String> chunkVerifyCompleteArray)
    {
        this.chunkVerifyCompleteArray = chunkVerifyCompleteArray;
    }

    void setNextManifest()
    {
        // Becomes null after the last manifest, which hasNextManifest reports as false.
        currentManifestKey = currentManifestIterator.hasNext() ? currentManifestIterator.next() : null;
    }

    boolean hasNextManifest()
    {
        return currentManifestKey != null;
    }

    /**
     * Every update is also pushed to the platform as download progress.
     */
    void setCurrentAddCount(int currentAddCount)
    {
        this.currentAddCount = currentAddCount;
        zalvovan.onCallPlatformFunc("UpdateDownloadStatus", ""+this.currentAddCount);
    }

    /**
     * Starts the added count and the request count from the same value and begins with a fresh
     * pending-chunk map.
     */
    void initVerifyComplete(int currentAddcount)
    {
        currentAddCount = currentAddcount;
        currentFileReqCount = currentAddcount;
        pendingList = new HashMap<>();
    }

    void addFileReqCount()
    {
        ++currentFileReqCount;
    }

    /**
     * Clears the counters and both queues, then requests VERIFY_CHUNK so that verification starts
     * again on the next loop pass.
     */
    void resetVerifyData()
    {
        currentFileReqCount = 0;
        currentAddCount = 0;
        pendingList = new HashMap<>();
        downloadCompleteQueue = new SparseArray<>();
        reqChangeCDNState(EDownloadStatus.VERIFY_CHUNK);
    }

    void initOkHttpClient()
    {
        // Connect, read and write each time out after 10 seconds.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lowers the retain count once for each of the first currentAddCount chunk GUIDs of the
     * current file. Null GUIDs and GUIDs with no count are skipped. Example: currentAddCount 2,
     * chunks [a,b,c] and counts {a:3,b:1} give {a:2,b:0}. The current file info must exist and
     * have at least currentAddCount GUIDs.
     */
    void removeRetainCount()
    {
        DownloadFileInfo dfi = getCurrentDownloadFileInfo();
        HashMap<String, Integer> retainCount = getCurrentRetainCount();

        for (int i=0; i<currentAddCount; ++i)
        {
            String chunkGuid = dfi.chunkGUID.get(i);
            if (chunkGuid != null)
            {
                Integer count = retainCount.get(chunkGuid);
                if (count != null)
                    retainCount.put(chunkGuid, count-1);
            }
        }

    }

    boolean hasCompleteManifestFileDownload()
    {
        // True once the file iterator is used up, or while no file key has been set.
        return currentDownloadFileKey == null;
    }

    void setNextDownloadFile()
    {
        currentDownloadFileKey = currentDownloadFileIterator.hasNext() ? currentDownloadFileIterator.next() : null;
        // The counter goes up even on the step past the last file, so a manifest with 3 files ends
        // at 3.
        ++currentDownloadFileNum;
    }

    /**
     * Returns false if any manifest lists a remote file with this exact name and a higher order
     * than currentOrder. Example: a file in manifests of order 1 and 3 gives false for
     * currentOrder 1 and true for 3.
     */
    boolean checkLastOrderFile(String fileName, int currentOrder)
    {
        boolean bLastFile = true;
        for (String mIKey : manifestInfos.keySet())
        {
            ManifestInfo mi = manifestInfos.get(mIKey);
            int manifestOrder = mi.order;
            for (String key : mi.remoteFileList.keySet())
            {
                DownloadFileInfo dfi = mi.remoteFileList.get(key);
                if (dfi.fileName.equals(fileName))
                {
                    // Equal orders do not count as later, so the file's own manifest never makes
                    // it non-last.
                    if (currentOrder < manifestOrder)
                    {
                        bLastFile = false;
                        break;
                    }
                }
            }
            if (!bLastFile)
                break;
        }

        return bLastFile;
    }

    void initDownloadValue()
    {
        // When the list is missing, the file iterator and key keep their earlier values and only
        // the counter is reset; next() also needs a non-empty list.
        if (getMI().remoteFileList != null)
        {
            currentDownloadFileIterator = getMI().remoteFileList.keySet().iterator();
            currentDownloadFileKey = currentDownloadFileIterator.next();
            currentManifestRevision = getMI().revision;
        }

        currentDownloadFileNum = 0;
    }

    private EBuildPatchInstallError errorcode;

    void reqChangeCDNState(EDownloadStatus state)
    {
        reqChangeState = state;
    }

    String getTempPath() {
        return patchTempPath;
    }

    String getInstallPath()
    {
        return patchInstallPath;
    }

    void deleteUselessFile()
    {
        // Removes every file under the game directory that no manifest refers to.
        showFilesInDIr(baseFilePath+GAME_BASE);
    }

    void updateDisplayStatus(EPatchStatus status)
    {
        ZalvovanS.getInstance().onCallPlatformFunc("SetDownloadStatus", String.valueOf(status.getValue()));
    }

    /**
     * Walks the directory tree recursively and deletes each file whose name matches neither a
     * known manifest nor any remote file in any manifest.
     */
    void showFilesInDIr(String path)
    {
        File file = new File(path);
        File[] fileList = file.listFiles();

        for (File f : fileList) {
            if(f.isDirectory()) {
                showFilesInDIr(f.getPath());
            } else {
                String fileName = f.getName();
                boolean bFind = false;
                // A manifest file is matched against the last '/' segment of each manifest's
                // download URL.
                if (fileName.endsWith("manifest"))
                {
                    for (String key : manifestInfos.keySet())
                    {
                        ManifestInfo manifestInfo = manifestInfos.get(key);
                        String[] downloadURL = manifestInfo.downloadURL.split("/");
                        if (fileName.equals(downloadURL[downloadURL.length-1]))
                        {
                            bFind = true;
                            break;
                        }
                    }
                }
                else
                {
                    // Any other file is matched by name only, against the last '/' segment of
                    // every remote file name in all manifests, so a file of the same name in
                    // another folder also keeps it.
                    for (String key : manifestInfos.keySet())
                    {
                        ManifestInfo mi = manifestInfos.get(key);
                        for (String key2 : mi.remoteFileList.keySet())
                        {
                            DownloadFileInfo dfi = mi.remoteFileList.get(key2);
                            String[] fileNameArray = dfi.fileName.split("/");
                            String originFileName = dfi.fileName;
                            // Names without '/' are compared whole.
                            if (fileNameArray.length > 1)
                                originFileName = fileNameArray[fileNameArray.length-1];
                            if (fileName.equals(originFileName))
                            {
                                bFind = true;
                                break;
                            }
                        }

                        if (bFind)
                            break;
                    }
                }

                if (!bFind)
                {
                    String filePath = f.getPath();
                    File deleteFile = new File(filePath);
                    deleteFile.delete();
                }
            }
        }
    }

}
