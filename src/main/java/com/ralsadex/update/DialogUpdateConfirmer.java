/*
 * Bridges a background update check to dialogs on the main thread: every request method posts a
 * message to a handler on the main looper, and UIHandler turns that message into the matching
 * dialog. confirmUpdate is the one blocking call. It posts the confirm request, then waits on this
 * object until the dialog is dismissed, the host is missing or finishing, or cancel() runs, and
 * returns the result code left by the button listener. Each dialog first tries an overridable
 * getCustom hook, which returns null here, and otherwise falls back to a default dialog. The host
 * is the activity given to setActivity, or else BaseActivity.topActivity().
 */
package com.ralsadex.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ralsadex.framework.util.PrefsUtils;
import com.ralsadex.update.base.NewVersionInfo;
import com.ralsadex.update.base.UpdateConfirmer;
import com.ralsadex.update.dialog.CustomAlertDialog;
import com.ralsadex.update.dialog.CustomDialog;
import com.ralsadex.update.dialog.DefaultNewestDialog;
import com.ralsadex.update.dialog.LoadingDialog;

public class DialogUpdateConfirmer implements UpdateConfirmer {
    /**
     * Bound to the main looper so that dialogs are always built on the UI thread, whatever thread
     * calls the public methods.
     */
    Handler mHandler;
    /**
     * Volatile because the waiting thread reads it while the main thread or cancel() sets it.
     */
    private volatile boolean mConfirmed;
    /**
     * Stays UC_ERROR_DISAGREE unless a button or cancel() changes it, so a dialog closed with
     * neither button, or one never shown, reports disagree.
     */
    private int mConfirmResult = UC_ERROR_DISAGREE;
    private boolean mCancelled;
    Dialog mConfirmDialog, processDialog;
    private static final int MSG_CONFIRM = 1, MSG_LATEST = 2, MSG_LOADING = 3, MSG_CANCELDIALOG = 4, MSG_ERROR = 5;
    Activity activity;

    public DialogUpdateConfirmer() {
        mHandler = new UIHandler(Looper.getMainLooper());
    }

