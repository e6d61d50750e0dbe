/*
 * Runs the verification step of the CDN download state machine for the current download file.
 * onStart resets the flags and starts one CDNVerifyFileTask, whose callbacks pick nextState and
 * then set bEnd. getEnd reports bEnd, and onEnd passes nextState to reqChangeCDNState. onUpdate
 * does no work and only sleeps 500 ms per call.
 */
package com.zalvovan.sknightsmmo.cdn;

import com.epicgames.ue4.GameActivity;

import java.io.File;
import java.util.ArrayList;

public class CDNStateVerify implements ICDNState {

    private CDNDownLoadManager downloadManager;
    /**
     * Set true only by onComplete or onFail, after nextState has been chosen.
     */
    private boolean bEnd;
    /**
     * DOWNLOAD when chunk parts remain or verification failed; DOWNLOAD_MANIFEST when every chunk
     * part of the file is verified.
     */
    private EDownloadStatus nextState;

    /**
     * Keeps a second verify task from starting within the same onStart.
     */
    private boolean bRequestVerifyChunk;

    private void verifyPakFileOrPatchFile() {
        downloadManager.updateDisplayStatus(EPatchStatus.BuildVerification);

        if (!bRequestVerifyChunk) {
            downloadManager.getDownloadManifest();
            final DownloadFileInfo dnfInfo;

            // Held in a final local so the anonymous callbacks below can read it.
            dnfInfo = downloadManager.getCurrentDownloadFileInfo();

            CDNVerifyFileTask verifyTask = new CDNVerifyFileTask(downloadManager, new ICDNVerifyStatus() {

                // 충돌한 파일을 삭제하고, verifyComplete에 저장된 부분만 빼고 모두 패치폴더에 저장되어 있는 uchunk에 대한 GUID를
                // patch 리스트에 추가한다.
                private void patchFileRemove(ArrayList<String> vc) {
                    try {
                        DownloadFileInfo dfi = downloadManager.getCurrentDownloadFileInfo();
                        if(dfi != null) {
                            String fullInstallPath = new StringBuilder(downloadManager.getInstallPath()).append(dfi.fileName).toString();
                            File file = new File(fullInstallPath);
                            if(file.exists())
                                file.delete();

                            ManifestInfo mi = downloadManager.getMI();
                            // Reset first so the total counts only the chunks that must be fetched
                            // again.
                            dfi.totalDownloadSize = 0;

                            // Example: maxFileReqCount 3 and vc holds only chunkGUID 0, so GUIDs 1
                            // and 2 are queued and their remote sizes are summed.
                            for(int i=0; i<dfi.maxFileReqCount; i++) {
                                String guid = dfi.chunkGUID.get(i);
                                if(!vc.contains(guid)) {
                                    mi.patchListArray.add(guid);
                                    dfi.totalDownloadSize = dfi.totalDownloadSize + CDNUtil.blobToILongLittleEndian(mi.remoteManifest.chunkFileSizeList.getString(guid));
                                }
                            }
                        }
                    } catch (Exception e) {}
                }

                @Override
                public void onComplete(int curIndex, long ts, ArrayList<String> verifyComplete) {
                    try {
                        downloadManager.setVeirfyCompleteArray(verifyComplete);

                        // Example: with 5 chunk parts, curIndex 3 resumes at part 3 and goes to
                        // DOWNLOAD, while curIndex 5 moves to the next file and goes to
                        // DOWNLOAD_MANIFEST.
                        if(curIndex < dnfInfo.chunkParts.length())
                            downloadManager.initVerifyComplete(curIndex);
                        else
                            downloadManager.setNextDownloadFile();

                        nextState = (curIndex < dnfInfo.chunkParts.length()) ? EDownloadStatus.DOWNLOAD : EDownloadStatus.DOWNLOAD_MANIFEST;

                        downloadManager.removeRetainCount();

                    } catch (Exception e) {

                        e.printStackTrace();

                        // Any exception in the success path falls back to the same recovery as
                        // onFail.
                        patchFileRemove(verifyComplete);

                        downloadManager.initVerifyComplete(0);
                        nextState = EDownloadStatus.DOWNLOAD;
                    }

                    // Set after nextState so getEnd never reports the end before a next state
                    // exists.
                    bEnd = true;
                }

                @Override
                public void onFail(int curIndex, ArrayList<String> verifyComplete) {
                    patchFileRemove(verifyComplete);

                    downloadManager.initVerifyComplete(0);
                    nextState = EDownloadStatus.DOWNLOAD;
                    bEnd = true;
                }

                @Override
                public void onVerifyProgress(long curTs, long maxTs) {
                    // Sends the byte counts to the platform as decimal strings.
                    GameActivity.onCallPlatformFunc("SetTotalDownloadSize", "" + maxTs);
                    GameActivity.onCallPlatformFunc("UpdateDownloadStatus", "" + curTs);
                }
            });

            verifyTask.execute();
            bRequestVerifyChunk = true;
        }
    }

    @Override
    public boolean getEnd() {
        return bEnd;
    }

    @Override
    public void onEnd() {
        downloadManager.reqChangeCDNState(nextState);
    }

    @Override
    public void onStart(CDNDownLoadManager d) {
        downloadManager = d;
        // Both flags are reset so the same instance can be started again.
        bEnd = false;
        bRequestVerifyChunk = false;

        verifyPakFileOrPatchFile();
    }

    @Override
    public void onUpdate() {
        try {
            // Only slows the polling loop, since the verify task does the work.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
