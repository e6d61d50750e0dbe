/*
 * Finishes a download by moving each file listed under the install path from the temp folder into
 * the project folder. The first failed move stops the loop and reports
 * CreatePakMoveToResultURLFailed; otherwise useless files are deleted, the download is marked
 * complete and progress is zeroed. getEnd always returns false, so the state never ends itself.
 */
package com.zalvovan.sknightsmmo.cdn;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

import java.util.ArrayList;

class CDNStateDownloadComplete implements ICDNState
{
    public boolean getEnd()
    {
        return false;
    }
    public void onStart(CDNDownLoadManager downLoadManager)
    {
        // temp 폴더의 파일들을 프로젝트 폴더로 이동
        ArrayList<String> platformFullPathArray = CDNUtil.makeInstallDirectoryFiles(downLoadManager.getInstallPath());

        // The flag is set when a move fails, not when the move succeeds.
        boolean complete = false;
        for (String fullPath : platformFullPathArray)
        {
            if( CDNUtil.moveFileTempFolderToProjectFolder(downLoadManager.getBaseFilePath(), fullPath) == false )
            {
                complete = true;
                break;
            }
        }

        if(complete)
            downLoadManager.setDownloadError(EBuildPatchInstallError.CreatePakMoveToResultURLFailed);
        else
        {
            downLoadManager.deleteUselessFile();
            downLoadManager.setDownloadComplete();
            ZalvovanS.getInstance().onCallPlatformFunc("SetTotalDownloadSize", String.valueOf(0));
            ZalvovanS.getInstance().onCallPlatformFunc("UpdateDownloadStatus", String.valueOf(0));
        }
    }
    public void onUpdate() {}
    public void onEnd() {}

}
