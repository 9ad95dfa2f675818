/*
 * Event published during a download: event holds a DE_ phase code, and extra holds a percentage or
 * an error code.
 */
package com.ralsadex.update.base;

public class DownloadEvent {
	public static final int DE_PREPARE = 0;
	public static final int DE_START = 1;
	public static final int DE_PROGRESS = 2;
	public static final int DE_FAIL = 3;
	public static final int DE_COMPLETE = 4;
	
	public static final int ERROR_FILE_IO = 100001;

	public int event;
	public URLParams params;
	public int extra;
}
