/*
 * Prepares download values for the next manifest and ends at once. bDownloadManifest survives
 * re-entry, so initDownloadValue runs once per manifest until onEnd clears the flag. onEnd reports
 * the file number, then either resets verify data or moves on to the next manifest and returns to
 * INIT.
 */
package com.zalvovan.sknightsmmo.cdn;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

class CDNStateDownloadManifest implements ICDNState
{
    private CDNDownLoadManager dm;
    private boolean bEnd;
    private boolean bDownloadManifest;

    public boolean getEnd()
    {
        return bEnd;
    }

    public void onStart(CDNDownLoadManager downLoadManager)
    {
        dm = downLoadManager;
        bEnd = false;

        if(bDownloadManifest == false)
        {
            downLoadManager.initDownloadValue();
            bDownloadManifest = true;
        }

        bEnd = true;
    }
    public void onUpdate()
    {

    }

    public void onEnd()
    {
        // The reported number is the sum of both counts, e.g. 2 downloaded plus 1 current gives 3.
        int fileNum = dm.getCurrentDownloadedFileCount() + dm.getCurrentDownloadFileNum();
        ZalvovanS.getInstance().onCallPlatformFunc("SetCurrentDownloadFileNum", String.valueOf(fileNum));

        if( dm.hasCompleteManifestFileDownload() == false )
        {
            dm.resetVerifyData();
        }
        else
        {
            // Advancing the manifest and clearing the flag makes the next visit load fresh values.
            dm.setNextManifest();
            dm.reqChangeCDNState( EDownloadStatus.INIT);
            bDownloadManifest = false;
        }
    }

}
