/*
 * Shows a mandatory-update dialog and routes download reports to it. showForceUpdateDialog either
 * builds the default dialog or shows again a custom one set earlier, then gives it the version;
 * progress and failures go straight to that dialog. Completion broadcasts DOWNLOAD_COMPLETE marked
 * forceUpdate and then dismisses the dialog. setActivity and showForceUpdateDialog must run before
 * the report methods, which use mActivity and mDialog directly.
 */
package com.ralsadex.update.base.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.ralsadex.framework.util.PrefsUtils;
import com.ralsadex.update.R;
import com.ralsadex.update.base.IUpdateNotify;
import com.ralsadex.update.base.NewVersionInfo;
import com.ralsadex.update.dialog.DefaultForceUpdateDialog;
import com.ralsadex.update.dialog.ForceUpdateDialog;
import com.ralsadex.update.utils.DialogUtil;

public class UCForceUpdateNotify implements IUpdateNotify{

	Activity mActivity;

	/**
	 * Takes only the application info from the context; the default dialog uses its icon.
	 */
	public UCForceUpdateNotify(Context context) {
		applicationInfo = context.getApplicationInfo();
	}

	@Override
	public void showFinishNotification(NewVersionInfo info) {
		// forceUpdate is true here, while the normal notifier's DOWNLOAD_COMPLETE intent has no
		// such extra, so a receiver can tell the two apart.
		Intent intent = new Intent("com.ralsadex.account.intent.action.DOWNLOAD_COMPLETE");
		intent.putExtra("path", info.apkPath);
		intent.putExtra("versionCode", info.versionCode);
		intent.putExtra("forceUpdate", true);
		mActivity.sendBroadcast(intent);
		DialogUtil.dismissDialog(mActivity, mDialog);
	}

	@Override
	public void showErrorNotification(NewVersionInfo info, int err) {
		mDialog.notifyDownloadFail(info);
	}

	@Override
	public void showProgressNotification(NewVersionInfo info, int progress) {
		mDialog.setDownloadProgress(progress);
	}

	/**
	 * The tip text comes from the saved preference update_notification_tips and falls back to the
	 * bundled string when that is null or empty; the version line is the versionDesc string
	 * followed by the description.
	 */
	private ForceUpdateDialog getDefaultForceUpdateDialog(Context context, NewVersionInfo versionInfo) {
		String note = PrefsUtils.loadPrefString(context, "update_notification_tips");
		if(TextUtils.isEmpty(note)) {
			note  = context.getString(R.string.update_notification_tips);
		}
		String versionStr = context.getString(R.string.versionDesc) +
				versionInfo.description;
		return (ForceUpdateDialog)DefaultForceUpdateDialog.showDialog(context,
				R.string.downloading, applicationInfo.icon, note,
				versionStr, R.string.update, R.string.try_later);
	}

	ForceUpdateDialog mDialog = null;
	/**
	 * 如果需要外部定制强制更新对话框，调用这个方法
	 */
	public void setCustomerForceUpdateDialog(ForceUpdateDialog dialog){
		// If set before the first showForceUpdateDialog, the default dialog is never built, and
		// showForceUpdateDialog shows this dialog instead.
		this.mDialog = dialog;
	}

	ApplicationInfo applicationInfo = null;
	
	/**
	 * The default dialog is shown as it is built; a custom dialog is shown only while hidden and
	 * with an activity set. In both cases it then receives the version info, on repeat calls as
	 * well.
	 */
	public void showForceUpdateDialog(NewVersionInfo newVersionInfo){
		if (mDialog == null) {
			//如果没有外部定制的对话框存在，则使用默认的
		    mDialog = getDefaultForceUpdateDialog(mActivity, newVersionInfo);
		}else if (mDialog != null && !mDialog.isShowing() &&  mActivity != null) {
			mDialog.show();
		}
		mDialog.setVersionInfo(newVersionInfo);

	}

	public void setActivity(Activity activity) {
		// a resume without an activity keeps the one that shows the dialog
		if (activity != null)
			this.mActivity = activity;
	}
}
