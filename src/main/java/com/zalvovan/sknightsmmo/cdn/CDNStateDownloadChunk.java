/*
 * Downloads the chunk files listed for the manager's current download file from a CDN, as one
 * state of the manager's state machine, and moves to the install state when it ends. onStart must
 * run first: it reads retry settings and the collections shared with the manager. Each onUpdate
 * pass sends at most one new or retried chunk request and appends the chunk's entry to the
 * manager's completion queue. OkHttp callbacks run on other threads; they decrement the in-flight
 * counter and either convert the body through CDNUtil.convertUChunk or put the URL on a retry
 * list. A failure switches the state into timeout mode, in which passes sleep for the retry
 * interval and resend failed chunks one at a time.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.util.SparseArray;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class CDNStateDownloadChunk implements ICDNState
{
    /**
     * Set only after every chunk index has been requested and nothing is left to retry, or when
     * the retry window runs out after the last index was requested; callers read it through
     * getEnd.
     */
    private boolean bEnd;
    private long downloadSize;
    /**
     * Number of HTTP calls in flight; it is atomic because onUpdate increments it while OkHttp
     * callback threads decrement it.
     */
    private final AtomicInteger downloadRequestCount = new AtomicInteger();
    private CDNDownLoadManager dm;
    private ZalvovanS zalvovan;
    private boolean bPatchProcess;
    private DownloadFileInfo dnFileInfo;
    /**
     * Holds the ".chunk" names of requests already sent, so the same chunk is never requested
     * twice; entries are removed only when a request fails.
     */
    private ArrayList<String> pendingList;

    private ArrayList<FailDownloadList> failDownload;
    /**
     * Counts resends made while in timeout mode; a successful chunk resets it to zero.
     */
    private int retryCount;
    private long failTaskSleepTime;
    private long threadSleepTime;
    private SparseArray<DownloadQueue> dcQueue;
    private ArrayList<String> chunkVerifyCompleteArray;
    private ArrayList<String> patchRequestGUIDArray;
    /**
     * Start of the current wait window; each sent request moves it forward, so the window measures
     * time since the last request.
     */
    private long timeoutStartTime;
    /**
     * True between the first failure and the next successful chunk; it switches onUpdate from
     * downloading to resending failures.
     */
    private boolean bStartTimeOut;
    private boolean bUpdateStatus;
    private long downloadStartTime;
    private int failTaskRetryCount;
    private boolean bSleepThread;

    private ManifestData dnManifest;

    /**
     * onUpdate waits once more than four calls are in flight, so at most five can be outstanding
     * at the same time.
     */
    private static final int MAX_FILE_OVERLAP_TASK = 4;


    public boolean getEnd()
    {
        return bEnd;
    }

    public void onStart(CDNDownLoadManager downLoadManager)
    {
        dm = downLoadManager;
        zalvovan = ZalvovanS.getInstance();
        bEnd = false;
        downloadRequestCount.set(0);
        downloadSize = 0;
        pendingList = new ArrayList<>();
        failDownload = new ArrayList<>();
        // The patch mode starts from the manager's setting but is switched off below when the file
        // is not among the installed files.
        bPatchProcess = dm.getPatchProcess();
        dnFileInfo = dm.getCurrentDownloadFileInfo();

        // 설치 파일중에 해당 파일이 있는지 검사하려고 추가함
        ArrayList<String> installPathArray = CDNUtil.makeInstallDirectoryFiles(zalvovan.getBaseDir() + "/ProjectLM/");

        // 설치 파일 내부에 없다면 패치가 진행되면 안되므로 패치모드 변경
        if(!installPathArray.contains(dnFileInfo.fileName))
        {
            bPatchProcess = false;
        }


        String cdnRetryInternal = ZalvovanS.getInstance().getPlatformValue("CDNRetryInterval", "");
        // The retry interval is given in seconds and may be fractional, so "1.5" becomes 1500 ms;
        // both parse calls throw if the setting is empty or not numeric.
        float intervalTime = Float.parseFloat(cdnRetryInternal);
        failTaskSleepTime = (long)(intervalTime * 1000);
        cdnRetryInternal = ZalvovanS.getInstance().getPlatformValue("CDNRetryCount", "");
        failTaskRetryCount = Integer.parseInt(cdnRetryInternal);

        // 설치 파일에서 copy 처리 되었다면 해당 chunk 파일은 다운받거나 검증하지 않음
        patchRequestGUIDArray = dm.getPatchListArray();
        chunkVerifyCompleteArray = dm.getVerifyCompleteArray();
        dnManifest = dm.getDownloadManifest();
        dcQueue = dm.getDownloadCompleteQueue();
        downloadStartTime = System.currentTimeMillis();
        timeoutStartTime = System.currentTimeMillis();
        bStartTimeOut = false;
        bUpdateStatus = false;
        threadSleepTime = zalvovan.GetCDNThreadSleepValue();


        File dir = new File(dm.getTempPath());
        dir.mkdirs();

        // Resets the displayed total and progress to zero before any chunk arrives.
        ZalvovanS.getInstance().onCallPlatformFunc("SetTotalDownloadSize", "0");
        zalvovan.onCallPlatformFunc("UpdateDownloadStatus", "0");
    }

    public void onUpdate()
    {
        // In normal mode a pass requests chunks and reports speed, sleeping only after a request
        // was sent; in timeout mode it always sleeps, then resends one failed chunk.
        if(bStartTimeOut == false)
        {
            downloadChunk();
            updateDownloadSpeed();
            if(bSleepThread)
                threadSleep();
        }
        else
        {
            threadSleep();
            reqFailTaskQueue();
        }

        long timeRetryLimit = System.currentTimeMillis() - timeoutStartTime;
        // With a 2000 ms interval and a retry count of 5, the state gives up after 10000 ms
        // without a new request, or after a sixth resend without success.
        long timeLimitCount =  failTaskSleepTime * failTaskRetryCount;
        if( timeRetryLimit > timeLimitCount || retryCount > failTaskRetryCount)
        {
            // If every index was already requested, the state ends normally; otherwise all calls
            // are cancelled and a timeout error is reported to the manager.
            if(dm.getFileReqCount() >= dnFileInfo.maxFileReqCount)
            {
                bEnd = true;
            }
            else
            {
                dm.getHttpClient().dispatcher().cancelAll();
                dm.setDownloadError(EBuildPatchInstallError.HttpRequestTimeOutError);
            }
        }
    }

    public void onEnd()
    {
        dm.reqChangeCDNState( EDownloadStatus.INSTALL);
    }


    private void downloadChunk()
    {
        bSleepThread = false;
        int fileRequestCount = dm.getFileReqCount();
        int failDownloadCount = failDownload.size();

        // Every chunk index has been requested and no failed chunk is waiting, so only in-flight
        // calls are left.
        if(fileRequestCount >= dnFileInfo.maxFileReqCount && failDownloadCount < 1)
        {
            updateDownloadSpeed();

            long timeRetryLimit = System.currentTimeMillis() - timeoutStartTime;
            // 0x4E20 is 20000 ms; after that long without a new request, the in-flight count is
            // forced to zero so the state can end even if some callbacks never arrive.
            if( timeRetryLimit > 0x4E20)   // 20초뒤 모든 타임아웃 초기화 후...
            {
                downloadRequestCount.set(0);
            }

            if(downloadRequestCount.get() < 1)
                bEnd = true;
        }
        else
        {
            try
            {
                if(downloadRequestCount.get() > MAX_FILE_OVERLAP_TASK)
                {
                    Thread.sleep(threadSleepTime);
                    return;
                }
                else
                {
                    // Failed chunks are resent before new indices; the manager's request index
                    // advances only when reqDownloadChunk returns true.
                    if(failDownload.size() > 0)
                        reqFailTaskQueue();
                    else
                        if(reqDownloadChunk(fileRequestCount))
                            dm.addFileReqCount();
                }

                if(bUpdateStatus)
                    dm.updateDisplayStatus(EPatchStatus.Downloading);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private synchronized void downloadFailed(String url)
    {
        setProgressTimeout();
        addToFailList(url);
    }

    private void addToFailList(String url)
    {
        // The last URL segment has the form hash_guid.ext, so ".../H_G.uchunk" yields hash H and
        // GUID G.
        String[] stringArray =  url.split("/");
        String[] data = stringArray[stringArray.length - 1].split("\\.");
        data = data[0].split("_");
        String guid = data[1];
        String hash = data[0];
        String filePath = dm.getTempPath();
        String saveFilePath = hash + "_" + guid + ".chunk";
        String tempFilePath =  hash + "_" + guid + ".uchunk";
        File tempUChunkFile = new File(filePath + tempFilePath);

        
        // Deletes any partial .uchunk file so that reqDownloadChunk will not take the failed chunk
        // as already present.
        if(tempUChunkFile.exists())
        {
            tempUChunkFile.delete();
        }

        // Removing the name lets requestChunkFromOkHttp send this chunk again.
        pendingList.remove(saveFilePath);

        FailDownloadList failDownloadList = new FailDownloadList();
        failDownloadList.retryTime = System.currentTimeMillis();
        failDownloadList.URL = url;
        failDownloadList.saveFilePath = saveFilePath;

        if(!failDownload.contains(failDownloadList))
            failDownload.add(failDownloadList);
    }

    private synchronized boolean reqDownloadChunk(int requestNum)
    {
        DownloadQueue queue = new DownloadQueue();
        // resetQueue fills hash, guid and urlPath from the request index and the current file
        // info.
        queue.resetQueue(requestNum, dm.getCurrentDownloadFileInfo());
        String filePath = dm.getTempPath();
        String saveFilePath = queue.hash + "_" + queue.guid + ".chunk";
        String tempFilePath =  queue.hash + "_" + queue.guid + ".uchunk";
        boolean bSuccess = true;

        File tempUChunkFile = new File(filePath + tempFilePath);
        // An existing .uchunk file means this chunk needs no request; its entry is still queued
        // below.
        if(tempUChunkFile.exists())
        {
            // 이미 다운로드된 chunk
        }
        else
        {
            if(pendingList.indexOf(saveFilePath) < 0)
            {
                // In patch mode, a GUID missing from the patch list is not downloaded but flagged
                // as taken from the installed files.
                if(bPatchProcess && !patchRequestGUIDArray.contains(queue.guid))
                {
                    queue.bFromInstalledPak = true;
                }
                else
                {
                    bSuccess = requestChunkFromOkHttp(queue.urlPath, saveFilePath);
                }
            }

            if(!bSuccess)
                return false;
        }
        // The entry is keyed by request index, including chunks that were already present or
        // already pending.
        dcQueue.append(requestNum, queue);
        return true;
    }

    private synchronized void reqFailTaskQueue()
    {
        if(failDownload.size() > 0)
        {
            Iterator<FailDownloadList> iter = failDownload.iterator();
            // Only the first non-null failed entry is resent and removed per call; the others wait
            // for later passes.
            while (iter.hasNext())
            {
                FailDownloadList queue = iter.next();
                if(queue != null)
                {
                    requestChunkFromOkHttp(queue.URL, queue.saveFilePath);

                    iter.remove();
                    break;
                }
            }
        }
    }

    private synchronized boolean requestChunkFromOkHttp(String url, String filePath)
    {
        // A chunk that is already pending counts as requested without a second call.
        if(pendingList.contains(filePath))
            return true;
        bUpdateStatus = true;
        dm.updateDisplayStatus(EPatchStatus.Downloading);
        timeoutStartTime = System.currentTimeMillis();
        downloadRequestCount.incrementAndGet();

        pendingList.add(filePath);
        Request request = new Request.Builder().url(url).build();
        dm.getHttpClient().newCall(request).enqueue(downloadComplete);
        bSleepThread = true;
        dm.updateDisplayStatus(EPatchStatus.Downloading);
        // In timeout mode each resend counts toward retryCount, and the pass sleeps for the retry
        // interval instead of the configured thread sleep.
        if(!bStartTimeOut)
        {
            timeoutStartTime = System.currentTimeMillis();
            threadSleepTime = zalvovan.GetCDNThreadSleepValue();
        }
        else
        {
            retryCount++;
            threadSleepTime =  failTaskSleepTime;
        }
        return true;
    }

    /**
     * Runs on OkHttp threads; every path decrements the in-flight counter once before anything
     * else is done with the result.
     */
    private final Callback downloadComplete = new Callback() {
        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e)
        {
            downloadRequestCount.decrementAndGet();
            downloadFailed(call.request().url().toString());
        }
        @Override
        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException
        {
            String url = response.request().url().toString();
            if(response.isSuccessful())
            {
                downloadRequestCount.decrementAndGet();

                // 이부분에서 hashNguid 뽑아야 하네 휴....  A11_3dcbc9faea9341af3aa79ddecf28b508.uchunk
                String[] stringArray =  response.request().url().toString().split("/");
                String[] data = stringArray[ stringArray.length - 1].split("\\.");              // data[0] = A11_3dcbc9faea9341af3aa79ddecf28b508   data[1] = uchunk
                data = data[0].split("_");                                                      // data[0] = A11,  data[1] = 3dcbc9faea9341af3aa79ddecf28b508

                // A file name without an underscore cannot yield a GUID, so the chunk is treated
                // as failed and retried.
                if(data.length < 2)
                {
                    downloadFailed(url);
                }
                else
                {
                    String guid = data[1];
                    String hash = data[0];

                    ResponseBody body = response.body();
                    if(body != null)
                    {
                        // contentLength is -1 when the server sends no length; downSize is never
                        // negative, so such a body never matches and the chunk is retried.
                        long filesize = body.contentLength();    // GetTotalSize


                        InputStream inputStream = body.byteStream();
                        BufferedInputStream bis = new BufferedInputStream(inputStream);

                        byte[] bytes = new byte[8192];      // 곂대입 피하려고 멤버로 빼거나...
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        int downSize = 0;
                        int rbyte = 0;
                        // The whole body is read into memory before conversion, 8192 bytes at a
                        // time.
                        while ((rbyte = bis.read(bytes, 0, 8192)) != -1)
                        {
                            downSize += rbyte;
                            bao.write(bytes, 0, rbyte);
                        }

                        byte[] realData = bao.toByteArray();

                        String fileName = response.request().url().toString();

                        body.close();

                        // Either a size mismatch or a failed conversion puts the URL back on the
                        // retry list.
                        if(downSize != filesize || CDNUtil.convertUChunk(realData, dnManifest, dm.getTempPath(), hash, guid) == false)      // 압축 해제끝나고 uChunk 를 chunk 로 바꾸는 작업
                        {
                            downloadFailed(fileName);
                        }
                        else
                        {
                            // Uses the same lock as the synchronized methods, so these counters
                            // and timeout flags do not change while a request or retry is being
                            // issued.
                            synchronized (CDNStateDownloadChunk.this)
                            {
                                downloadSize += filesize;
                                chunkVerifyCompleteArray.add(guid);
                                retryCount = 0;
                                bStartTimeOut = false;
                            }
                        }
                        updateDownloadSpeed();
                    }
                    else
                    {
                        // With no body, the response is only closed; no retry is queued and no
                        // bytes are counted.
                        response.close();
                    }
                }
            }
            else
            {
                downloadRequestCount.decrementAndGet();
                downloadFailed(url);
            }
        }
    };

    private void setProgressTimeout()
    {
        // Only the first failure opens the timeout window; later failures leave its start time and
        // retry count as they are.
        if(bStartTimeOut == false)
        {
            timeoutStartTime = System.currentTimeMillis();
            bStartTimeOut = true;
            retryCount = 0;
            bSleepThread = true;
            threadSleepTime =  failTaskSleepTime;
        }
    }

    private void threadSleep()
    {
        try
        {
            // A sleep value of zero or less falls back to one second.
            if(threadSleepTime > 0)
                Thread.sleep(threadSleepTime);
            else
                Thread.sleep(1000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateDownloadSpeed()
    {
        long totalSize = dnFileInfo.totalDownloadSize;
        if(totalSize > 0)
        {
            zalvovan.onCallPlatformFunc("SetTotalDownloadSize", String.valueOf(totalSize));
            zalvovan.onCallPlatformFunc("UpdateDownloadStatus", String.valueOf(downloadSize));

            if(downloadStartTime > 0)
            {
                if(downloadSize > 0)
                {
                    long downloadTime = System.currentTimeMillis() - downloadStartTime;
                    // This is bytes per millisecond in integer math, then divided by 1000:
                    // 5,000,000 bytes in 10,000 ms gives 500, reported as 0.5.
                    long downloadSpeed = downloadSize / downloadTime;
                    float downloadSpeedTime = (float)downloadSpeed / 1000;
                    zalvovan.onCallPlatformFunc("UpdateDownloadSpeed",String.valueOf(downloadSpeedTime));
                }
            }
        }
        else
        {
            // Without a known total size, zeros are reported instead of progress and speed.
            zalvovan.onCallPlatformFunc("SetTotalDownloadSize", "0");
            zalvovan.onCallPlatformFunc("UpdateDownloadStatus", "0");
        }
    }
}
