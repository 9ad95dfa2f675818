/*
 * Shows a centered, full-width, non-cancelable alert built from a single layout. It can hold a
 * title and icon, a scrollable message, a version-description line and up to two buttons.
 * AlertParams first stores the values given to its setters; onCreate then calls installContent,
 * which inflates the layout and binds those values to views, and after that several setters write
 * straight to the views. A button click posts that button's Message to ButtonHandler, which calls
 * the listener, and then posts a dismiss message to the same handler. Key events go to the message
 * scroll view first.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsadex.update.R;

import java.lang.ref.WeakReference;

public class CustomAlertDialog extends Dialog{

	Window mWindow;
	AlertParams mAlertParams;

	public CustomAlertDialog(Context ctx) {
		super(ctx, R.style.AlertDialogTheme);

		mWindow = getWindow();
		// AlertParams creates a ButtonHandler, which is bound to the constructing thread's Looper,
		// so the dialog must be built on a thread that has one.
		mAlertParams = new AlertParams(getContext(),this, mWindow);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设置对话框不可取消
		this.setCancelable(false);
		// installContent requests FEATURE_NO_TITLE, which Android accepts only before content is
		// set, so it runs here during creation.
		mAlertParams.installContent();

		//获取对话框的属性
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();  
		
		//设置对话框的位置
		window.setGravity(Gravity.CENTER);
		
		// The dialog spans the window's width, and its height follows its content.
		p.width = ViewGroup.LayoutParams.MATCH_PARENT;
		p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(p);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scroll view gets each key first so arrow keys can scroll a long message. Only keys
		// it does not handle reach the default Dialog handling.
		if (mAlertParams.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mAlertParams.onKeyUp(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	public static Dialog showDialog(Context context, int titleId,
			int icon, CharSequence message, String versionDesc,int positiveButtonText,
			int negativeButtonText, DialogInterface.OnClickListener listener) {
		CharSequence title = null;
		CharSequence positive = null;
		CharSequence negative = null;

		// A resource id of 0 or less means that part is absent, and its text stays null.
		if (titleId > 0) {
			title = context.getText(titleId);
		}

		if (positiveButtonText > 0) {
			positive = context.getText(positiveButtonText);
		}
		if (negativeButtonText > 0) {
			negative = context.getText(negativeButtonText);
		}

		return showDialog(context, title, icon, message,versionDesc, positive,
				negative, listener);
	}
	
	public static Dialog showDialog(Context context, CharSequence title,
			int icon, CharSequence message,String versionDesc, CharSequence positiveButtonText,
			CharSequence negativeButtonText, DialogInterface.OnClickListener listener) {

		CustomAlertDialog dialog = new CustomAlertDialog(context);
		

		// These setters run before show(), so they only store values. onCreate later binds them to
		// the views.
		dialog.mAlertParams.setTitle(title);
		dialog.mAlertParams.setIcon(icon);
		dialog.mAlertParams.setMessage(message);
		dialog.mAlertParams.setVersionDesc(versionDesc);

		// Both buttons get the same listener, which tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		if (!TextUtils.isEmpty(positiveButtonText)) {
			dialog.mAlertParams.setButton(Dialog.BUTTON_POSITIVE,
					positiveButtonText, listener, null);
		}

		if (!TextUtils.isEmpty(negativeButtonText)) {
			dialog.mAlertParams.setButton(Dialog.BUTTON_NEGATIVE,
					negativeButtonText, listener, null);
		}

		// The dialog is shown only when it is not already showing and a context was given. It is
		// returned in either case.
		if (null != dialog && !dialog.isShowing() && context != null) {
			dialog.show();
		}

		return dialog;
	}

	/**
	 * Depth-first search for a text editor. It returns true if the view itself is one, or else if
	 * any descendant is, checking children from last to first. A non-group view that is not an
	 * editor gives false.
	 */
	static boolean canTextInput(View v) {
		if (v.onCheckIsTextEditor()) {
			return true;
		}

		if (!(v instanceof ViewGroup)) {
			return false;
		}

		ViewGroup vg = (ViewGroup) v;
		int i = vg.getChildCount();
		while (i > 0) {
			i--;
			v = vg.getChildAt(i);
			if (canTextInput(v)) {
				return true;
			}
		}

		return false;
	}

	private static final class ButtonHandler extends Handler {
		/**
		 * The value 1 does not clash with the DialogInterface button constants (-1, -2, -3), so a
		 * dismiss and a click are told apart by what alone.
		 */
		private static final int MSG_DISMISS_DIALOG = 1;

		/**
		 * Held weakly so queued messages do not keep the dialog alive. get() may then return null,
		 * and that null is passed to the listener as is.
		 */
		private WeakReference<DialogInterface> mDialog;

		public ButtonHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_POSITIVE:

				// A button message built without a listener has no obj, so it is skipped.
				if(msg.obj != null){
					
					((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(),
							msg.what);
				}
				break;

			// Here obj is the DialogInterface that onClick attached, so it is dismissed directly
			// rather than through the weak reference.
			case MSG_DISMISS_DIALOG:
				((DialogInterface) msg.obj).dismiss();
			}
		}
	}

	/**
	 * Keeps the dialog's content settings and, once installContent has run, the views that show
	 * them. It also handles clicks for both buttons.
	 */
	static class AlertParams implements View.OnClickListener {
		Context mContext;
		DialogInterface mDialogInterface;
		Window mWindow;
		
		public int mIconId = 0;
		
		public View mView;

		public CharSequence[] mItems;
		public ListAdapter mAdapter;
		public boolean mCancelable;
		public DialogInterface.OnCancelListener mOnCancelListener;
		public DialogInterface.OnKeyListener mOnKeyListener;

		public boolean mViewSpacingSpecified;

		public int mViewSpacingLeft;
		public int mViewSpacingTop;
		public int mViewSpacingRight;
		public int mViewSpacingBottom;

		public ListView mListView;
		
		TextView mButtonPositive;
		TextView mButtonNegative;
		
		public DialogInterface.OnClickListener mOnClickListener;
		
		TextView mMessageView;
		
		ScrollView mScrollView;
		
		TextView mVersionDescView;
		
		public CharSequence mVersionDesc;

		Handler mHandler;


		public Drawable mIcon;
		public View mCustomTitleView;
		ImageView mIconView;
		View mGapView;
		TextView mTitleView;
		public CharSequence mTitle;
		public CharSequence mMessage;
		public CharSequence mPositiveButtonText;
		public CharSequence mNegativeButtonText;
		Message mButtonPositiveMessage;
		Message mButtonNegativeMessage;

		public AlertParams(Context context, DialogInterface di, Window window) {
			mContext = context;
			mDialogInterface = di;
			mHandler = new ButtonHandler(di);

			mWindow = window;
		}
		
		public void setVersionDesc(String versionDesc){
			mVersionDesc = versionDesc;
			
			// Like setTitle and setMessage, this writes to the view once that view is bound, and
			// before then only stores the value for setupContent.
			if(mVersionDescView!=null){
				mVersionDescView.setText(versionDesc);
			}
		}
		
		public void setTitle(CharSequence title) {
			mTitle = title;
			// mTitleView is bound only when a non-empty title existed at install time. On a dialog
			// that started untitled, a later title is only stored.
			if (mTitleView != null) {
				mTitleView.setText(title);
			}
		}

		public void setCustomTitle(View customTitleView) {
			// Read only in setupTitles, so it takes effect only before installContent.
			mCustomTitleView = customTitleView;
		}

		public void setMessage(CharSequence message) {
			mMessage = message;
			if (mMessageView != null) {
				mMessageView.setText(message);
			}
		}

		public void setView(View view) {
			mView = view;
			// No padding is applied in this case. The five-argument variant pads the custom panel.
			mViewSpacingSpecified = false;
		}

		public void setView(View view, int viewSpacingLeft, int viewSpacingTop,
				int viewSpacingRight, int viewSpacingBottom) {
			mView = view;
			mViewSpacingSpecified = true;
			mViewSpacingLeft = viewSpacingLeft;
			mViewSpacingTop = viewSpacingTop;
			mViewSpacingRight = viewSpacingRight;
			mViewSpacingBottom = viewSpacingBottom;
		}

		/**
		 * Sets a click listener or a message to be sent when the button is
		 * clicked. You only need to pass one of {@code listener} or
		 * {@code msg}.
		 * 
		 * @param whichButton
		 *            Which button, can be one of
		 *            {@link DialogInterface#BUTTON_POSITIVE} or
		 *            {@link DialogInterface#BUTTON_NEGATIVE}
		 * @param text
		 *            The text to display in the button.
		 * @param listener
		 *            The {@link DialogInterface.OnClickListener} to use.
		 * @param msg
		 *            The {@link Message} to be sent when clicked.
		 */
		public void setButton(int whichButton, CharSequence text,
				DialogInterface.OnClickListener listener, Message msg) {

			// With only a listener given, a Message is built whose what is the button constant and
			// whose obj is the listener, which ButtonHandler later reads back. A caller's own msg
			// takes precedence, and the listener is then not used.
			if (msg == null && listener != null) {
				msg = mHandler.obtainMessage(whichButton, listener);
			}

			// Only the text and message are stored, and setupButtons reads them, so calls after
			// installContent do not change the buttons already shown. BUTTON_NEUTRAL and any other
			// value throw.
			switch (whichButton) {

			case DialogInterface.BUTTON_POSITIVE:
				mPositiveButtonText = text;
				mButtonPositiveMessage = msg;
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				mNegativeButtonText = text;
				mButtonNegativeMessage = msg;
				break;

			default:
				throw new IllegalArgumentException(
						"Button does not exist");
			}
		}

		/**
		 * Sets the icon by resource id; a non-positive id hides the icon.
		 * 
		 * @param resId
		 *            The resource id of the icon.
		 */
		public void setIcon(int resId) {
			
			mIconId = resId;
			// mGapView is assigned in the same place as mIconView, so the two are bound together.
			if (mIconView != null) {
				if(resId>0){
					mIconView.setImageResource(mIconId);
					mIconView.setVisibility(View.VISIBLE);
					mGapView.setVisibility(View.VISIBLE);
				}else if(resId<=0){
					mIconView.setVisibility(View.GONE);
					mGapView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Set an icon as supplied by a Drawable.
		 * 
		 * @param icon
		 *            The Drawable to be used as the icon.
		 */
		public void setIcon(Drawable icon) {
			mIcon = icon;
			// A null drawable, or views that are not yet bound, leaves the display as it is.
			// setupTitles uses the stored drawable only when no positive resource id is set.
			if ((mIconView != null) && (mIcon != null)) {
				mIconView.setImageDrawable(icon);
				mGapView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Returns the corresponding button for {@code whichButton}, or
		 * {@code null} if it does not exist.
		 * 
		 * @param whichButton
		 *            Which button should be retrieved, can be one of
		 *            {@link DialogInterface#BUTTON_POSITIVE} or
		 *            {@link DialogInterface#BUTTON_NEGATIVE}
		 * 
		 */
		public TextView getButton(int whichButton) {
			// Returns null before setupButtons has run and for any other button constant.
			TextView button = null;
			switch (whichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				button = mButtonPositive;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				button = mButtonNegative;
				break;
			}

			return button;
		}

		/**
		 * Lets the content scroll view handle the key event.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// executeKeyEvent returns true when the scroll view used the key, such as a DPAD press
			// that scrolled. False hands the key back to Dialog.
			return (mScrollView != null && mScrollView.executeKeyEvent(event));
		}

		/**
		 * Lets the content scroll view handle the key event.
		 */
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return (mScrollView != null && mScrollView.executeKeyEvent(event));
		}

		/**
		 * Installs the content based on our alert parameters.
		 */
		public void installContent() {
			//请求窗口的特征
			mWindow.requestFeature(Window.FEATURE_NO_TITLE);

			//遍历根视图的下面内容，设置可以编辑属性
			if (mView == null || !canTextInput(mView)) {
				// The flag is set only when no editable view exists. A custom view that holds a
				// text editor leaves the window's input-method handling as it is.
				mWindow.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}

			// setContentView must follow requestFeature, because requesting a feature after
			// content is added throws.
			mWindow.setContentView(R.layout.dialog_alert_custom);

			// The views exist only from this point, so values set earlier were kept in fields
			// until now.
			setupViews();
		}

		private View findViewById(int resId) {
			return mWindow.findViewById(resId);
		}

		/**
		 * Sets up the navigation buttons and content according to the alert
		 * parameters and the window's contents.
		 */
		private void setupViews() {

			//对话框主要有3大块，底部显示按钮
			LinearLayout bottomPanel = (LinearLayout) findViewById(R.id.dialog_bottom_panel);

			//中间为对话的主要内容
			setupContent(bottomPanel);
			// Content is set up first, then the buttons, then the titles.
			boolean hasButtons = setupButtons();

			//最上面显示标题,icon下来
			LinearLayout topPanel = (LinearLayout) findViewById(R.id.dialog_top_panel);
			boolean hasTitle = setupTitles(topPanel);

			// The button panel is hidden when neither button has text.
			View buttonPanel = findViewById(R.id.dialog_button_panel);
			if(!hasButtons){
				buttonPanel.setVisibility(View.GONE);
			}

			FrameLayout customPanel = (FrameLayout) mWindow.findViewById(R.id.dialog_custom_content);
			if (mView != null) {

				customPanel.setVisibility(View.VISIBLE);

				// The custom view fills the panel. Padding comes only from the five-argument
				// setView.
				customPanel.addView(mView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				if (mViewSpacingSpecified) {
					customPanel.setPadding(mViewSpacingLeft, mViewSpacingTop,
							mViewSpacingRight, mViewSpacingBottom);
				}

				// When a list view is set, the custom panel's weight is zeroed so it takes only
				// its measured height.
				if (mListView != null) {
					((LinearLayout.LayoutParams) customPanel.getLayoutParams())
							.weight = 0;
				}
			} else {
				customPanel.setVisibility(View.GONE);
			}

			if (hasTitle&&(mMessage == null) && (mView == null)) {

			} 
				
		}

		private void setupContent(LinearLayout contentPanel) {

			ScrollView scrollView = (ScrollView) findViewById(R.id.dialog_content_scroll_view);
			// The scroll view is made non-focusable and kept in mScrollView so key events can be
			// forwarded to it.
			scrollView.setFocusable(false);
			mScrollView = scrollView;

			// Special case for users that only want to display a String
			TextView messageView = (TextView) mWindow.findViewById(R.id.dialog_content_message);
			// If the message view is missing, the method returns early and also skips binding the
			// version description below.
			if (messageView == null) {
				return;
			}

			mMessageView = messageView;

			if (mMessage != null) {
				messageView.setText(mMessage);
			} else {
				// Without a message, the text view is removed and the scroll view hidden, so key
				// forwarding then has nothing to scroll.
				messageView.setVisibility(View.GONE);
				scrollView.removeView(messageView);
				scrollView.setVisibility(View.GONE);
			}

			TextView versionDescView = (TextView) mWindow.findViewById(R.id.tv_desc);
			if (versionDescView == null) {
				return;
			}

			mVersionDescView = versionDescView;
			// A null mVersionDesc shows as empty text.
			mVersionDescView.setText(mVersionDesc);
		}

		private boolean setupButtons() {
			// Bit flags record which buttons have text: 1 for positive, 2 for negative, 3 for
			// both.
			int BIT_BUTTON_POSITIVE = 1;
			int BIT_BUTTON_NEGATIVE = 2;
			int whichButtons = 0;
			
			//确定取消
			mButtonNegative = (TextView) mWindow.findViewById(R.id.dialog_button1);
			// dialog_button1 holds the negative button and dialog_button2 the positive one. Each
			// gets this AlertParams as its click listener even when hidden.
			mButtonNegative.setOnClickListener(this);
			
			if (TextUtils.isEmpty(mNegativeButtonText)) {
				mButtonNegative.setVisibility(View.GONE);
			} else {
				mButtonNegative.setText(mNegativeButtonText.toString());

				mButtonNegative.setVisibility(View.VISIBLE);
				whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
			}

			mButtonPositive = (TextView) mWindow.findViewById(R.id.dialog_button2);
			mButtonPositive.setOnClickListener(this);
			
			if (TextUtils.isEmpty(mPositiveButtonText)) {
				mButtonPositive.setVisibility(View.GONE);
			} else {
				mButtonPositive.setText(mPositiveButtonText.toString());

				mButtonPositive.setVisibility(View.VISIBLE);

				whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
			}

			//只有一个按键时要打出首先请求焦点,并设置为居中
			if (whichButtons == BIT_BUTTON_POSITIVE) {
				//center the button
				centerButton(mButtonPositive);
				
				// A single visible button is centered and takes focus. For example, text on the
				// positive button only gives whichButtons 1, so the positive button is centered
				// and focused.
				mButtonPositive.requestFocus();
			} else if (whichButtons == BIT_BUTTON_NEGATIVE) {
				//center the button
				centerButton(mButtonNegative);

				mButtonNegative.requestFocus();
			} else if (whichButtons == (BIT_BUTTON_POSITIVE | BIT_BUTTON_NEGATIVE)) {
				
				// With both buttons (whichButtons 3), neither is centered and the positive button
				// takes focus.
				mButtonPositive.requestFocus();
			}

			// Returns true when at least one button has text, and setupViews hides the button
			// panel otherwise.
			if (whichButtons != 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Stretches a single button over the full width and centers it.
		 */

		private void centerButton(TextView button) {

			// The cast expects the button to sit in a LinearLayout. Weight 0 with MATCH_PARENT
			// width makes the one button span the row instead of sharing it by weight.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
			params.gravity = Gravity.CENTER;
			params.weight = 0;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			button.setLayoutParams(params);

		}

		private boolean setupTitles(LinearLayout topPanel) {
			boolean hasTitle = true;
			
			// A custom title takes priority, so mTitle and the icon are not bound and hasTitle
			// stays true.
			if (mCustomTitleView != null) {
				// Add the custom title view directly to the topPanel layout
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				topPanel.addView(mCustomTitleView, 0, lp);

				// Hide the title template
				View titleTemplate = mWindow.findViewById(R.id.dialog_title_template);

				titleTemplate.setVisibility(View.GONE);
			} else {
		
				final boolean hasTextTitle = !TextUtils.isEmpty(mTitle);

				ImageView iconView = (ImageView) mWindow.findViewById(R.id.dialog_title_icon);

				View gapView = findViewById(R.id.dialog_title_gap);

				// The icon and gap views are stored even when no title is shown, for later setIcon
				// calls.
				mIconView = iconView;
				mGapView = gapView;
				
				if (hasTextTitle) {
					
					// Display the title if a title is supplied, else hide it.
					mTitleView = (TextView) mWindow.findViewById(R.id.dialog_title_text);

					mTitleView.setText(mTitle);
					
					// The icon is chosen in this order: a positive resource id, then the drawable,
					// and otherwise the icon and gap are hidden. For example, mIconId 0 with mIcon
					// null hides both.
					if(mIconId>0){

						iconView.setImageResource(mIconId);
						gapView.setVisibility(View.VISIBLE);
					}else if(mIcon!=null){

						iconView.setImageDrawable(mIcon);
						gapView.setVisibility(View.VISIBLE);
					}else if(mIconId<=0){
						gapView.setVisibility(View.GONE);
						iconView.setVisibility(View.GONE);
					}

				} else {
					// Hide the title icon.
					View titleTemplate = mWindow.findViewById(R.id.dialog_title_template);

					// With no title text, the template, the icon and the whole top panel are
					// hidden, and false is returned.
					titleTemplate.setVisibility(View.GONE);
					iconView.setVisibility(View.GONE);
					topPanel.setVisibility(View.GONE);

					hasTitle = false;
				}
			
			}
			
			return hasTitle;
		}

		public void onClick(View v) {
			Message m = null;

			if ((v == mButtonPositive) && (mButtonPositiveMessage != null)) {
				// The stored message is copied because a Message cannot be sent twice. The copy
				// lets the same button fire again on later clicks.
				m = Message.obtain(mButtonPositiveMessage);
			} else if ((v == mButtonNegative) && (mButtonNegativeMessage != null)) {
				m = Message.obtain(mButtonNegativeMessage);
			}

			if (m != null) {
				// Both messages go to the same handler in order, so the listener runs before the
				// dismiss. A button that has no message still dismisses the dialog.
				m.sendToTarget();
			}

			//延时通知关闭对话框
			mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG,
					mDialogInterface).sendToTarget();
		}
	}
}
