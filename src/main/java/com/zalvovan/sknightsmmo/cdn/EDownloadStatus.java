/*
 * Stages a download can be in, ending in either an end or a failure state.
 */
package com.zalvovan.sknightsmmo.cdn;

enum EDownloadStatus {
    NONE,
    INIT,
    DOWNLOAD_MANIFEST,
    VERIFY_CHUNK,
    DOWNLOAD,
    INSTALL,
    DOWNLOAD_END,
    DOWNLOAD_FAIL,

    ;
}
