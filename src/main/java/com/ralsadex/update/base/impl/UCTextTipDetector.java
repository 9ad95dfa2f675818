/*
 * Fetches version tip texts through a JsonLoader fed by UCTextTipProvider and returns them
 * synchronously. acceptVersionTip starts the load and then blocks in the provider's waitForResult;
 * cancel stops the loader.
 */
package com.ralsadex.update.base.impl;

import android.content.Context;

import com.ralsadex.framework.log.NLog;
import com.ralsadex.update.base.IVersionTipDetector;
import com.ralsadex.update.base.VersionTipResult;
import com.ralsadex.update.http.JsonLoader;

public class UCTextTipDetector implements IVersionTipDetector {

	private static final String TAG = "UCVersionDetector";
	UCTextTipProvider mProvider;
	JsonLoader mJsonLoader;

	public UCTextTipDetector(Context context) {
		mProvider = new UCTextTipProvider(context);
		mJsonLoader = new JsonLoader(mProvider);
	}

	@Override
	public VersionTipResult acceptVersionTip() {
		// When load returns false, the method returns at once with status -6 and does not wait on
		// the provider.
		boolean bConnected = mJsonLoader.load();
		if (!bConnected) {
			NLog.w(TAG, "no available network");
			VersionTipResult result = new VersionTipResult();
			// 无可用网络
			result.status = -6;
			return result;
		}
		// Blocks until the provider delivers its result.
		return mProvider.waitForResult();
	}

	@Override
	public void cancel() {
		mJsonLoader.cancel();
	}

}
