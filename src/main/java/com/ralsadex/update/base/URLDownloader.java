/*
 * Contract for downloading what URLParams describes; it returns an int result code and can be
 * cancelled.
 */
package com.ralsadex.update.base;

public interface URLDownloader {
	int download(URLParams params);
	void cancel();
}
