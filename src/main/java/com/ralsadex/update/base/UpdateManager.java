/*
 * Runs the app's self-update as a singleton: on a background thread it checks for a newer version,
 * asks the user to confirm, downloads the APK and starts installation. startUpgrade screens each
 * request (check interval, Wi-Fi, a run already going, network) and then starts the thread that
 * runs doUpgrade. doUpgrade's switch begins at the stored status and falls through every later
 * stage, so a resume goes straight to the download. The last known NewVersionInfo is kept in
 * memory and in a file in the cache directory; it is reloaded at construction and rewritten after
 * the check, the confirmation and the final download events. Download progress reaches the
 * notifiers through DownloadEvent subscriptions, and UpdateEvent and ExitEvent are published on
 * the NotificationCenter.
 */
package com.ralsadex.update.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.ralsadex.framework.fs.DirectoryManager;
import com.ralsadex.framework.log.NLog;
import com.ralsadex.framework.network.NetworkHelper;
import com.ralsadex.framework.notification.NotificationCenter;
import com.ralsadex.framework.notification.Subscriber;
import com.ralsadex.framework.util.FileUtils;
import com.ralsadex.framework.util.IOUtils;
import com.ralsadex.framework.util.PrefsUtils;
import com.ralsadex.update.BaseTracedService;
import com.ralsadex.update.DialogUpdateConfirmer;
import com.ralsadex.update.R;
import com.ralsadex.update.base.impl.ApkDownloader;
import com.ralsadex.update.base.impl.UCForceUpdateNotify;
import com.ralsadex.update.base.impl.UCNormalUpdateNotify;
import com.ralsadex.update.base.impl.UCTextTipDetector;
import com.ralsadex.update.base.impl.UCVersionDetector;
import com.ralsadex.update.dialog.ForceUpdateDialog;
import com.ralsadex.update.utils.AccountContext;
import com.ralsadex.update.utils.ContextUtils;
import com.ralsadex.update.utils.ExitEvent;
import com.ralsadex.update.utils.MetaUtils;
import com.ralsadex.update.utils.ServiceContext;
import com.ralsadex.update.utils.UrlConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 提供APP更新管理器，用于检测和下载更新文件，并安装
 */
public class UpdateManager {
	private final static String TAG = "UpdateManager";
	/** 更新方式：自动检测更新 */
	public final static int ACTION_AUTO = 0;
	/** 更新方式：手动更新检测和下载 */
	public final static int ACTION_MANUAL = 1;
	/** 更新方式：最后一次更新未完成，继续更新 */
	public final static int ACTION_RESUME = 2;

	/**
	 * The status values are listed in pipeline order, and doUpgrade relies on that order because
	 * its switch falls through from any starting status to every later stage.
	 */
	private final static int STATUS_NONE = 0;
	private final static int STATUS_CHECKING = 1;
	private final static int STATUS_CONFIRMING = 2;
	private final static int STATUS_DOWNLOADING = 3;
	private final static int STATUS_DOWNLOADED = 4;

	/**
	 * Header integer written first into the cache file; readStream rejects any file whose header
	 * does not equal it.
	 */
	private final static int UPDATE_NEW_VERSION = 2;

	/**
	 * Appended straight to the package name with no separator, so the cache file is "<cache
	 * dir>/<package>new_version".
	 */
	private final static String NEW_VERSION_CACHE = "new_version";

	Context mContext;

	Thread mUpdateThread;
	/** 下载器 */
	URLDownloader mDownloader;
	/** 版本检测器 */
	IVersionDetector mDetector;
	/** 确认器 */
	UpdateConfirmer mConfirmer;
	/** 当前的更新提醒器 */
	IUpdateNotify mUpdateNotify;
	/**
	 * Used instead of mUpdateNotify whenever an update's mode is UPDATE_MODE_FORCE.
	 */
	UCForceUpdateNotify mForceUpdateNotify;

	/** 正在更新标志, 将忽略继续更新的请求 */
	volatile boolean mUpdating;
	/** 更新动作 */
	volatile int mAction;
	/** 更新状态 */
	int mStatus = STATUS_NONE;
	/** 取消标志, 当被置位为真时, 放弃更新操作 */
	volatile boolean mCancelled;
	/** 上次检测更新的时间 */
	long mLastCheckUpdateTime = 0;
	/** 已经存在的之前的新版本信息 */
	NewVersionInfo mCachedVersionInfo;

	/**
	 * Cleared by mExitSubscriber, so the next getInstance call after an exit builds and
	 * initialises a fresh manager.
	 */
	private static UpdateManager instance = null;

