// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

	public static boolean mkdir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Creates a file of the given length, making its folders as needed.
	 */
	public static void createEmptyFile(String path, long size) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !mkdir(parent.getAbsolutePath())) {
			throw new IOException("cannot create folder " + parent);
		}
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.setLength(size);
		} finally {
			raf.close();
		}
	}
}
