/*
 * Non-cancelable, full-width, centered dialog that shows download progress and a failure tip with
 * a retry image. Static showDialog creates it, stores the title and icon in the inner AlertParams
 * and shows it. onCreate then has AlertParams inflate the layout, find the progress, description,
 * error-tip and retry views and apply the stored title and icon. From then on the
 * ForceUpdateDialog callbacks write straight to those views, and the retry image calls the
 * inherited retry. ButtonHandler carries button-listener calls and dismiss requests through the
 * looper of the constructing thread.
 */
package com.ralsadex.update.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.update.R;
import com.ralsadex.update.base.NewVersionInfo;

import java.lang.ref.WeakReference;

public class DefaultForceUpdateDialog extends ForceUpdateDialog {

	/**
	 * The reference of the window object for a dialog box.
	 */
    Window mWindow;
	/**
	 * Holds values set before creation and the views found by installContent; the view fields stay
	 * null until onCreate has run.
	 */
	AlertParams mAlertParams;
	
	public DefaultForceUpdateDialog(Context context) {
        super(context,R.style.AlertDialogTheme);
        mWindow = getWindow();
        mAlertParams = new AlertParams(getContext(),this,mWindow);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and touches outside the window do not cancel it.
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
	 * Resource ids of zero or less leave the matching text null. For example, titleId 0 gives a
	 * null title, which later makes setupTitles hide the whole top panel.
	 */
	public static Dialog showDialog(Context context,int titleId,int iconId,CharSequence msg,String versionDesc, int positiveBtTextId, int negativeBtTextId){
    	
    	CharSequence title = null;
    	CharSequence positive = null;
    	CharSequence negative = null;
    	if(titleId > 0){
    		title = context.getText(titleId);
    	}
    	if(positiveBtTextId > 0){
    		positive = context.getText(positiveBtTextId);
    	}
    	if(negativeBtTextId > 0){
    		negative = context.getText(negativeBtTextId);
    	}
    	
    	return showDialog(context,title,iconId,msg,versionDesc,positive,negative);
    }

    public static Dialog showDialog(Context context,CharSequence dialogTitle,int iconId,CharSequence msg,String versionDesc,CharSequence positiveBtText, CharSequence negativeBtText){
    	
    	DefaultForceUpdateDialog dialog = new DefaultForceUpdateDialog(context);
    	dialog.mAlertParams.setTitle(dialogTitle);
    	dialog.mAlertParams.setIcon(iconId);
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
     * Collects title, icon and button values before the window has content and applies them once
     * installContent has found the views; setters called later update the views directly.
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
        public Drawable mIcon;
        public int mViewSpacingLeft;
        public int mViewSpacingTop;
        public int mViewSpacingRight;
        public int mViewSpacingBottom;
        public boolean mViewSpacingSpecified = false;
        public boolean mCancelable;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public ListView mListView;
        //Progress
        ProgressBar mProgressBar;
        /**
         * Set by setButton to either a caller-supplied message or one that wraps the listener.
         */
        Message mButtonPositiveMessage;
        Message mButtonNegativeMessage;
        TextView mTitleView;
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
         * Until setupTitles runs, mTitleView is null and the title is only stored for the layout
         * to pick up; after that the text view is updated at once.
         */
        public void setTitle(CharSequence title) {
            mTitle = title;
            if (mTitleView != null) {
                mTitleView.setText(title);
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
         * both. Before installContent, or when a custom title is used, only the id is stored.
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
            mWindow.setContentView(R.layout.dialog_default_force_update);
            // View lookups only work after setContentView, so setup follows it.
            setupViews();
        }

        private View findViewById(int id) {
            return mWindow.findViewById(id);
        }

        private void setupViews() {
            // Runs before the title logic, so the progress and retry views are found even when the
            // top panel is hidden.
            setupContent();
            LinearLayout topPanel = (LinearLayout) findViewById(R.id.dialog_top_panel);
            boolean hasTitle = setupTitles(topPanel);
            
            if (hasTitle && (mMessage == null) && mView == null) {
            }
        }

        private void setupContent() {
        	mProgressBar = (ProgressBar) mWindow.findViewById(R.id.progress);
        	mDownProgressDesc = (TextView) mWindow.findViewById(R.id.tv_download_desc);
            mDownloadErrorTip = (RelativeLayout) mWindow.findViewById(R.id.download_error_tip);
        	mBtnRetry = (ImageView) mWindow.findViewById(R.id.iv_refresh);
        	// retry, inherited from ForceUpdateDialog, starts UpdateService with the
        	// resume-download action.
        	mBtnRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					retry();
				}
			});
        }

