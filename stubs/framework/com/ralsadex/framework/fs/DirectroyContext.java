// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.fs;

import android.content.Context;

/**
 * The application whose folder tree a DirectoryManager builds.
 */
public class DirectroyContext {
	private final Context mAppContext;

	public DirectroyContext(Context context) {
		mAppContext = context.getApplicationContext();
	}

	Context getContext() {
		return mAppContext;
	}
}
