/*
 * Callbacks the update flow uses for the check interval, language choice, reporting a new version,
 * and exiting the app.
 */
package com.ralsadex.update.base;

public interface ConfigureListener {
	long getCheckTimeSpan();
	boolean isUseWebLanguage();
	void setNewVersion(boolean isLatest, NewVersionInfo info);
	void exitApp();
}
