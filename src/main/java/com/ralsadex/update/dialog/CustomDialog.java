/*
 * Base for dialogs that report a choice to a DialogInterface.OnClickListener and then close.
 * Confirming goes through a ButtonHandler, which calls the listener with BUTTON_POSITIVE and then
 * dismisses. Cancelling calls the listener directly with BUTTON_NEGATIVE and queues only the
 * dismiss.
 */
package com.ralsadex.update.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.ralsadex.update.R;

import java.lang.ref.WeakReference;

/**
 * 自定义对话框基类
 */
public abstract class CustomDialog extends Dialog implements View.OnClickListener{
	/**
	 * The reference of the window object for a dialog box.
	 */
    protected Window mWindow;
    /**
     * Created without an explicit looper, so its messages run on the looper of the thread that
     * constructs the dialog.
     */
    Handler mHandler;
    DialogInterface.OnClickListener listener;
    
	public CustomDialog(Context context, OnClickListener listener) {
		super(context, R.style.AlertDialogTheme);
		mWindow = getWindow();
		mHandler = new ButtonHandler(this,listener);
		this.listener = listener;
	}
	
	
	/**
     * Handler for click events on the dialog buttons.
     */
    private static class ButtonHandler extends Handler {
        // Button clicks have Message.what as the BUTTON{1,2,3} constant
        private static final int MSG_DISMISS_DIALOG = 1;

        /**
         * Weak, so a queued message does not keep the dialog alive; if it has been collected,
         * get() returns null and the listener receives null.
         */
        private WeakReference<DialogInterface> mDialog;
        OnClickListener listener;

        public ButtonHandler(DialogInterface dialog,OnClickListener listener) {
            mDialog = new WeakReference<DialogInterface>(dialog);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // The button ids are -1, -2 and -3, so they never collide with MSG_DISMISS_DIALOG (1).
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                	if(listener != null){
                		listener.onClick(mDialog.get(), DialogInterface.BUTTON_POSITIVE);
                	}
                    break;
                    
                // Neutral is reported as negative, so the listener only ever sees the positive or
                // negative value.
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                	if(listener != null){
                		listener.onClick(mDialog.get(), DialogInterface.BUTTON_NEGATIVE);
                	}
                    break;

                case MSG_DISMISS_DIALOG:
                    ((DialogInterface) msg.obj).dismiss();
            }
        }
    }
    
    
    
    /**
     * Both messages join the same queue in order, so the listener sees BUTTON_POSITIVE before the
     * dismiss runs.
     */
    protected void excuteUpdateEvent(){
    	mHandler.sendEmptyMessage(DialogInterface.BUTTON_POSITIVE);
    	mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, this).sendToTarget();
    }
    
    
    /**
     * The listener runs synchronously on the caller's thread, before the dismiss is even queued.
     */
    protected void cancelUpdateEvent(){
    	if(listener != null){
    		listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
    	}
    	mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, this).sendToTarget();
    }
    
    
    public void onClick(View v) {
		
	}
}
