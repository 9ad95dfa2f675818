/*
 * Contract for a blocking check for a newer version that can be cancelled.
 */
package com.ralsadex.update.base;

public interface IVersionDetector {
	CheckVersionResult checkNew();
	void cancel();
}
