/*
 * Result codes that say why an update did not go ahead; NONE means no error.
 */
package com.ralsadex.update.base;

public class UpdateError {
	public static final int NONE = 0;
	public static final int NO_NEW_VERSION = 1;
	public static final int NO_NEED_UPGRADE = 2;
	public static final int NOT_AGREE = 3;
	public static final int ALREADY_UPDATING = 4;
	public static final int IGNORE_AUTO_UPDATE = 5;
}
