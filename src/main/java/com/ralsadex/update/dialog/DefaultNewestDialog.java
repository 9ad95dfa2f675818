/*
 * Non-cancelable, full-width, centered dialog with a title, an optional icon, a caller-given
 * message and one confirm button that dismisses it. Static showDialog creates it, stores the
 * title, icon and message in the inner AlertParams and shows it. onCreate then has AlertParams
 * inflate the layout, find the views and apply whatever was stored; setters called after that
 * write straight to the views. ButtonHandler carries button-listener calls and dismiss requests
 * through the looper of the constructing thread.
 */
package com.ralsadex.update.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.update.R;

import java.lang.ref.WeakReference;

public class DefaultNewestDialog extends Dialog  {

	/**
	 * The reference of the window object for a dialog box.
	 */
    Window mWindow;
	/**
	 * Holds values set before creation and the views found by installContent; the view fields stay
	 * null until onCreate has run.
	 */
	AlertParams mAlertParams;
	
	public DefaultNewestDialog(Context context) {
        super(context,R.style.AlertDialogTheme);
        mWindow = getWindow();
        mAlertParams = new AlertParams(getContext(),this,mWindow);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and touches outside the window do not cancel it; only the confirm button
        // closes it.
        setCancelable(false);
        mAlertParams.installContent();
        final Window dialogWindow = getWindow();
    	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER); //设置对话框置中显示
        // Full width, with the height fitted to the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }
	
	
	/**
	 * Ids of zero or less leave the title or the message null.
	 */
	public static Dialog showDialog(Context context,int iconId,int titleId,int messageId){
    	
    	CharSequence title = null;
    	CharSequence msg = null;
    	// Example: titleId 0 and a valid messageId give a dialog with an empty title view and the
    	// message shown.
    	if(titleId > 0){
    		title = context.getText(titleId);
    	}
    	if(messageId > 0){
    		msg = context.getText(messageId);
    	}
    	return showDialog(context,iconId,title,msg);
    }

    public static Dialog showDialog(Context context,int iconId,CharSequence dialogTitle,CharSequence msg){
    	DefaultNewestDialog dialog = new DefaultNewestDialog(context);
    	dialog.mAlertParams.setTitle(dialogTitle);
    	dialog.mAlertParams.setIcon(iconId);
    	dialog.mAlertParams.setNewestTip(msg);
    	// The dialog is shown only when the context is non-null and it is not already showing, and
    	// it is returned in either case.
    	if (dialog != null && !dialog.isShowing() && context != null) {
    		dialog.show();
		}
        return dialog;
    }
    
    
    /**
     * Handler for click events on the dialog buttons.
     */
    private static final class ButtonHandler extends Handler {
        // Button clicks have Message.what as the BUTTON{1,2,3} constant
        private static final int MSG_DISMISS_DIALOG = 1;

        /**
         * Weak, so pending messages do not keep the dialog alive; get() may return null, which is
         * then handed to the listener.
         */
        private WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    // msg.obj is the listener that setButton packed into the message; a message
                    // without one is dropped.
                    if (msg.obj != null) {
                        ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                    }
                    break;

