/*
 * Gathers device, app, locale, meta-data and network details as GET parameters for the
 * update-check URL. From the JSON reply it then decides whether a newer build of this same package
 * is on offer. getParams records the installed versionCode in mCurrentVersion and parse compares
 * against it, so getParams must run before parse. parse keeps an accepted NewVersionInfo in
 * mNewVersionInfo, and onSuccess passes it on in a CheckVersionResult with status 0. onCancel uses
 * status -5 and onError passes its code through.
 */
package com.ralsadex.update.base.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralsadex.framework.log.NLog;
import com.ralsadex.framework.util.DeviceManager;
import com.ralsadex.update.base.CheckVersionResult;
import com.ralsadex.update.base.NewVersionInfo;
import com.ralsadex.update.base.UpdateError;
import com.ralsadex.update.http.SyncProvider;
import com.ralsadex.update.utils.ContextUtils;
import com.ralsadex.update.utils.UrlConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UCUpdateProvider extends SyncProvider<CheckVersionResult> {
	
	private static final String TAG = "UCUpdateProvider";

	Context mContext;
	String mAccountName;
	/**
	 * Set only by parse, and only when the offered versionCode is higher than mCurrentVersion.
	 */
	NewVersionInfo mNewVersionInfo;
	/**
	 * Filled in by getParams. If the package lookup fails it stays 0, and then any positive server
	 * versionCode counts as newer.
	 */
	int mCurrentVersion;

	public UCUpdateProvider(Context ctx, String account) {
		//构造函数
		mContext = ctx;
		mAccountName = account;
	}

	@Override
	public String getURL() {
		return UrlConfig.getUpdateVersionURL();
	}

	@Override
	public boolean supportPost() {
		return false;
	}

	@Override
	public Map<String, String> getParams() {
		//收集请求参数
		Map<String, String> map = new HashMap<String, String>();

		//获取运营商的信息
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		map.put("packageName", mContext.getPackageName());
		map.put("imsi", tm.getSubscriberId());
		map.put("imei", tm.getDeviceId());
		map.put("model", Build.MODEL);

		//获取语言信息
		String lang = mContext.getResources().getConfiguration().locale
				.toString();
		map.put("language", lang);

		//获取区域信息
		String region = ContextUtils.getMetaData(mContext, "REGION");
		map.put("region", region);

		//添加渠道信息
		String channel = ContextUtils.getMetaData(mContext, "CHANNEL");
		// The channel meta-data value is sent under the parameter name "reqFrom".
		map.put("reqFrom", channel);

		//添加应用范围
		String scope = ContextUtils.getMetaData(mContext, "SCOPE");
		map.put("scope", scope);

		PackageManager pm = mContext.getPackageManager();
		PackageInfo info;
		// If the lookup throws, the request goes out without versionName and versionCode, and
		// mCurrentVersion keeps its previous value.
		try {
			info = pm
					.getPackageInfo(mContext.getPackageName(), 0);
			map.put("versionName", info.versionName);
			mCurrentVersion = info.versionCode;
			map.put("versionCode", String.valueOf(info.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
		}

		//获取终端屏幕的尺寸
		String screen_size = String.format(Locale.getDefault(), "%d#%d",
				DeviceManager.getDisplayMetricsWith(mContext),
				DeviceManager.getDisplayMetricsHeight(mContext));
		// The two DeviceManager values are joined with '#', so 1080 and 1920 give "1080#1920".
		map.put("screenSize", screen_size);

		//获取网络模块名称
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// With no active network, or an empty type name, "network" is still sent but as an empty
		// string. userAccount below follows the same rule.
		if (activeNetworkInfo != null
				&& !TextUtils.isEmpty(activeNetworkInfo.getTypeName()))
			map.put("network", activeNetworkInfo.getTypeName());
		else {
			map.put("network", "");
		}

		//获取系统版本ID
		map.put("osVersion", Build.VERSION.RELEASE);


		//获取操作者的账号信息
		if (!TextUtils.isEmpty(mAccountName))
			map.put("userAccount", mAccountName);
		else {
			map.put("userAccount", "");
		}
		return map;
	}

	@Override
	public void onSuccess() {
		CheckVersionResult r = new CheckVersionResult();
		r.status = 0;
		r.newVersionInfo = mNewVersionInfo;
		notifyEvent(r);
	}

	@Override
	public void onCancel() {
		CheckVersionResult r = new CheckVersionResult();
		r.status = -5;
		notifyEvent(r);
	}

	@Override
	public void onError(int err) {
		CheckVersionResult r = new CheckVersionResult();
		r.status = err;
		notifyEvent(r);
	}

	@Override
	public int parse(JSONObject obj) {
		// A reply without "code" defaults to -1 and takes the failure branch.
		int status = obj.optInt("code", -1);
		NLog.i(TAG, "status: %s", status);

		// Return values: NO_NEW_VERSION when the server reports failure or "data" is missing,
		// NO_NEED_UPGRADE when the data is invalid or not newer than the installed build, and 0
		// only after a newer version has been stored.
		if (status != 0) {
			String msg = obj.optString("msg");
			if (!TextUtils.isEmpty(msg)) {
				NLog.w(TAG, "msg: %s", msg);
			}
			return UpdateError.NO_NEW_VERSION;
		}

		JSONObject dataJson = obj.optJSONObject("data");
		if (dataJson == null) {
			NLog.w(TAG, "data is empty");
			return UpdateError.NO_NEW_VERSION;
		}

		NewVersionInfo versionInfo = parseVersionInfo(dataJson);
		// For example, installed 10 and offered 12 stores the offer and returns 0. An offer of 10
		// or 9, or a null from parseVersionInfo, gives NO_NEED_UPGRADE and leaves mNewVersionInfo
		// untouched.
		if (versionInfo != null && versionInfo.versionCode > mCurrentVersion) {
			mNewVersionInfo = versionInfo;
			return 0;
		}

		return UpdateError.NO_NEED_UPGRADE;
	}

	NewVersionInfo parseVersionInfo(JSONObject jobj) {
		// A missing versionCode reads as 0, which the check below rejects.
		int appNewVersion = jobj.optInt("versionCode");
		String appAPKURL = jobj.optString("downloadUrl");
		int forceUpdate = jobj.optInt("forceUpdate");

		String versionName = jobj.optString("versionName");
		String apkName = jobj.optString("packageName");
		// The size is kept as the raw string from "sizes", not converted to a number.
		String versionSize = jobj.optString("sizes");
		String description = jobj.optString("updateDescription");

		if (TextUtils.isEmpty(apkName) || appNewVersion <= 0
				|| TextUtils.isEmpty(appAPKURL)) {
			NLog.w(TAG, "apkName or version or url is invalid");
			return null;
		}

		// Offers for any other package name are refused, so only this app's own package can be
		// accepted.
		if (!apkName.equals(mContext.getPackageName())) {
			NLog.w(TAG, "apkName(%s) not match the current app", apkName);
			return null;
		}

		NewVersionInfo versionInfo = new NewVersionInfo();
		versionInfo.packageName = apkName;
		versionInfo.downloadUrl = appAPKURL;
		versionInfo.versionCode = appNewVersion;
		versionInfo.sizeInByte = versionSize;
		versionInfo.versionName = versionName;
		versionInfo.description = description;

		// Only the exact value 1 selects force mode. A value of 0, a missing key or any other
		// number gives ask mode.
		if (forceUpdate == 1) {
			versionInfo.updateMode = NewVersionInfo.UPDATE_MODE_FORCE;
		} else {
			versionInfo.updateMode = NewVersionInfo.UPDATE_MODE_ASK;
		}
		return versionInfo;
	}
}
