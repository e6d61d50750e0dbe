/*
 * One chunk request copied from a DownloadFileInfo: resetQueue loads the offset, length, hash,
 * GUID and URL for one chunk number and clears bFromInstalledPak.
 */
package com.zalvovan.sknightsmmo.cdn;

class DownloadQueue implements Cloneable {
    int downloadNumber;
    int startOffset;
    int chunkLength;
    String hash;
    String guid;
    String urlPath;

    boolean bFromInstalledPak;

    /**
     * The field-by-field copy from super.clone() gives independent ints, and the Strings it shares
     * are immutable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Keys missing from info give 0 for offset and length and null for the strings.
     */
    void resetQueue( int totalDownloadNumber , DownloadFileInfo info ) {
        downloadNumber = totalDownloadNumber;
        startOffset = info.chunkFileOffset.get( totalDownloadNumber );
        chunkLength = info.chunkFileSize.get( totalDownloadNumber );
        hash = info.chunkHash.get( totalDownloadNumber );
        guid = info.chunkGUID.get( totalDownloadNumber );
        urlPath = info.chunkFileDownloadURL.get( totalDownloadNumber );
        bFromInstalledPak = false;
    }
}
