/*
 * Per-file download bookkeeping; the chunk SparseArrays share one key, the chunk number, which
 * DownloadQueue.resetQueue and CDNUtil.findSameGUID read by.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.util.SparseArray;
import android.util.SparseIntArray;

import org.json.JSONArray;

class DownloadFileInfo {
    int maxFileReqCount;
    long fileSize;
    long totalChunkSize;

    long totalDownloadSize;

    String fileName;
    String fileHash;

    /**
     * SparseIntArray returns 0 for an absent key, so a missing chunk reads as offset 0 and size 0.
     */
    SparseIntArray chunkFileOffset = new SparseIntArray();
    SparseIntArray chunkFileSize = new SparseIntArray();
    SparseArray<String> chunkHash = new SparseArray<String>();
    SparseArray<String> chunkGUID = new SparseArray<String>();
    SparseArray<String> chunkDir = new SparseArray<String>();
    SparseArray<String> chunkFileDownloadURL = new SparseArray<String>();

    JSONArray chunkParts;

    boolean bForceUpdate = false;
}
