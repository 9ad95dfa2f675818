/*
 * Update-flow event: event holds a UE_ code, status a result code, and versionInfo the version it
 * concerns.
 */
package com.ralsadex.update.base;

public class UpdateEvent {
	public static final int UE_COMPLETE = 1;
	public static final int UE_NEW_VERSION = 2;
	public static final int UE_DOWNLOADING = 3;
	public static final int UE_FAIL = 4;
	public static final int UE_DOWNLOAD_START = 5;
	public int event;
	public int status;
	public NewVersionInfo versionInfo;
}
