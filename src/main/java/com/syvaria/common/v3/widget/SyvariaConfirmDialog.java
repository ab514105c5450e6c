/*
 * Shows a two-button confirmation dialog whose title, message, button labels and click callbacks
 * are stored in fields by a chained Builder and are only applied to views when show() runs. Each
 * show() inflates a new layout, binds the stored values, then widens the window to the screen
 * width. Both buttons run their optional callback and then dismiss the dialog, while a tap outside
 * cancels it without calling either callback.
 */
package com.syvaria.common.v3.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.family.R;

public class SyvariaConfirmDialog extends Dialog {

	public interface IDialogClickListener {
		public void onClick(Dialog dialog);
	}
	
	/**
	 * Every setter changes the one dialog made in the constructor, and create() returns that same
	 * instance, so setter calls made after create() still change the dialog already returned.
	 */
	public static class Builder {
		private SyvariaConfirmDialog mDialog = null;
		public Builder (Context context) {
			mDialog = new SyvariaConfirmDialog(context);
		}
		
		/**
		 * Lets a subclass pass in its own dialog instance so the same setter chain configures it.
		 */
		protected Builder (SyvariaConfirmDialog dialog) {
			mDialog = dialog;
		}
		
		public Builder setTitle (String title) {
			mDialog.setTitle(title);
			return this;
		}
		
		public Builder setContent (String content) {
			mDialog.setContent(content);
			return this;
		}
		
		public Builder setButtonOK (String btnText, IDialogClickListener clickListener) {
			mDialog.setButtonOK(btnText, clickListener);
			return this;
		}
		
		public Builder setButtonCancel (String btnText, IDialogClickListener clickListener) {
			mDialog.setButtonCancel(btnText, clickListener);
			return this;
		}
		
		public SyvariaConfirmDialog create () {
			return mDialog;
		}
	}
	
	private Context mContext = null;
	
	private String mTitle = null;
	private String mContent = null;
	private String mBtnOkText = null;
	private IDialogClickListener mOkClick = null;
	private String mBtnCancelText = null;
	private IDialogClickListener mCancelClick = null;
	protected SyvariaConfirmDialog(Context context) {
		super(context, R.style.V3_ConfirmDialog);
		mContext = context;
		// A tap outside cancels the dialog through Dialog's own cancel handling, so mCancelClick
		// is not called on that path.
		setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Runs on every show(), inflating a fresh layout and replacing the content view, so values set
	 * between shows take effect. mTitle goes in text_title (hidden when empty), mContent in
	 * text_alert_info.
	 */
	private void init() {
		ViewGroup childView = (ViewGroup)getLayoutInflater().inflate(R.layout.v3_common_widget_confirm_dialog, null);
		ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(childView, vParams);
		Button btnOk = (Button)childView.findViewById(R.id.btn_ok);
		Button btnCancel = (Button)childView.findViewById(R.id.btn_cancel);
		TextView textTitle = (TextView)childView.findViewById(R.id.text_alert_info);
		Log.d("TAG", "R=2131623989 btnOk=" + btnOk + " btnCancel=" + btnCancel + " textTitle=" + textTitle + " childView=" + childView);
		textTitle.setText(mContent);
		TextView textHead = (TextView)childView.findViewById(R.id.text_title);
		textHead.setText(mTitle);
		textHead.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
		
		btnOk.setText(mBtnOkText);
		// The callback runs before dismiss(), so the listener sees the dialog still showing; with
		// a null listener the button only closes the dialog.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOkClick != null) {
					mOkClick.onClick(SyvariaConfirmDialog.this);
				}
				dismiss();
			}
		});
		
		// A null label leaves the button text empty; the cancel button is wired the same way as
		// OK.
		btnCancel.setText(mBtnCancelText);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCancelClick != null) {
					mCancelClick.onClick(SyvariaConfirmDialog.this);
				}
				dismiss();
			}
		});
	}
	
	private void setButtonOK (String btnText, IDialogClickListener clickListener) {
		mBtnOkText = btnText;
		mOkClick = clickListener;
	}
	
	private void setButtonCancel (String btnText, IDialogClickListener clickListener) {
		mBtnCancelText = btnText;
		mCancelClick = clickListener;
	}
	
	private void setTitle (String title) {
		mTitle = title;
	}
	
	private void setContent (String content) {
		mContent = content;
	}
	
	@Override
	public void show() {
		init();
		super.show();
		// The width is written after super.show(), replacing whatever width the dialog style gives
		// the window with SystemUtil's screen width for the context passed at construction.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = SystemUtil.getScreenWidth(mContext);
		getWindow().setAttributes(lp);
	}
}
