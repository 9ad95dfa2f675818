/*
 * Downloads a URL into URLParams.pathFile with resume support and publishes each phase as a
 * DownloadEvent through the default NotificationCenter. download blocks: it checks any partial
 * file, percent-encodes the last URL segment, and lets HttpClient push the body into a
 * ResumableContentHandler, which preallocates the file, writes from the resume offset and updates
 * the shared params sizes. cancel, called while download blocks, sets a flag that handle and
 * download check and stops the client. The result is 0 on success, -1 for a URL without '/', -4 on
 * an exception, -5 when cancelled, or else the client's own code.
 */
package com.ralsadex.update.base.impl;

import com.ralsadex.framework.log.NLog;
import com.ralsadex.framework.network.HostNameResolver;
import com.ralsadex.framework.network.http.ContentHandler;
import com.ralsadex.framework.network.http.HttpClient;
import com.ralsadex.framework.notification.NotificationCenter;
import com.ralsadex.framework.util.FileUtils;
import com.ralsadex.update.base.DownloadEvent;
import com.ralsadex.update.base.URLDownloader;
import com.ralsadex.update.base.URLParams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

public class ApkDownloader implements URLDownloader {
	private static final String TAG = "ApkDownloader";

	/**
	 * One client per downloader; cancel stops whatever request it is running.
	 */
	HttpClient mClient = new HttpClient();
	/**
	 * Set by cancel and cleared at the end of every download, so a cancel affects only the run in
	 * progress.
	 */
	boolean mCancelled;
	boolean mDownloading;
	
	/**
	 * 待下载参数
	 */
	URLParams mParams;

	@Override
	public void cancel() {
		mCancelled = true;
		mClient.cancel();
	}

	/**
	 * Publishes DE_PREPARE first; after the fetch, this method publishes exactly one final cancel,
	 * complete or fail event, besides any events the handler publishes during the transfer.
	 */
	@Override
	public int download(URLParams params) {
		mDownloading = true;
		mParams = params;
		onDownloadPrepare();

		// 结果代码
		int err = 0;

		File file = mParams.pathFile;
		// A missing target file invalidates the remembered sizes, so the fetch starts at byte 0
		// and does not request a resume offset the file cannot hold.
		if (!file.exists()) {
			mParams.currentSize = 0;
			mParams.totalSize = 0;
		}

		boolean alreadyDownloaded = false;
		// Equal, positive sizes mean an earlier run finished. Example: totalSize and currentSize
		// both 5,000,000 with a 5,000,000-byte file skip the network and report success; the same
		// sizes with a 4,000,000-byte file delete it and restart from 0.
		if (mParams.currentSize == mParams.totalSize
				&& mParams.totalSize > 0) {
			if (file.length() == mParams.totalSize) {
				// 已经下载完成了
				err = 0;
				alreadyDownloaded = true;
			} else {
				// 大小错误，失败了。
				if (file.exists()){
					file.delete();
				}
				mParams.currentSize = 0;
				mParams.totalSize = 0;
			}
		}

		if (!alreadyDownloaded) {
			// A fresh handler for each run, so its file handle and counters never carry over from
			// an earlier download.
			mClient.setContentHandler(new ResumableContentHandler());
			// A cancel that arrives before the fetch skips the network entirely.
			if (wasCancelled()) {
				err = -5; // 用户取消
			} else {
				try {

					String paramUrl = params.url;
					System.out.println("文件paramUrl:" + paramUrl);

					// Only the last path segment is percent-encoded, so the scheme, host and
					// directory slashes stay intact.
					int idx = paramUrl.lastIndexOf("/");
					if (idx == -1) {
						// URL 不对
						err = -1;
					} else {
						String param = paramUrl.substring(idx + 1);
						String prefix = paramUrl.substring(0, idx + 1);

						String url = prefix + URLEncoder.encode(param, "UTF-8");
						// URLEncoder uses form encoding, which turns spaces into '+' and a literal
						// '+' into %2B, so this replace touches only spaces. Example: .../dir/my
						// app.apk becomes .../dir/my%20app.apk.
						url = url.replaceAll("\\+", "%20");

						url = HostNameResolver.resovleURL(url);
						// Starts the request at params.currentSize, so a partial file resumes
						// where the handler last wrote; the client's return value becomes the
						// result code.
						err = mClient.fetchInternetResource(url,
								params.currentSize, -1);
					}

				} catch (Exception e) {
					NLog.printStackTrace(e);

					// Any exception, including one from encoding or host resolution, maps to -4.
					err = -4;
				}
			}
		}

		// The cancel flag takes priority over err, so a cancelled run publishes a cancel event
		// whatever code the client returned.
		if (wasCancelled()) {
			onDownloadCancel();
		} else {
			onComplete(err);
		}
		// Reset here so the next download starts uncancelled.
		mCancelled = false;
		mDownloading = false;

		return err;
	}

	/**
	 * Maps a result code to one event: -5 to a cancel, 0 to DE_COMPLETE, and any other code to
	 * DE_FAIL carrying that code.
	 */
	private void onComplete(int cause) {
		NLog.v(TAG, "onComplete cause = %d", cause);
		if (cause == -5) {
			onDownloadCancel();
		} else if (cause == 0) {
			onDownloadOver();
		} else {
			onDownloadError(cause);
		}
	}

	/**
	 * Receives the HTTP body from HttpClient: prepare sets up the file, handle writes each chunk,
	 * and complete closes the file.
	 */
	private class ResumableContentHandler implements ContentHandler {

