package com.zalvovan.sknightsmmo.cdn;

enum EBuildPatchInstallError
{
	NoError(0),	// no error
	DownloadError(1),	///< Failed to download one or more patch files from the server.
	FileConstructionFail(2),	///< Failed to construct the new build.
	MoveFileToInstall(3),	///< Failed to move the newly constructed build to the installation directory.
	BuildVerifyFail(4),	///< The newly installed build failed verification.
	ApplicationClosing(5),	///< The install was cancelled by the application closing.
	ApplicationError(6),	///< The install was cancelled by the application.
	UserCanceled(7),	///< The install was cancelled by the user
	PrerequisiteError(8),	///< There was an error running the prerequisites installer.
	InitializationError(9),	///< There was an error during initialization of the install.
	PathLengthExceeded(10),	///< This install would exceed the maximum path length.
	OutOfDiskSpace(11),
	NumInstallErrors(12),

	AddManifestFail(10000),
	ManifestJsonParsingError(10001),
	ConfigFileError(10002),
	SaveFileError(10003),

	DownloadURLNull(20000),
	OriginalRequestDownloadURLNull(20001),
	OverReDownloadRequstError(20002),
	HttpRequestTimeOutError(20003),
	HttpTimeOutFromNetworkLiveThread(20004),
	OverReDownloadRequestChunkFileError(20005),
	DownloadURLOrGetFileNameNotFoundError(20006),
	AllDownloadNotCompleteError(20007),

	ChunkFileInfoNotFoundError(30000),
	CreatePakFileFailError(30001),
	FileHandleNotCreateError(30002),
	PakFileHandleHasError(30003),
	CreateDirectoryFailError(30004),
	CreatePakMoveToResultURLFailed(30005),
	RemovePatchingStagingFileError(30006),
	RemovePreviousFileError(30007),
	ChunkFileNameNotFoundFromArray(30008),


	;

	private final int value;

	private EBuildPatchInstallError (int value) {
		this.value = value;
	}

	public int getValue() { return value; }
}