    @Override
    public int confirmUpdate(NewVersionInfo newVersionInfo) {
        mCancelled = false;
        mConfirmed = false;
        mConfirmResult = UC_ERROR_DISAGREE;
        Message msg = mHandler.obtainMessage(MSG_CONFIRM, newVersionInfo);
        mHandler.sendMessage(msg);
        waitConfirm();
        return mConfirmResult;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void tipLatest() {
        Message msg = mHandler.obtainMessage(MSG_LATEST);
        mHandler.sendMessage(msg);
    }

    @Override
    public void tipErrorMessage(String dlgMes) {
        Message msg = mHandler.obtainMessage(MSG_ERROR);
        msg.obj = dlgMes;
        mHandler.sendMessage(msg);
    }

    @Override
    public void tipCheckingUpdate(){
        Message msg = mHandler.obtainMessage(MSG_LOADING);
        mHandler.sendMessage(msg);
    }

    @Override
    public void cancelLoadingTip(){
        Message msg = mHandler.obtainMessage(MSG_CANCELDIALOG);
        mHandler.sendMessage(msg);

    }

    /**
     * Rechecks the flag every 100 ms in case a notify is missed; an interrupt ends the wait early,
     * and the current result is returned.
     */
    private synchronized void waitConfirm() {
        while (!mConfirmed)
            try {
                wait(100);
            } catch (InterruptedException e) {
                break;
            }
    }

    private synchronized void notifyConfirm() {
        mConfirmed = true;
        notify();
    }

    @Override
    public void cancel() {
        mConfirmResult = UC_ERROR_CANCEL;
        mCancelled = true;
        if (mConfirmDialog != null) {
            mConfirmDialog.cancel();
        } else {
            notifyConfirm();
        }
    }

    private void showConfirmDialog(NewVersionInfo newVersionInfo) {
        Activity host = activity;
        if (host == null) {
            host = BaseActivity.topActivity();
        }
        // With no window to show a dialog in, the waiter is released at once with the default
        // disagree result.
        if (host == null) {
            notifyConfirm();
            return;
        }
        if (mCancelled)
            return;
        //set active behavior
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which)
                    mConfirmResult = UC_ERROR_AGREE;
                else if (DialogInterface.BUTTON_NEGATIVE == which) {
                    mConfirmResult = UC_ERROR_DISAGREE;
                }
            }
        };
        if (host.isFinishing()) {
            notifyConfirm();
            return;
        }
        Dialog dlg = getCustomDialog(newVersionInfo, host, listener);
        if (dlg == null) {
            dlg = getDefaultDialog(newVersionInfo, host, listener);
        }
        // cancel() may run while the dialog is being built. In that case no dismiss listener is
        // set, since cancel() already released the waiter while mConfirmDialog was still null.
        if (!mCancelled) {
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cleared before notifying so that a later cancel() does not act on a closed
                    // dialog.
                    mConfirmDialog = null;
                    notifyConfirm();
                }
            });
            mConfirmDialog = dlg;
        } else {
            dlg.dismiss();
        }

    }

    /**
     * Hook for subclasses. A non-null return replaces the default dialog, which showConfirmDialog
     * never shows itself, so the hook must show it and report BUTTON_POSITIVE or BUTTON_NEGATIVE
     * through the listener.
     */
    public CustomDialog getCustomDialog(NewVersionInfo newVersionInfo, Context context, DialogInterface.OnClickListener listener) {
        return null;
    }

    private Dialog getDefaultDialog(NewVersionInfo newVersionInfo, Context host, DialogInterface.OnClickListener listener) {
        String message = null;
        // The text comes from a stored preference when present and falls back to a string
        // resource. Forced updates use a different pair of texts and pass 0 instead of the not-now
        // label.
        if (newVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE) {
             message = PrefsUtils.loadPrefString(host, "update_notification_tips");
             if(TextUtils.isEmpty(message)){
                 message = host.getString(R.string.update_force_nofity_tip);
             }
        } else {
            message = PrefsUtils.loadPrefString(host, "update_ask_tip");
            if(TextUtils.isEmpty(message)){
                message = host.getString(R.string.update_notify_tip);
            }
        }
        int iconId = host.getApplicationInfo().icon;
        return CustomAlertDialog.showDialog(host, R.string.update_available, iconId, message, newVersionInfo.description,
                R.string.update_now, newVersionInfo.updateMode == NewVersionInfo.UPDATE_MODE_FORCE ? 0 : R.string.update_not_now, listener);
    }

    private void showNewestDialog() {
        Activity host = activity;
        if (host == null) {
            host = BaseActivity.topActivity();
        }
        if (host == null)
            return;
        if (host.isFinishing())
            return;
        Dialog dialog = getCustomLatestDialog(host);
        if (dialog == null) {
            dialog = getDefaultNewestDialog(host);
        }
        if (dialog != null && !dialog.isShowing() && host != null && !host.isFinishing()) {
            dialog.show();
        }

    }

    private Dialog getDefaultNewestDialog(Context host) {
        int iconId = host.getApplicationInfo().icon;
        return DefaultNewestDialog.showDialog(host, iconId, R.string.update_no_updates, R.string.update_no_updates_tip);
    }

    protected Dialog getCustomLatestDialog(Context host) {
        return null;
    }


    private void showErrorTipDialog(String dlgMes) {
        Activity host = activity;
        if (host == null) {
            host = BaseActivity.topActivity();
        }
        if (host == null)
            return;
        if (host.isFinishing())
            return;
        Dialog dialog = getCustomTipDialog(host, dlgMes);
        if (dialog == null) {
            dialog = getDefaultTipDialog(host, dlgMes);
        }
        if (dialog != null && !dialog.isShowing() && host != null && !host.isFinishing()) {
            dialog.show();
        }
    }


    private DefaultNewestDialog getDefaultTipDialog(Context host, String dlgMes) {
        DefaultNewestDialog dialog = new DefaultNewestDialog(host);
        dialog.setMessage(dlgMes);
        return dialog;
    }


    protected Dialog getCustomTipDialog(Context host, String dlgMes) {
        return null;
    }

    private void showLoadingDialog() {
        Activity host = activity;
        if (host == null) {
            host = BaseActivity.topActivity();
        }
        if (host == null)
            return;
        if (host.isFinishing())
            return;
        Dialog dialog = getCustomLoadingDialog(host);
        if (dialog == null) {
            dialog = getDefaultLoadingDialog(host);
        }
        // The owner activity is stored so that cancelLoadingDialog can check it is not finishing
        // before dismissing the dialog.
        dialog.setOwnerActivity(host);
        if (dialog != null && !dialog.isShowing() && host != null && !host.isFinishing()) {
            dialog.show();
        }
        // Kept even when it was not shown, and replaced by each new loading request.
        processDialog = dialog;
    }

    private Dialog getDefaultLoadingDialog(Context host) {
        LoadingDialog dialog = new LoadingDialog(host);
        dialog.setMessage(R.string.check_new);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    protected Dialog getCustomLoadingDialog(Context host) {
        return null;
    }

    private void cancelLoadingDialog() {
        try {
            if (processDialog != null) {
                Activity activity = processDialog.getOwnerActivity();
                if (processDialog.isShowing() && !activity.isFinishing())
                    processDialog.dismiss();
            }
        } catch (Exception e) {
        }

    }


    private class UIHandler extends Handler {
        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONFIRM) {
                NewVersionInfo newVersionInfo = (NewVersionInfo) msg.obj;
                showConfirmDialog(newVersionInfo);
            } else if (msg.what == MSG_LATEST) {
                showNewestDialog();
            } else if (msg.what == MSG_LOADING) {
                showLoadingDialog();
            } else if (msg.what == MSG_CANCELDIALOG) {
                cancelLoadingDialog();
            } else if (msg.what == MSG_ERROR) {
                // A missing message object becomes an empty string rather than a null passed to
                // the dialog.
                String dlgMes = "";
                if (msg.obj != null) {
                    dlgMes = msg.obj.toString();
                }
                showErrorTipDialog(dlgMes);
            }
        }

    }


}
