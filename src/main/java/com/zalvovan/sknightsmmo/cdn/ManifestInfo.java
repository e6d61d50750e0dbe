/*
 * Per-download state: the URL and size, the installed and remote manifests with their file maps, a
 * patch list, the CDN version, an order, retain counts by name, a revision and a patch flag.
 */
package com.zalvovan.sknightsmmo.cdn;

import java.util.ArrayList;
import java.util.HashMap;

public class ManifestInfo {
	String downloadURL;
	long dnSize;
	ManifestData installManifest;
	ManifestData remoteManifest;
	String srcDir;
	HashMap<String, DownloadFileInfo> installFileList;
	HashMap<String, DownloadFileInfo> remoteFileList;
	ArrayList<String> patchListArray;
	String cdnver;
	int order;
	HashMap<String, Integer> retainCount;
	int revision;
	boolean bPatchProcess;
}
