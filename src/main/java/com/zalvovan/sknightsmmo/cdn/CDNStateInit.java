/*
 * Opening state: sets the display to Initializing, creates the OkHttp client once per instance and
 * ends at once. onEnd goes to DOWNLOAD_MANIFEST while the manager has another manifest, otherwise
 * to DOWNLOAD_END.
 */
package com.zalvovan.sknightsmmo.cdn;

class CDNStateInit implements ICDNState
{
    private CDNDownLoadManager dm;
    /**
     * Persists across re-entry so the HTTP client is built only on the first onStart.
     */
    private boolean bInit = false;
    private boolean bEnd;

    public boolean getEnd()
    {
        return bEnd;
    }

    public void onStart(CDNDownLoadManager downLoadManager)
    {
        dm = downLoadManager;
        bEnd = false;
        initCDNDownload();
    }

    public void onUpdate(){}

    public void onEnd()
    {
        EDownloadStatus status = EDownloadStatus.DOWNLOAD_END;

        if(dm.hasNextManifest())
            status = EDownloadStatus.DOWNLOAD_MANIFEST;

        dm.reqChangeCDNState( status);
    }

    private void initCDNDownload()
    {
        dm.updateDisplayStatus(EPatchStatus.Initializing);
        if(bInit == false)
        {
            dm.initOkHttpClient();
            bInit = true;
        }

        bEnd = true;
    }


}
