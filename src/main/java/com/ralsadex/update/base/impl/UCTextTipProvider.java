/*
 * Sends the device's locale, in lower case, as a GET request to the language-tip URL and turns the
 * JSON reply into a VersionTipInfo with three text fields. parse keeps that info in
 * mVersionTipInfo, and onSuccess passes it on in a VersionTipResult with status 0. onCancel sends
 * status -5 and onError sends its own code, and neither of these carries any info.
 */
package com.ralsadex.update.base.impl;

import android.content.Context;

import com.ralsadex.update.base.VersionTipInfo;
import com.ralsadex.update.base.VersionTipResult;
import com.ralsadex.update.http.SyncProvider;
import com.ralsadex.update.utils.UrlConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UCTextTipProvider extends SyncProvider<VersionTipResult> {

	private static final String TAG = "UCUpdateProvider";
	
	Context mContext;
	VersionTipInfo mVersionTipInfo;
	int mCurrentVersion;

	public UCTextTipProvider(Context ctx) {
		mContext = ctx;
	}

	@Override
	public String getURL() {
		return UrlConfig.getApkLanguageURL();
	}

	@Override
	public boolean supportPost() {
		return false;
	}

	@Override
	public Map<String, String> getParams() {
		Map<String, String> map = new HashMap<String, String>();

		//获取语言信息
		String lang = mContext.getResources().getConfiguration().locale
				.toString();
		// A locale string such as "en_US" is sent as "en_us". The lowercasing follows the default
		// locale's rules.
		map.put("language",
				lang.toLowerCase(Locale.getDefault()));

		return map;
	}

	@Override
	public void onSuccess() {
		VersionTipResult r = new VersionTipResult();
		r.status = 0;
		// mVersionTipInfo stays null until parse has run.
		r.mVersionTipInfo = mVersionTipInfo;
		notifyEvent(r);
	}

	@Override
	public void onCancel() {
		VersionTipResult r = new VersionTipResult();
		r.status = -5;
		notifyEvent(r);
	}

	@Override
	public void onError(int err) {
		VersionTipResult r = new VersionTipResult();
		r.status = err;
		notifyEvent(r);
	}

	@Override
	public int parse(JSONObject obj) {
		mVersionTipInfo = parseVersionInfo(obj);
		// parse returns 0 for any object, so every reply that parses as JSON is reported as a
		// success.
		return 0;
	}

	VersionTipInfo parseVersionInfo(JSONObject jobj) {
		// optString gives an empty string for a missing key, so a reply without these keys still
		// yields an info object.
		String update_no_need = jobj.optString("update_no_need");
		String update_ask_tip = jobj.optString("update_ask_tip");
		String update_notification_tips = jobj.optString("update_notification_tips");

		VersionTipInfo versionTipInfo = new VersionTipInfo();
		versionTipInfo.update_no_need = update_no_need;
		versionTipInfo.update_ask_tip = update_ask_tip;
		versionTipInfo.update_notification_tips = update_notification_tips;

		return versionTipInfo;
	}
}
