// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.fs;

import java.io.File;

/**
 * The app's folder tree: a root in the app's own storage holding a "cache" folder.
 */
public class DirectoryManager {
	private static final String ROOT = "ralsadex";
	private static final String[] TYPES = { "cache" };

	private final File mRoot;

	public DirectoryManager(DirectroyContext context) {
		mRoot = new File(context.getContext().getFilesDir(), ROOT);
	}

	/**
	 * Creates the root and each typed folder; false when one can't be made.
	 */
	public boolean buildAndClean() {
		for (String type : TYPES) {
			File dir = new File(mRoot, type);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return false;
			}
		}
		return true;
	}

	public String getDirPath(String type) {
		for (String known : TYPES) {
			if (known.equals(type)) {
				return new File(mRoot, type).getAbsolutePath();
			}
		}
		return null;
	}
}
