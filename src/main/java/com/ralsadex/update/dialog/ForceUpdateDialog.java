package com.ralsadex.update.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.update.UpdateService;
import com.ralsadex.update.base.NewVersionInfo;

/**
 * Base for forced-update dialogs. Subclasses render version info, download progress and failure,
 * and reuse retry.
 */
public abstract class ForceUpdateDialog extends Dialog {

	/**
	 * Creates a dialog window that uses the default dialog style.
	 * 
	 * @param context
	 *            The context in which the dialog should run.
	 */
	public ForceUpdateDialog(Context context) {
		super(context);
	}

	/**
	 * Creates a dialog window that uses a custom dialog style.
	 * 
	 * @param context
	 *            The context in which the dialog should run.
	 * @param theme
	 *            A style resource describing the theme to use for the window.
	 */
	public ForceUpdateDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public abstract void setVersionInfo(NewVersionInfo newVersionInfo);
	public abstract void setDownloadProgress(int pgs);
	public abstract void notifyDownloadFail(NewVersionInfo newVersionInfo);
	
	/**
	 * Starts UpdateService with the resume-download action. Nothing is reported back here; the
	 * service is expected to drive progress or failure.
	 */
	protected void retry(){
		Intent i = new Intent(getContext(), UpdateService.class);
		i.setAction("com.ralsadex.account.intent.resume_download");
		getContext().startService(i);
	}

}