	/**
	 * Only the context passed on the first call is used; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static UpdateManager getInstance(Context context) {
		if (instance == null) {
			synchronized (UpdateManager.class) {
				if (instance == null) {
					instance = new UpdateManager(context);
				}
			}
		}
		return instance;
	}

	private UpdateManager(Context context) {
		// Only the application context is stored, but init receives the caller's context, which
		// UCForceUpdateNotify gets as it is.
		mContext = context.getApplicationContext();
		this.init(context);
	}

	/**
	 * 设置升级更新状态
	 * 
	 * @param updating
	 */
	public synchronized void setmUpdating(boolean updating) {
		this.mUpdating = updating;
	}

	/**
	 * 获取升级更新状态
	 * 
	 * @return
	 */
	public synchronized boolean ismUpdating() {
		return mUpdating;
	}

	/**
	 * 初始化升级管理器参数
	 */
	private void init() {
		// Restores the time of the last confirmation so that the 24-hour auto-check interval holds
		// across process restarts.
		mLastCheckUpdateTime = PrefsUtils.loadPrefLong(mContext,
				"last_check_update_time", 0);
		NewVersionInfo versionInfo = new NewVersionInfo();
		// If the cache file is missing or invalid, clear() also resets the stored preferences so
		// that no stale update state remains.
		if (this.loadNewVersionInfo(versionInfo)) {
			mCachedVersionInfo = versionInfo;
		} else {
			clear();
		}

	}

	/**
	 * 设置更新确认器
	 */
	public void setUpdateConfirmer(UpdateConfirmer confirmer) {
		mConfirmer = confirmer;
	}

	/**
	 * 设置更新提醒器
	 */
	public void setUpdateNotify(IUpdateNotify notifier) {
		mUpdateNotify = notifier;
	}

