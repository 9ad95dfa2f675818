/*
 * Contract for a blocking fetch of version tip texts that can be cancelled.
 */
package com.ralsadex.update.base;

public interface IVersionTipDetector {
	VersionTipResult acceptVersionTip();
	void cancel();
}
