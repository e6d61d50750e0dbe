/*
 * Record of a failed download: its source URL, save path and retry time.
 */
package com.zalvovan.sknightsmmo.cdn;

class FailDownloadList
{
	String URL;
	String saveFilePath;
	long retryTime;
}
