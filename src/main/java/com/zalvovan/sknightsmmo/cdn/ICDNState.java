/*
 * State contract that is started with the download manager, updated and ended, and that reports
 * whether it has finished.
 */
package com.zalvovan.sknightsmmo.cdn;

interface ICDNState {
	abstract void onStart(CDNDownLoadManager context);

	abstract void onUpdate();

	abstract void onEnd();

	abstract boolean getEnd();
}
