/*
 * Contract for the user-facing side of updating: asking for confirmation, which returns a
 * UC_ERROR_ code, and showing checking, latest or error tips.
 */
package com.ralsadex.update.base;

import android.app.Activity;

public interface UpdateConfirmer {
	int UC_ERROR_NONE = 0;
	int UC_ERROR_DISAGREE = 1;
	int UC_ERROR_CANCEL = 2;
	int UC_ERROR_AGREE = 3;
	int confirmUpdate(NewVersionInfo info);
	void tipLatest();
	void tipErrorMessage(String status);
	void tipCheckingUpdate();
	void cancel();
	void cancelLoadingTip();
	void setActivity(Activity activity);
}
