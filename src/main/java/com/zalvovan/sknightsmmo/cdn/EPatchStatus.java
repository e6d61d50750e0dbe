package com.zalvovan.sknightsmmo.cdn;

public enum EPatchStatus {
	Queued(0),                         ///< This job is waiting to begin.
	Initializing(1),					///< Any necessary housekeeping is being performed before the manifest download occurs.
	Resuming(2),						///< A build install process is resuming over the existing chunk files.
	Downloading(3),					///< In the process of downloading the newest manifest file for the chosen build.
	Installing(4),						///< The chunks for the build to install are being downloaded (or read for reuse).
	MovingToInstall(5),				///< Staging build files are being moved to install directory.
	SettingAttributes(6),				///< Files with attributes are being assigned those attributes.
	BuildVerification(7),				///< The downloaded build is being verified through hash checks.
	CleanUp(8),						///< Temporary files are being removed.
	PrerequisitesInstall(9),			///< The install prerequisites are being installed
	Completed(10),						///< The build install has completed.
	Paused(11),							///< The installation has been paused.
	NUM_PROGRESS_STATES(12),
	Failed(13),
	TotalFile(10000),
	VerifyChunk(10001),
	VerifyPak(10002),
	VerifyInstallPak(10003),
	Decompress(10004),
	DownloadBackGround(10005),
	;

	private int value;
	private EPatchStatus(int value)
	{
		this.value = value;
	}
	public int getValue() { return value; }
}
