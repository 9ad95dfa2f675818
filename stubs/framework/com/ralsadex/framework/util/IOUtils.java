// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Numbers of a given width in either byte order, and zero-terminated strings, on streams.
 */
public class IOUtils {

	public static long readInt(InputStream is, boolean bigEndian) throws IOException {
		return readNumber(is, 4, bigEndian);
	}

	public static void writeInt(OutputStream os, long value, boolean bigEndian) throws IOException {
		writeNumber(os, value, 4, bigEndian);
	}

	public static long readShort(InputStream is, boolean bigEndian) throws IOException {
		return readNumber(is, 2, bigEndian);
	}

	public static void writeShort(OutputStream os, long value, boolean bigEndian) throws IOException {
		writeNumber(os, value, 2, bigEndian);
	}

	/**
	 * Reads a signed number of the given width in bytes.
	 */
	public static long readNumber(InputStream is, int bytes, boolean bigEndian) throws IOException {
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			long b = readByte(is);
			value |= b << (8 * (bigEndian ? bytes - 1 - i : i));
		}
		int unused = 64 - 8 * bytes;
		return (value << unused) >> unused;
	}

	public static void writeNumber(OutputStream os, long value, int bytes, boolean bigEndian) throws IOException {
		for (int i = 0; i < bytes; i++) {
			os.write((int) (value >> (8 * (bigEndian ? bytes - 1 - i : i))) & 0xff);
		}
	}

	public static String readCString(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = readByte(is)) != 0) {
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), charset);
	}

	/**
	 * Writes the string and a terminating zero; null is written as an empty string.
	 */
	public static void writeCString(OutputStream os, String value, String charset) throws IOException {
		if (value != null) {
			os.write(value.getBytes(charset));
		}
		os.write(0);
	}

	private static int readByte(InputStream is) throws IOException {
		int b = is.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
