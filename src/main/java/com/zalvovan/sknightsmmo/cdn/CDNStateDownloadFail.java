/*
 * Failure state: zeroes the progress display and re-reports the error already stored in the
 * manager. getEnd always returns false.
 */
package com.zalvovan.sknightsmmo.cdn;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

class CDNStateDownloadFail implements ICDNState
{
    public boolean getEnd()
    {
        return false;
    }
    public void onStart(CDNDownLoadManager downLoadManager)
    {
        ZalvovanS.getInstance().onCallPlatformFunc("SetTotalDownloadSize", String.valueOf(0));
        ZalvovanS.getInstance().onCallPlatformFunc("UpdateDownloadStatus", String.valueOf(0));
        // The stored error is passed back so the manager reports it again on entering this state.
        downLoadManager.setDownloadError(downLoadManager.getDownloadError());
    }
    public void onUpdate() {}
    public void onEnd() {}
}
