/*
 * Receives reports for a version: download finished, download failed with a code, and percentage
 * progress.
 */
package com.ralsadex.update.base;

public interface IUpdateNotify {
	void showFinishNotification(NewVersionInfo info);
	void showErrorNotification(NewVersionInfo info, int err);
	void showProgressNotification(NewVersionInfo info, int progress);
}
