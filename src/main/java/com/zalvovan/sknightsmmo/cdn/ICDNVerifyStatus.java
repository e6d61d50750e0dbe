/*
 * Callbacks for progress against a total, for completion with a status, chunk count and string
 * list, or for failure with a code and list.
 */
package com.zalvovan.sknightsmmo.cdn;

import java.util.ArrayList;

public interface ICDNVerifyStatus
{
	void onVerifyProgress(long progress, long totalSize);
	void onComplete(int Status, long totalChunkCount, ArrayList<String> freeArray);
	void onFail(int code, ArrayList<String> notFoundArray);
}