        public void setButton(int whichButton, CharSequence text,
                DialogInterface.OnClickListener listener, Message msg) {

            // When only a listener is given, it is wrapped in a handler message whose what is the
            // button id and whose obj is the listener, which is the shape ButtonHandler expects.
            if (msg == null && listener != null) {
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

        private boolean setupTitles(LinearLayout topPanel) {
            boolean hasTitle = true;
            // A custom title view is inserted at index 0 of the top panel and replaces the
            // standard template. mTitleView, mIconView and mGapView then stay null, so later
            // setTitle and setIcon calls only store values.
            if (mCustomTitleView != null) {
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                topPanel.addView(mCustomTitleView, 0, lp);
                View titleTemplate = mWindow.findViewById(R.id.dialog_title_template);
                titleTemplate.setVisibility(View.GONE);
            } else {
                final boolean hasTextTitle = !TextUtils.isEmpty(mTitle);
                ImageView iconView = (ImageView) mWindow.findViewById(R.id.dialog_title_icon);
                View gapView = findViewById(R.id.dialog_title_gap);
                mIconView = iconView;
                mGapView = gapView;
                if (hasTextTitle) {
                    mTitleView = (TextView) mWindow.findViewById(R.id.dialog_title_text);
                    mTitleView.setText(mTitle);
                    // A resource id takes precedence over a drawable. With neither, icon and gap
                    // are hidden.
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
                } else {
                    // Hide the title template
                    View titleTemplate = mWindow.findViewById(R.id.dialog_title_template);
                    titleTemplate.setVisibility(View.GONE);
                    iconView.setVisibility(View.GONE);
                    topPanel.setVisibility(View.GONE);
                    // A null or empty title hides the whole top panel, and the false return tells
                    // the caller so.
                    hasTitle = false;
                }
            }
            
            return hasTitle;
        }
    }
    
    @Override
    public void setTitle(int titleId) {
        // The id is resolved to a string at once and stored through AlertParams, like a text
        // title.
        mAlertParams.setTitle(getContext().getString(titleId));
    }

    
    @Override
    public void setTitle(CharSequence title) {
        mAlertParams.setTitle(title);
    }

    public void setTitleIcon(int icon){
    	mAlertParams.setIcon(icon);
    }
    
    /**
     * Needs onCreate to have run, because mDownProgressDesc is found during installContent.
     */
    private void setDownloadDesc(String downloadDesc) {
		mAlertParams.mDownProgressDesc.setText(downloadDesc);
	}
    
    /**
     * Example: progress 42 moves the bar to 42 and sets the text to the downloading string
     * followed by "(42%)". Like the other callbacks here, it needs the views created in onCreate.
     */
    @Override
    public void setDownloadProgress(int progress){
    	mAlertParams.mProgressBar.setProgress(progress);
    	setDownloadDesc(getContext().getString(R.string.notification_downloading)+"("+progress+"%)");
    }
    
    @Override
    public void setVersionInfo(NewVersionInfo newVersionInfo) {
    	// Clears a failure tip left by an earlier notifyDownloadFail.
    	mAlertParams.mDownloadErrorTip.setVisibility(View.GONE);
    	// Uses the application's own icon for the title; an app icon id of 0 hides the icon and
    	// its gap.
    	setTitleIcon(getContext().getApplicationInfo().icon);
    }
    
    @Override
    public void notifyDownloadFail(NewVersionInfo versionInfo) {
    	// The tip stays visible until setVersionInfo hides it again.
    	mAlertParams.mDownloadErrorTip.setVisibility(View.VISIBLE);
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
        // Children are checked from last to first. For a layout holding a TextView and then an
        // EditText, the EditText at index 1 matches before the TextView is visited.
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
