/*
 * Runs one update check. A JsonLoader drives a UCUpdateProvider that is created with the fixed
 * account name "account". checkNew returns a result with status -6 at once when load() reports
 * false, and otherwise returns what the provider's waitForResult yields. cancel goes through the
 * loader.
 */
package com.ralsadex.update.base.impl;

import android.content.Context;

import com.ralsadex.framework.log.NLog;
import com.ralsadex.update.base.CheckVersionResult;
import com.ralsadex.update.base.IVersionDetector;
import com.ralsadex.update.http.JsonLoader;

public class UCVersionDetector implements IVersionDetector {
	UCUpdateProvider mProvider;
	JsonLoader mJsonLoader;
	
    private static final String TAG="UCVersionDetector";

	public UCVersionDetector(Context ctx) {
		mProvider = new UCUpdateProvider(ctx, "account");
		mJsonLoader = new JsonLoader(mProvider);
	}

	@Override
	public CheckVersionResult checkNew() {
		if (!mJsonLoader.load()) {
			NLog.w(TAG,"no available network");
			CheckVersionResult r = new CheckVersionResult();
			r.status = -6;
			return r;
		}

		return mProvider.waitForResult();
	}

	@Override
	public void cancel() {
		mJsonLoader.cancel();
	}
}
