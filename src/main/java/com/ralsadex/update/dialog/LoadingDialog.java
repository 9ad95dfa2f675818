/*
 * Full-width dialog showing one text message, which is hidden when empty; the message can be set
 * before or after the dialog is created.
 */
package com.ralsadex.update.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsadex.update.R;

/**
 * 带进度条的提示加载框
 */
public class LoadingDialog extends Dialog {

	private TextView msgText;
	/**
	 * Kept so a message set before onCreate is shown once the text view exists.
	 */
	private String message;
	
	public LoadingDialog(Context context) {
		super(context,R.style.AlertDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_loading_tip);
		msgText = (TextView)findViewById(R.id.tv_msg);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);  
        // Applies any message stored before creation; with none, the text view is hidden.
        bindMessage(message);
	}
	
	public void setMessage(int resID){
		message = getContext().getString(resID);
		bindMessage(message);
	}
	
	public void setMessage(String message){
		this.message = message;
		bindMessage(message);
	}
	
	/**
	 * Does nothing until onCreate has found msgText; a null or empty message hides the view rather
	 * than leaving a blank line.
	 */
	private void bindMessage(String msg){
		if(msgText != null){
			if(!TextUtils.isEmpty(msg)){
				msgText.setText(msg);
				msgText.setVisibility(View.VISIBLE);
			}else{
				msgText.setVisibility(View.GONE);
			}
		}
	}

}