                // msg.obj must be the dialog itself, as AlertParams.onClick supplies it.
                case MSG_DISMISS_DIALOG:
                    ((DialogInterface) msg.obj).dismiss();
            }
        }
    }
    
    
    /**
     * Collects title, icon and message before the window has content and applies them in
     * setupViews; setters called later update the views directly.
     */
    class AlertParams implements View.OnClickListener {
    	Context mContext;
        DialogInterface mDialogInterface;
        Window mWindow;
        /**
         * A ButtonHandler over the same dialog, bound to the looper of the thread that constructs
         * the dialog.
         */
        Handler mHandler;

        public CharSequence mTitle;
        public View mCustomTitleView;
        public CharSequence mMessage;
        public CharSequence mVersionDesc;
        public CharSequence mPositiveButtonText;
        public CharSequence mNegativeButtonText;
        public View mView;
        public int mIconId = 0;
        public int mViewSpacingLeft;
        public int mViewSpacingTop;
        public int mViewSpacingRight;
        public int mViewSpacingBottom;
        public boolean mViewSpacingSpecified = false;
        public boolean mCancelable;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public Drawable mIcon;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public ListView mListView;
        //Progress
        ProgressBar mProgressBar;
        Message mButtonPositiveMessage;
        Message mButtonNegativeMessage;
        TextView mTitleView;
        TextView mMessageView;
        TextView mDownProgressDesc;
        RelativeLayout mDownloadErrorTip;
        ImageView mBtnRetry;
        ImageView mIconView;
        View mGapView;

        public AlertParams(Context context,DialogInterface dialogInterface, Window window) {
            mContext = context;
            mDialogInterface = dialogInterface;
            mHandler = new ButtonHandler(dialogInterface);
            mWindow = window;
        }

        /**
         * Posts the dismiss instead of calling it, so it runs after the current click has been
         * handled.
         */
        public void onClick(View v) {
           mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, mDialogInterface).sendToTarget();
        }
        
        /**
         * Before setupViews, mTitleView is null and the title is only stored; after that the text
         * view is updated at once.
         */
        public void setTitle(CharSequence title) {
            mTitle = title;
            if (mTitleView != null) {
                mTitleView.setText(title);
            }
        }
        
        /**
         * The same store-or-update rule as setTitle; a null tip is stored but not applied at
         * setup, so the layout's own text stays.
         */
        public void setNewestTip(CharSequence tip) {
        	mMessage = tip;
        	if (mMessageView != null) {
        		mMessageView.setText(tip);
        	}
        }

        public void setCustomTitle(View customTitleView) {
            mCustomTitleView = customTitleView;
        }

        public void setView(View view) {
            mView = view;
            mViewSpacingSpecified = false;
        }
        
        /**
         * Once the views exist, a positive id shows the icon and its gap and any other id hides
         * both; before that only the id is stored.
         */
        public void setIcon(int resId){
        	mIconId = resId;
        	if(mIconView != null){
	        	if(resId > 0){
	        		mIconView.setImageResource(mIconId);
	        		mIconView.setVisibility(View.VISIBLE);
	        		mGapView.setVisibility(View.VISIBLE);
	        	}else if(resId <= 0){
	        	    mIconView.setVisibility(View.GONE);
	        	    mGapView.setVisibility(View.GONE);
	        	}
        	}
        }
        
        /**
         * A null drawable is stored but changes nothing on screen, and this overload never hides
         * the icon.
         */
        public void setIcon(Drawable icon){
        	mIcon = icon;
        	if(mIconView != null && mIcon != null){
        		mIconView.setImageDrawable(icon);
        		mGapView.setVisibility(View.VISIBLE);
        	}
        }
        

        public void installContent() {
            // Window features must be requested before content is set, so this call has to precede
            // setContentView.
            mWindow.requestFeature(Window.FEATURE_NO_TITLE);
            // When no view is set, or the set view has no text input, FLAG_ALT_FOCUSABLE_IM keeps
            // the window from taking the input method.
            if (mView == null || !canTextInput(mView)) {
                mWindow.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            mWindow.setContentView(R.layout.dialog_newest);
            // View lookups only work after setContentView, so setup follows it.
            setupViews();
        }

        private void setupViews() {
        	mMessageView = (TextView) mWindow.findViewById(R.id.tv_message);
        	// Apply a tip set before the views existed
        	if (mMessage != null) {
        		mMessageView.setText(mMessage);
        	}
        	
        	mTitleView = (TextView) mWindow.findViewById(R.id.dialog_title_text);
        	// Apply a title set before the views existed
        	if (mTitle != null) {
        		mTitleView.setText(mTitle);
        	}

        	// The confirm button dismisses the dialog directly, not through the handler.
        	TextView confirmBtn = (TextView) mWindow.findViewById(R.id.btn_confirm);
        	confirmBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DefaultNewestDialog.this.dismiss();
				}
			});

        	ImageView iconView = (ImageView) mWindow.findViewById(R.id.dialog_title_icon);
            // Dialog.findViewById searches the same window, so this finds the same view as a
            // mWindow lookup would.
            View gapView = DefaultNewestDialog.this.findViewById(R.id.dialog_title_gap);
            mIconView = iconView;
            mGapView = gapView;
            // A resource id takes precedence over a drawable. With neither, icon and gap are
            // hidden.
            if(mIconId > 0){
                iconView.setImageResource(mIconId);
                gapView.setVisibility(View.VISIBLE);
            }else if(mIcon != null){
                iconView.setImageDrawable(mIcon);
                gapView.setVisibility(View.VISIBLE);
            }else if(mIconId <= 0){
            	gapView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
            }
        }

        public void setButton(int whichButton, CharSequence text,
                DialogInterface.OnClickListener listener, Message msg) {

            if (msg == null && listener != null) {
                // When only a listener is given, it is wrapped in a message whose what is the
                // button id and whose obj is the listener, the shape ButtonHandler expects.
                msg = mHandler.obtainMessage(whichButton, listener);
            }

            switch (whichButton) {

                case DialogInterface.BUTTON_NEGATIVE:
                    mNegativeButtonText = text;
                    mButtonNegativeMessage = msg;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    mPositiveButtonText = text;
                    mButtonPositiveMessage = msg;
                    break;

                // Only the positive and negative buttons are stored; BUTTON_NEUTRAL or any other
                // id throws.
                default:
                    throw new IllegalArgumentException("Button does not exist");
            }
        }
    }
    
    /**
     * Safe to call before or after showing, since setNewestTip either stores the text or writes it
     * to the view.
     */
    public void setMessage(String message){
    	mAlertParams.setNewestTip(message);
    }
    
    
    /**
     * Scan the hierarchy of ViewGroup looking for any views that can accept
     * text input.
     * 
     * @param v
     *            The view to scan.
     * @return Whether a view that accept text input was found.
     */
    static boolean canTextInput(View v) {
        // Depth-first search: a view that is itself a text editor ends it at once.
        if (v.onCheckIsTextEditor()) {
            return true;
        }
        
        if (!(v instanceof ViewGroup)) {
            return false;
        }
        
        ViewGroup vg = (ViewGroup)v;
        int i = vg.getChildCount();
        // Children are checked from last to first; the first match found anywhere below returns
        // true.
        while (i > 0) {
            i--;
            v = vg.getChildAt(i);
            if (canTextInput(v)) {
                return true;
            }
        }

        return false;
    }
    
}
