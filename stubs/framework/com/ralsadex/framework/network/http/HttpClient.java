// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.network.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches a resource over HttpURLConnection (so the JVM's proxy settings apply) into a
 * ContentHandler, from a given position when the server honours a Range request.
 */
public class HttpClient {
	public static final int OK = 0;
	public static final int ERROR_URL = -1;
	public static final int ERROR_HTTP_STATUS = -2;
	public static final int ERROR_REFUSED = -3;
	public static final int ERROR_IO = -4;
	public static final int CANCELLED = -5;

	private static final int DEFAULT_TIMEOUT = 15000;
	/** a silent server is waited for in slices, so that a cancel is seen between them */
	private static final int READ_SLICE = 1000;

	private ContentHandler mHandler;
	private byte[] mPostData;
	private volatile boolean mCancelled;
	private long mPosition;

	public void setContentHandler(ContentHandler handler) {
		mHandler = handler;
	}

	/**
	 * A form body to send: the next fetch is a POST of it.
	 */
	public void setPostData(byte[] data) {
		mPostData = data;
	}

	/**
	 * Stops a running fetch within a read slice, also one waiting for data, and any later one of
	 * this client. The fetching thread closes its connection itself: a close from here would wait
	 * for the stream's lock, which a blocked read holds.
	 */
	public void cancel() {
		mCancelled = true;
	}

	/**
	 * Returns 0 on success, -5 when cancelled, another negative code on failure.
	 */
	public int fetchInternetResource(String url, long start, int timeout) {
		mPosition = start;
		int err;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
			connection.setReadTimeout(READ_SLICE);
			if (start > 0) {
				connection.setRequestProperty("Range", "bytes=" + start + "-");
			}
			if (mPostData != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = connection.getOutputStream();
				os.write(mPostData);
				os.close();
			}
			err = mCancelled ? CANCELLED : transfer(connection, start, timeout > 0 ? timeout : DEFAULT_TIMEOUT);
		} catch (IOException e) {
			err = mCancelled ? CANCELLED : ERROR_IO;
		} catch (IllegalArgumentException e) {
			err = ERROR_URL;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (mHandler != null) {
			mHandler.complete(err, (int) mPosition);
		}
		return err;
	}

	private int transfer(HttpURLConnection connection, long start, int timeout) throws IOException {
		int status = connection.getResponseCode();
		long total;
		if (status == HttpURLConnection.HTTP_PARTIAL) {
			String range = connection.getHeaderField("Content-Range");
			int slash = range == null ? -1 : range.lastIndexOf('/');
			total = slash < 0 ? start + connection.getContentLengthLong()
					: Long.parseLong(range.substring(slash + 1).trim());
		} else if (status == HttpURLConnection.HTTP_OK) {
			mPosition = 0;
			total = connection.getContentLengthLong();
		} else {
			return ERROR_HTTP_STATUS;
		}
		ContentHandler handler = mHandler;
		if (handler != null && !handler.prepare(mPosition, total)) {
			return mCancelled ? CANCELLED : ERROR_REFUSED;
		}
		InputStream is = connection.getInputStream();
		byte[] buffer = new byte[8192];
		int len;
		long silent = 0;
		while (true) {
			try {
				len = is.read(buffer);
			} catch (SocketTimeoutException e) {
				silent += READ_SLICE;
				if (mCancelled || silent >= timeout) {
					return mCancelled ? CANCELLED : ERROR_IO;
				}
				continue;
			}
			if (len == -1) {
				break;
			}
			silent = 0;
			mPosition += len;
			if (handler != null && !handler.handle(buffer, 0, len)) {
				return mCancelled ? CANCELLED : ERROR_REFUSED;
			}
		}
		if (mCancelled) {
			return CANCELLED;
		}
		// a body that ends before the announced size was broken off
		return total >= 0 && mPosition < total ? ERROR_IO : OK;
	}
}
