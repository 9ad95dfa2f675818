/*
 * A download request plus its resume state: the source URL, the target file, and byte counts that
 * are updated as data arrives.
 */
package com.ralsadex.update.base;

import java.io.File;

public class URLParams {
	public String url;
	public Object tag;
	public File pathFile;
	public long totalSize;
	public long currentSize;
}
