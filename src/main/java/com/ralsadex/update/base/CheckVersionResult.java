/*
 * Carries the outcome of a version check: the async event fields plus the info of the version
 * found.
 */
package com.ralsadex.update.base;

import com.ralsadex.update.http.AsyncDataEvent;

public class CheckVersionResult extends AsyncDataEvent {
	public NewVersionInfo newVersionInfo;
}