		File mCacheFile;
		RandomAccessFile mAccessFile;

		long mCurrentLength = 0;
		long mTotalLength = 0;
		/**
		 * Starts at 0, so the first chunk written always publishes a progress event.
		 */
		long lastUpdateTime = 0;

		/**
		 * Closes and drops the file handle when the transfer ends and does nothing if prepare
		 * never opened one; the file itself stays on disk.
		 */
		@Override
		public void complete(int cause, int curpos) {
			NLog.v(TAG, "complete cause = %d, length = %d", cause, curpos);

			if (mAccessFile != null) {
				try {
					mAccessFile.close();
				} catch (IOException e) {
					NLog.printStackTrace(e);
				}
				mAccessFile = null;
				NLog.d(TAG, "cache file path: %s ", mCacheFile.getName());
				mCacheFile = null;
			}
		}

		/**
		 * Writes each chunk at the current file position and advances both the local count and
		 * mParams.currentSize. It returns false to stop the transfer on cancel, or on a write
		 * error, which publishes DE_FAIL with ERROR_FILE_IO. With no open file or an empty chunk
		 * it writes nothing and returns true.
		 */
		@Override
		public boolean handle(byte[] datas, int offset, int len) {

			if (mAccessFile != null && len > 0) {
				try {
					mAccessFile.write(datas, offset, len);
					mCurrentLength += len;
					mParams.currentSize = mCurrentLength;

					// Computed in long before the cast, so a large file does not overflow.
					// Example: 3,000,000 of 4,000,000 bytes gives 75.
					int progress = (int) (mCurrentLength * 100 / mTotalLength);

					long currentTime = System.currentTimeMillis();
					// Progress events are limited to one per 1000 ms; chunks in between only
					// update the sizes.
					if (currentTime - lastUpdateTime >= 1000) {
						onDownloadProgress(progress);
						lastUpdateTime = currentTime;
					}

					return !wasCancelled();

				} catch (IOException e) {
					onDownloadFileError();
					return false;
				}
			}

			return true;
		}

		@Override
		public boolean prepare(long curpos, long total) {

			// A total of 204,800 bytes (200 * 1024) or less is refused; returning false leaves no
			// file open, so handle discards the body.
			NLog.v(TAG, "prepare total = %d, curpos = %d", total, curpos);

			// 不大于 200K 直接返回
			if (total <= 200 * 1024) {
				return false;
			}

			// 创建文件
			String path = mParams.pathFile.getAbsolutePath();
			mCacheFile = new File(path);
			// The target is preallocated to the full total; an existing file of a different length
			// is deleted and recreated, so bytes from a file of another size are never kept.
			if (!mCacheFile.exists()) {
				try {
					FileUtils.createEmptyFile(mCacheFile.getAbsolutePath(),
							total);
				} catch (Exception e) {
					NLog.printStackTrace(e);
					onDownloadFileError();
					return false;
				}

			} else if (mCacheFile.length() != total) {
				mCacheFile.delete();
				try {
					FileUtils.createEmptyFile(mCacheFile.getAbsolutePath(),
							total);
				} catch (Exception e) {
					NLog.printStackTrace(e);
					onDownloadFileError();
					return false;
				}
			}

			try {
				mAccessFile = new RandomAccessFile(mCacheFile, "rw");
				// Seeking to curpos puts the next write at the offset the request started from,
				// and the counters restart from the same point.
				mAccessFile.seek(curpos);
				mCurrentLength = curpos;
				mTotalLength = total;
				mParams.totalSize = mTotalLength;
				mParams.currentSize = mCurrentLength;

				// DE_START carries the resume percentage; for example, curpos 1,000,000 of
				// 4,000,000 gives 25.
				onDownloadStart();
				return true;

			} catch (IOException e) {
				NLog.printStackTrace(e);
				onDownloadFileError();
				return false;
			}
		}
	}

	void onDownloadStart() {
		int progress = 0;

		// Avoids dividing by zero while no total is known.
		if (mParams.totalSize > 0) {
			progress = (int) (mParams.currentSize * 100 / mParams.totalSize);
		}
		notifyDownloadEvent(DownloadEvent.DE_START, progress);
	}

	void onDownloadPrepare() {
		notifyDownloadEvent(DownloadEvent.DE_PREPARE, 0);
	}

	/**
	 * A cancel is published as DE_FAIL with extra -5, the same code that download returns.
	 */
	void onDownloadCancel() {
		notifyDownloadEvent(DownloadEvent.DE_FAIL, -5);
	}

	void onDownloadProgress(int progress) {
		notifyDownloadEvent(DownloadEvent.DE_PROGRESS, progress);
	}

	void onDownloadError(int cause) {
		notifyDownloadEvent(DownloadEvent.DE_FAIL, cause);
	}

	/**
	 * File problems are reported as DE_FAIL with extra ERROR_FILE_IO.
	 */
	void onDownloadFileError() {
		onDownloadError(DownloadEvent.ERROR_FILE_IO);
	}

	void onDownloadOver() {
		notifyDownloadEvent(DownloadEvent.DE_COMPLETE, 0);
	}

	private void notifyDownloadEvent(int status, int extra) {
		DownloadEvent event = new DownloadEvent();
		event.event = status;
		// Listeners receive the live mParams object, so the sizes they read keep changing as the
		// handler writes.
		event.params = mParams;
		event.extra = extra;
		NotificationCenter.defaultCenter().publish(event);
	}

	private boolean wasCancelled() {
		return mCancelled;
	}
}