	/**
	 * 是否有新版本
	 */
	public boolean hasNewVersion() {
		// A versionCode of 0 means no usable cached version. Example: cached 12 against installed
		// 11 returns true; cached 11 against installed 11 returns false.
		if (mCachedVersionInfo != null && mCachedVersionInfo.versionCode != 0) {
			int versionCode = mCachedVersionInfo.versionCode;
			PackageManager manager = mContext.getPackageManager();
			try {
				PackageInfo packageInfo = manager.getPackageInfo(
						mContext.getPackageName(), 0);// getPackageName()是你当前类的包名，0代表是获取版本信息
				int currentVersion = packageInfo.versionCode;
				if (versionCode > currentVersion) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return false;
	}

	public void setCustomerForceUpdateDialog(ForceUpdateDialog dialog) {
		if (dialog != null) {
			mForceUpdateNotify.setCustomerForceUpdateDialog(dialog);
		}
	}

	/**
	 * Cancels only the component that matches the current status. mDownloader is set to null
	 * before mCancelled is raised so a later cancel cannot reach the same downloader twice.
	 * doUpgrade resets mCancelled in its finally block.
	 */
	private void cancel() {
		if (mCancelled) {
			return;
		}

		int status = mStatus;
		IVersionDetector detector = mDetector;
		UpdateConfirmer confirmer = mConfirmer;
		URLDownloader downloader = mDownloader;
		mDownloader = null; // 重置下载器

		mCancelled = true;

		if (status == STATUS_CHECKING && detector != null) {
			detector.cancel();
		}

		if (status == STATUS_CONFIRMING && confirmer != null) {
			confirmer.cancel();
		}

		if (status == STATUS_DOWNLOADING && downloader != null) {
			downloader.cancel();
		}
	}

	/**
	 * 清空更新动作残留的数据
	 */
	public void clear() {
		// Sets the stored new-version code and confirm result back to defaults before the cache
		// file is deleted, so the preferences and the file stay in step.
		PrefsUtils.savePrefInt(mContext, "new_version", 0);
		PrefsUtils.savePrefBoolean(mContext, "update_confirm_result", false);

		ServiceContext context = ServiceContext.getInstance();
		DirectoryManager dir = (DirectoryManager) context
				.getSystemObject("dir");
		if (dir == null) {
			return;
		}

		String path = dir.getDirPath("cache");
		if (TextUtils.isEmpty(path)) {
			NLog.w(TAG, "not found cache directory");
			return;
		}

		path = path + File.separator + mContext.getPackageName()
				+ NEW_VERSION_CACHE;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns true only if the file has the right header and holds a package name, a positive
	 * versionCode and a download URL, the package matches this app and the version is newer than
	 * the one installed. In every other case the file is deleted so it is not loaded again.
	 */
	protected boolean loadNewVersionInfo(NewVersionInfo outVersionInfo) {
		ServiceContext context = ServiceContext.getInstance();
		DirectoryManager dir = (DirectoryManager) context
				.getSystemObject("dir");
		if (dir == null) {
			return false;
		}

		String path = dir.getDirPath("cache");
		if (TextUtils.isEmpty(path)) {
			NLog.w(TAG, "not found cache directory");
			return false;
		}
		Context appContext = context.getApplicationContext();
		path = path + File.separator + appContext.getPackageName()
				+ NEW_VERSION_CACHE;
		File file = new File(path);
		if (!file.exists()) {
			NLog.w(TAG, "none new version data");
			return false;
		}

		FileInputStream fis = null;
		BufferedInputStream bufStream = null;
		boolean ret = false;

		try {
			fis = new FileInputStream(file);
			bufStream = new BufferedInputStream(fis, 2048);

			ret = readStream(bufStream, outVersionInfo);

		} catch (FileNotFoundException e) {
			NLog.printStackTrace(e);
		} catch (IOException e) {
			NLog.printStackTrace(e);
		} finally {
			// The file stream is closed before the buffered stream that wraps it; the buffered
			// stream's own close then runs on a stream that is already closed.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

			if (bufStream != null) {
				try {
					bufStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (ret) {
			if (TextUtils.isEmpty(outVersionInfo.packageName)
					|| outVersionInfo.versionCode <= 0
					|| TextUtils.isEmpty(outVersionInfo.downloadUrl)) {
				NLog.w(TAG, "apkName or version or url is invalid");
				ret = false;
			} else if (!appContext.getPackageName().equals(
					outVersionInfo.packageName)) {
				NLog.w(TAG, "apkName(%s) not match the current app",
						outVersionInfo.packageName);
				ret = false;
			} else {
				PackageManager manager = appContext.getPackageManager();
				try {
					// If the package lookup fails, ret stays true and the cached info is accepted
					// without the version comparison.
					PackageInfo packageInfo = manager.getPackageInfo(appContext.getPackageName(), 0);// getPackageName()是你当前类的包名，0代表是获取版本信息
					int currentVersion = packageInfo.versionCode;
					// Example: cached versionCode 5 with 5 installed is rejected and the file
					// removed, because the update has already been applied.
					if (currentVersion >= outVersionInfo.versionCode) {
						NLog.w(TAG,
								"version code(%d) is lower than current version",
								outVersionInfo.versionCode);
						ret = false;
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}

		if (!ret) {
			file.delete();
		}

		return ret;
	}

	private boolean readStream(InputStream is, NewVersionInfo out)
			throws IOException {
		// Reads the header with the same flag that writeStream uses to write it; the two must stay
		// matched or every saved file will fail to load.
		int version = (int) IOUtils.readInt(is, true);
		if (version != UPDATE_NEW_VERSION) {
			NLog.w(TAG, "version(%d) not matched!", version);
			return false;
		}

		out.readFrom(is);

		return true;
	}

	/**
	 * Overwrites the whole cache file each time. It returns false without writing when the
	 * directory service or the cache path is unavailable.
	 */
	protected boolean saveNewVersionInfo(NewVersionInfo versionInfo) {
		NLog.v(TAG,"saveNewVersionInfo:" + versionInfo.updateMode
				+ ",currentSize:" + versionInfo.currentSize);
		ServiceContext context = ServiceContext.getInstance();
		DirectoryManager dir = (DirectoryManager) context
				.getSystemObject("dir");
		if (dir == null) {
			return false;
		}

		NLog.d(TAG, "check cache dictrory");
		String path = dir.getDirPath("cache");
		if (TextUtils.isEmpty(path)) {
			NLog.w(TAG, "not found cache directory");
			return false;
		}
		NLog.d(TAG, "cache dictrory path got");

		// Creates the cache directory when it is missing so that the FileOutputStream below can
		// open the file.
		File sdir = new File(path);
		if (!sdir.exists()) {
			FileUtils.mkdir(path);
		}

		NLog.d(TAG, "start save to file...");
		Context appContext = context.getApplicationContext();
		path = path + File.separator + appContext.getPackageName()
				+ NEW_VERSION_CACHE;
		File file = new File(path);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		boolean ret = false;

		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);

			ret = writeStream(bos, versionInfo);

		} catch (FileNotFoundException e) {
			NLog.printStackTrace(e);
		} catch (IOException e) {
			NLog.printStackTrace(e);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return ret;
	}

	private boolean writeStream(OutputStream os, NewVersionInfo versionInfo)
			throws IOException {

		IOUtils.writeInt(os, UPDATE_NEW_VERSION, true);
		versionInfo.writeTo(os);

		return true;
	}

	private void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * 开始更新处理
	 */
	public int startUpgrade(Activity activity, int action) {

		NLog.v(TAG, "startUpgrade action = %d", action);
		// Manual checks set boot_count to the configured limit plus one, and auto checks add one,
		// so later preloaded-device checks in confirm see the higher count.
		if(action == ACTION_MANUAL){
			int count= MetaUtils.getBootCountLimit(mContext);
			PrefsUtils.savePrefInt(mContext, "boot_count",count+1);
		}else if(action == ACTION_AUTO){
			int count= PrefsUtils.loadPrefInt(mContext, "boot_count",0);
			PrefsUtils.savePrefInt(mContext, "boot_count",count+1);
		}
		
		// The activity is set before any early return so that dialogs from a run already going
		// also use the newest activity.
		setActivity(activity);
		
		// 检测上次更新检查的时间
		if (action == ACTION_AUTO && mCachedVersionInfo != null
				&& mCachedVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
		} else if (action == ACTION_AUTO) {
			long currentTime = System.currentTimeMillis();
			// Example: with the default 86,400,000 ms span, an auto check ten hours after the last
			// confirmation returns IGNORE_AUTO_UPDATE.
			if (currentTime - mLastCheckUpdateTime < configureListener
					.getCheckTimeSpan()) {
				NLog.i(TAG, "auto upgrade too frequently");
				return UpdateError.IGNORE_AUTO_UPDATE;
			}
			if (!NetworkHelper.sharedHelper().isWifiActive()) {
				NLog.i(TAG, "wifi is not available");
				return UpdateError.IGNORE_AUTO_UPDATE;
			}
		}

		if (ismUpdating()) { // 正在更新则忽略更新
			NLog.w(TAG, "already updating...");
			// The action values are ordered AUTO < MANUAL < RESUME. A stronger request is merged
			// into the running one, for example turning a silent auto run into one that publishes
			// its result events.
			if (mAction < action) {
				mAction = action;
				return 0;
			}

			return UpdateError.ALREADY_UPDATING;
		}

		if (!NetworkHelper.sharedHelper().isNetworkAvailable()) {
			NLog.w(TAG, "network unavailable");
			if (action == ACTION_MANUAL) {
				tipMessage(mConfirmer, R.string.tip_network_error);
			}

			return -6;
		}

		mAction = action;

		NLog.i(TAG, "start upgrading...");
		setmUpdating(true);

		// RESUME with a cached version starts doUpgrade at the download stage, skipping the check
		// and the confirmation. Without a cached version it starts from the beginning.
		if (action == ACTION_RESUME && mCachedVersionInfo != null) {
			setStatus(STATUS_DOWNLOADING);
		} else {
			setStatus(STATUS_NONE);
		}
		Runnable upgradeAction = new Runnable() {
			@Override
			public void run() {
				if (configureListener.isUseWebLanguage()) {
					// 加载版本提醒语
					loadVersionTip();
				}

				int err = doUpgrade();
				// mAction is read after doUpgrade finishes, so an auto run raised to manual during
				// the run still publishes its result.
				if (mAction == ACTION_AUTO) { // 后台不发送事件
					return;
				}
				if (err == 0) {
					UpdateEvent event = new UpdateEvent();
					event.versionInfo = mCachedVersionInfo;
					event.event = UpdateEvent.UE_COMPLETE;
					NotificationCenter.defaultCenter().publish(event);
				} else {
					UpdateEvent event = new UpdateEvent();
					event.versionInfo = null;
					event.event = UpdateEvent.UE_FAIL;
					event.status = err;
					NotificationCenter.defaultCenter().publish(event);
				}
			}
		};

		Thread thread = new Thread(upgradeAction);
		thread.setName("update");
		mUpdateThread = thread;
		thread.start();

		return 0;
	}

	/**
	 * 停止更新操作
	 */
	public void stopUpgrade() {
		// Blocks the caller until the update thread ends, because the thread is joined after the
		// cancellation.
		NLog.v(TAG, "stopUpgrade");

		if (!ismUpdating()) {
			NLog.w(TAG, "not start updating...");
			return;
		}
		if (mConfirmer != null) {
			mConfirmer.cancelLoadingTip();
		}
		NLog.d(TAG, "stop upgrading...");

		Thread thread = mUpdateThread;
		cancel();

		mUpdateThread = null;
		// The interrupt wakes the worker if it is blocked. Calling this from the update thread
		// itself would make join wait on its own thread.
		if (thread != null && thread.isAlive()) {
			try {
				thread.interrupt();
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	void notifyNewVersion(NewVersionInfo versionInfo, int err) {
		UpdateEvent event = new UpdateEvent();
		event.event = UpdateEvent.UE_NEW_VERSION;
		event.versionInfo = versionInfo;
		event.status = err;

		NotificationCenter.defaultCenter().publish(event);
	}

	void notifyDownloadStart(NewVersionInfo versionInfo) {
		UpdateEvent event = new UpdateEvent();
		event.event = UpdateEvent.UE_DOWNLOAD_START;
		event.versionInfo = versionInfo;

		NotificationCenter.defaultCenter().publish(event);
	}

	// 以下是更新相关的模块
	/**
	 * 执行更新步骤 1, 检测新版本, 提示并确认 2, 下载新版本 3, 安装
	 * 
	 * 根据上次检测的情况, 忽略执行或继续执行
	 */
	private int doUpgrade() {
		// The stages below have no break statements on purpose: each finished stage falls into the
		// next. The finally block always clears the updating and cancelled flags, whether the run
		// returns normally, returns early or throws.
		setmUpdating(true);

		int status = mStatus;
		NewVersionInfo newVersionInfo = mCachedVersionInfo;
		try {
			switch (status) {
			case STATUS_NONE:
			case STATUS_CHECKING: {
				UpdateConfirmer confirmer = mConfirmer;

				// Every stage checks mCancelled first and returns -5, so a cancel takes effect at
				// the next stage boundary.
				if (mCancelled) {
					return -5;
				}

				if (mAction == ACTION_MANUAL && confirmer != null) {
					confirmer.cancelLoadingTip();
					confirmer.tipCheckingUpdate();
				}

				CheckVersionResult result = check();
				if (confirmer != null) {
					confirmer.cancelLoadingTip();
				}

				// When the server reports no update, the memory cache, the file and the
				// preferences are all cleared before the status is returned. Other errors return
				// without touching the cache.
				if (result.status != 0) {
					if (result.status == UpdateError.NO_NEED_UPGRADE
							|| result.status == UpdateError.NO_NEW_VERSION) {
						if (mAction == ACTION_MANUAL && confirmer != null) {
							confirmer.tipLatest();
						}
						// 删除缓存的新版本信息
						mCachedVersionInfo = null;
						clear();

						configureListener.setNewVersion(false, null);
						notifyNewVersion(null, result.status);
					}

					return result.status;
				}

				newVersionInfo = result.newVersionInfo;
				NLog.v(TAG,"checkSuccess,newVersionInfo.apkPath:"+ newVersionInfo.apkPath);
				// If the fresh result equals the cached one, copy is called with the cached
				// record. Otherwise clear() deletes the old cache file before the new info is
				// saved.
				if (newVersionInfo.equals(mCachedVersionInfo)) {
					newVersionInfo.copy(mCachedVersionInfo);
				} else {
					// 删除缓存的新版本信息
					clear();
				}
				mCachedVersionInfo = newVersionInfo;
				saveNewVersionInfo(mCachedVersionInfo);

				configureListener.setNewVersion(true, newVersionInfo);
				PrefsUtils.savePrefInt(mContext, "new_version",
						newVersionInfo.versionCode);

				notifyNewVersion(newVersionInfo, 0);
			}
			case STATUS_CONFIRMING: {
				if (mCancelled) {
					return -5;
				}

				// The info is saved again after confirmation so that lastConfirmStatus, set inside
				// confirm, is persisted.
				int ret = confirm(newVersionInfo);
				saveNewVersionInfo(newVersionInfo);

				// 强制更新时在确认更新中直接退出程序
				if (ret == UpdateConfirmer.UC_ERROR_DISAGREE) {

					// Declining a forced update publishes an exit event, which ends the app
					// through mExitSubscriber.
					if (newVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
						ExitEvent event = new ExitEvent();
						event.exitCause = ExitEvent.EE_REJECT_UPGRADE;

						NotificationCenter.defaultCenter().publish(event);
					}

					return UpdateError.NOT_AGREE;
				}

				// 取消更新
				if (ret == UpdateConfirmer.UC_ERROR_CANCEL) {
					return -5;
				}
			}

			case STATUS_DOWNLOADING: {
				if (mCancelled) {
					return -5;
				}

				NLog.v(TAG, "beginDownload,newVersionInfo.apkPath:"
						+ newVersionInfo.apkPath);
				// Any non-zero downloader result stops the pipeline and is returned as the upgrade
				// error.
				int err = download(newVersionInfo);
				if (err != 0) {
					return err;
				}
			}
			case STATUS_DOWNLOADED: {

				if (mCancelled) {
					return -5;
				}

				install(newVersionInfo);
				break;
			}
			default:
				throw new IllegalStateException("invalid status");
			}

		} finally {
			setmUpdating(false);
			mCancelled = false;
		}

		return 0;
	}

	private void tipMessage(UpdateConfirmer confirmer, int stringId) {
		if (confirmer != null) {
			confirmer.tipErrorMessage(mContext.getString(stringId));
		}
	}

	/**
	 * 确认是否更新
	 * 
	 * @return 返回确认结果: UC_ERROR_DISAGREE,不更新; UC_ERROR_CANCEL,取消; UC_ERROR_AGREE,立即更新或无需确认直接更新
	 */
	private int confirm(NewVersionInfo newVersionInfo) {
		// Agreement is automatic for the AUTO update mode and for resumed runs. Without a
		// confirmer the result is cancel.
		setStatus(STATUS_CONFIRMING);

		// 该更新模式无需确认即更新
		if (newVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_AUTO) {
			return UpdateConfirmer.UC_ERROR_AGREE;
		}

		// 继续更新无需确认
		if (mAction == ACTION_RESUME) {
			return UpdateConfirmer.UC_ERROR_AGREE;
		}

		if (mAction == ACTION_AUTO
				&& newVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_ASK) {
			// 是否预制机更新
			if (MetaUtils.isPreloaded(mContext)) {
				// On preloaded devices an automatic ASK update is offered only after
				// checkUpdateCount accepts the stored boot_count.
				if (!MetaUtils.checkUpdateCount(mContext,
						PrefsUtils.loadPrefInt(mContext, "boot_count", 0))) {
					NLog.i(TAG, "preloaded version,boot count:"
							+ PrefsUtils.loadPrefInt(mContext, "boot_count", 0)
							+ " is to low");
					return UpdateConfirmer.UC_ERROR_CANCEL;
				}
			}
		}

		UpdateConfirmer confirmer = mConfirmer;
		if (confirmer != null) {
			int err = confirmer.confirmUpdate(newVersionInfo);
			newVersionInfo.lastConfirmStatus = err;

			// After confirming a forced update the timestamp is set to 0, so the next auto start
			// is never throttled. Other modes record the current time, which starts the 24-hour
			// interval.
			if (newVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
				mLastCheckUpdateTime = 0;
				PrefsUtils.savePrefLong(mContext, "last_check_update_time",
						mLastCheckUpdateTime);
			} else {
				mLastCheckUpdateTime = System.currentTimeMillis();
				PrefsUtils.savePrefLong(mContext, "last_check_update_time",
						mLastCheckUpdateTime);
			}

			return err;
		}

		return UpdateConfirmer.UC_ERROR_CANCEL;
	}

	private IVersionTipDetector createVersionTipDetector() {
		return new UCTextTipDetector(mContext);
	}

	private IVersionDetector createVersionDetector() {
		return new UCVersionDetector(mContext);
	}

	private CheckVersionResult check() {
		NLog.v(TAG, "正在检测");

		setStatus(STATUS_CHECKING);

		IVersionDetector detector = createVersionDetector();
		if (detector == null) {
			throw new IllegalStateException("cannot create version detector");
		}
		// The detector is published while checkNew runs so that cancel() can reach it, and it is
		// cleared afterwards.
		mDetector = detector;
		CheckVersionResult result = detector.checkNew();
		mDetector = null;

		NLog.v("xu", "检测完成");
		return result;
	}

	/**
	 * 加载版本提醒语
	 */
	private void loadVersionTip() {
		String language = PrefsUtils.loadPrefString(mContext, "language", "");
		String lang = mContext.getResources().getConfiguration().locale
				.toString();

		// Tips are fetched only when no language is stored or the locale has changed. The language
		// is saved only when tip info came back, so a failed fetch is retried on the next run.
		if (TextUtils.isEmpty(language) || !language.equals(lang)) {
			IVersionTipDetector tipDetector = createVersionTipDetector();
			VersionTipResult versionTipResult = tipDetector.acceptVersionTip();
			if (versionTipResult.mVersionTipInfo != null) {
				PrefsUtils.savePrefString(mContext, "language", lang);
				PrefsUtils.savePrefString(mContext, "update_no_need",
						versionTipResult.mVersionTipInfo.update_no_need);
				PrefsUtils.savePrefString(mContext, "update_ask_tip",
						versionTipResult.mVersionTipInfo.update_ask_tip);
				PrefsUtils
						.savePrefString(
								mContext,
								"update_notification_tips",
								versionTipResult.mVersionTipInfo.update_notification_tips);
			}

			System.out.println(versionTipResult);
		}
	}

	private String getApkPath(String apkName) {
		DirectoryManager dm = (DirectoryManager) ServiceContext.getInstance()
				.getSystemObject("dir");
		// Without the directory service the APK goes to the root of external storage; otherwise it
		// goes to the cache directory, named after the package.
		if (dm == null) {

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ apkName
					+ ".apk";

			return path;
		} else {
			String path = dm.getDirPath("cache");

			path = path + File.separator + apkName
					+ ".apk";

			return path;
		}
	}

	/**
	 * Brings the saved download state into line with the file on disk before a resumed download. A
	 * missing file resets all counters.
	 */
	URLParams createURLParams(NewVersionInfo newVersionInfo) {
		if (!TextUtils.isEmpty(newVersionInfo.apkPath)) {
			File file = new File(newVersionInfo.apkPath);
			if (!file.exists()) {
				newVersionInfo.currentSize = 0;
				newVersionInfo.totalSize = 0;
				newVersionInfo.progress = 0;
			} else {
				long length = file.length();
				// Example: totalSize 1000 with a file of 400 bytes sets totalSize to 400 and
				// currentSize to 0. An equal size with currentSize at or above a positive total is
				// marked complete at 100.
				if (newVersionInfo.totalSize != length) {
					newVersionInfo.totalSize = length;
					newVersionInfo.currentSize = 0;
					newVersionInfo.progress = 0;
				} else if (newVersionInfo.currentSize >= newVersionInfo.totalSize
						&& newVersionInfo.totalSize > 0) {
					newVersionInfo.currentSize = newVersionInfo.totalSize;
					newVersionInfo.progress = 100;
				}
			}
		} else {
			newVersionInfo.apkPath = getApkPath(newVersionInfo.packageName);
			NLog.v(TAG,"newVersionInfo.apkPath:" + newVersionInfo.apkPath);
			newVersionInfo.totalSize = 0;
			newVersionInfo.currentSize = 0;
			newVersionInfo.progress = 0;
		}

		URLParams params = new URLParams();
		params.pathFile = new File(newVersionInfo.apkPath);
		NLog.v(TAG,"params.pathFile:" + params.pathFile.getAbsolutePath());
		params.totalSize = newVersionInfo.totalSize;
		params.currentSize = newVersionInfo.currentSize;
		// The tag carries the NewVersionInfo so that mDownloadSubscriber can update the same
		// object from download events.
		params.tag = newVersionInfo;
		params.url = newVersionInfo.downloadUrl;
		return params;
	}

	private URLDownloader createURLDownloader() {
		return new ApkDownloader();
	}

	private int download(NewVersionInfo newVersionInfo) {
		setStatus(STATUS_DOWNLOADING);

		// Subscribes before the download begins and unsubscribes only after download returns,
		// which covers the events published while the download runs.
		NotificationCenter.defaultCenter().subscriber(DownloadEvent.class,
				mDownloadSubscriber);

		URLParams params = createURLParams(newVersionInfo);

		URLDownloader downloader = createURLDownloader();
		if (downloader == null) {
			throw new IllegalStateException("cannot create downloader");
		}

		// Exposed while downloading so cancel() can stop it. STATUS_DOWNLOADED is set only on
		// success, so a failed run resumes at the download stage.
		mDownloader = downloader;
		int ret = downloader.download(params);

		NotificationCenter.defaultCenter().unsubscribe(DownloadEvent.class,
				mDownloadSubscriber);

		if (ret == 0) {
			setStatus(STATUS_DOWNLOADED);
		}

		mDownloader = null;
		return ret;
	}

	private void install(NewVersionInfo newVersionInfo) {
		ServiceContext serviceContext = ServiceContext.getInstance();
		Context context = serviceContext.getApplicationContext();

		// For forced updates an exit event is published after the installer is launched, so the
		// app shuts down.
		ContextUtils.install(context, newVersionInfo.apkPath);

		if (newVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
			ExitEvent event = new ExitEvent();
			event.exitCause = ExitEvent.EE_NORMAL;

			NotificationCenter.defaultCenter().publish(event);
		}
	}

	/**
	 * Start and progress events update the shared info only in memory. The info is saved to the
	 * cache file only on fail, complete or any other final event, so the next resume reads its
	 * counters from there.
	 */
	private Subscriber<DownloadEvent> mDownloadSubscriber = new Subscriber<DownloadEvent>() {

		@Override
		public void onEvent(DownloadEvent event) {
			NewVersionInfo versionInfo = (NewVersionInfo) event.params.tag;
			URLParams params = event.params;

			if (event.event == DownloadEvent.DE_PREPARE) {

				// 强制更新启动更新界面
				if (versionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
					// A forced update shows its blocking dialog at the prepare stage, before any
					// bytes arrive.
					mForceUpdateNotify.showForceUpdateDialog(versionInfo);
				}

			} else if (event.event == DownloadEvent.DE_START) {
				versionInfo.totalSize = params.totalSize;
				versionInfo.currentSize = params.currentSize;
				versionInfo.progress = event.extra;

				notifyDownloadStart(versionInfo);

				showProgressNotification(versionInfo, event.extra);
			} else if (event.event == DownloadEvent.DE_PROGRESS) {
				versionInfo.currentSize = params.currentSize;
				versionInfo.progress = event.extra;

				showProgressNotification(versionInfo, event.extra);

			} else {
				if (event.event == DownloadEvent.DE_FAIL) {
					int cause = event.extra;
					showError(versionInfo, cause);

				} else if (event.event == DownloadEvent.DE_COMPLETE) {
					versionInfo.currentSize = params.currentSize;
					versionInfo.progress = event.extra;

					showFinishNotification(versionInfo);
				}

				saveNewVersionInfo(versionInfo);
			}
		}
	};

	/**
	 * This and the next two methods send forced updates to mForceUpdateNotify and all others to
	 * mUpdateNotify, which may be unset, in which case nothing is shown.
	 */
	private void showError(NewVersionInfo versionInfo, int err) {
		if (versionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
			mForceUpdateNotify.showErrorNotification(versionInfo, err);
		} else {
			IUpdateNotify notify = mUpdateNotify;
			if (notify != null) {
				notify.showErrorNotification(versionInfo, err);
			}
		}
	}

	private void showProgressNotification(NewVersionInfo versionInfo,
			int progress) {
		if (versionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
			mForceUpdateNotify.showProgressNotification(versionInfo, progress);
		} else {
			IUpdateNotify notify = mUpdateNotify;
			if (notify != null) {
				notify.showProgressNotification(versionInfo, progress);
			}
		}
	}

	private void showFinishNotification(NewVersionInfo versionInfo) {
		if (versionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
			mForceUpdateNotify.showFinishNotification(versionInfo);
		} else {
			IUpdateNotify notify = mUpdateNotify;
			if (notify != null) {
				notify.showFinishNotification(versionInfo);
			}
		}
	}

	/**
	 * Event subscriptions, configuration, network listening, the confirmer and both notifiers are
	 * set up before the private init() loads the cache, so clear() and the later stages have what
	 * they need.
	 */
	public void init(Context context) {
		NotificationCenter.defaultCenter().subscriber(ExitEvent.class,
				mExitSubscriber);
		NotificationCenter.defaultCenter().subscriber(UpdateEvent.class,
				mUpdateSubscriber);

		NLog.setDebug(true, android.util.Log.VERBOSE);
		String pathString = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		// Logs the external storage root once at debug level.
		NLog.trace(android.util.Log.DEBUG, pathString);

		// 参数初始化
		UrlConfig.init(context.getApplicationContext());
		// 网络状态侦听
		NetworkHelper.sharedHelper().registerNetworkSensor(
				context.getApplicationContext());

		AccountContext.initInstance(context.getApplicationContext());

		// UC确认器
		DialogUpdateConfirmer confirmer = new DialogUpdateConfirmer();
		setUpdateConfirmer(confirmer);

		mForceUpdateNotify = new UCForceUpdateNotify(context);

		// UC通知栏提醒
		UCNormalUpdateNotify controller = new UCNormalUpdateNotify(
				context.getApplicationContext());
		setUpdateNotify(controller);

		this.init();
	}

	/**
	 * Registered for UpdateEvent but ignores every event.
	 */
	private Subscriber<UpdateEvent> mUpdateSubscriber = new Subscriber<UpdateEvent>() {

		@Override
		public void onEvent(UpdateEvent event) {
		}

	};

	// 系统退出事件的处理函数
	private Subscriber<ExitEvent> mExitSubscriber = new Subscriber<ExitEvent>() {

		@Override
		public void onEvent(ExitEvent event) {
			// Only a rejected forced upgrade stops running services; both exit causes then drop
			// the singleton, unsubscribe and call exitApp.
			if (event.exitCause == ExitEvent.EE_REJECT_UPGRADE)
				// 停止所有可能在运行的服务
				BaseTracedService.stopAllService();

			instance = null;
			
			NotificationCenter.defaultCenter().unsubscribe(ExitEvent.class,
					this);
			configureListener.exitApp();

		}
	};

	/**
	 * Default behaviour: the check span is 24 * 3600 * 1000 = 86,400,000 ms, web tips are always
	 * loaded, the new-version flag is ignored and exit ends the process.
	 */
	private ConfigureListener configureListener = new ConfigureListener() {

		@Override
		public void setNewVersion(boolean isHaveNewVersion,
				NewVersionInfo newVersionInfo) {
			// 设置是否有新版本
		}

		@Override
		public long getCheckTimeSpan() {
			// 检查更新设置
			return 24 * 3600 * 1000;
		}

		@Override
		public void exitApp() {
			// 重写退出方法
			UpdateManager.this.exit();
		}

		@Override
		public boolean isUseWebLanguage() {
			return true;
		}

	};

	/**
	 * 重写系统退出监听器
	 * 
	 * @param exitAppListener
	 */
	public void setExitAppListener(ConfigureListener exitAppListener) {
		// A null listener is ignored, so the default configuration stays in place.
		if (exitAppListener == null) {
			return;
		}
		configureListener = exitAppListener;
	}

	protected void exit() {
		// Ends the virtual machine and then, should that call return, kills the current process by
		// its own id.
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Forwards the activity that dialogs should use to the confirmer and the forced-update
	 * notifier, skipping whichever is not yet created.
	 */
	public void setActivity(Activity activity) {
		if (mConfirmer != null) {
			mConfirmer.setActivity(activity);
		}
		if (mForceUpdateNotify != null) {
			mForceUpdateNotify.setActivity(activity);
		}
	}
}
