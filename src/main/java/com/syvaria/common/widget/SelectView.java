/*
 * A TextView that works as a select-all/select-none switch: each click flips mSelected, swaps the
 * label and reports the new state to an optional listener.
 */
package com.syvaria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syvaria.family.R;

public class SelectView extends TextView {
	private boolean mSelected = false;
	private Context mContext = null;
	private ISelectListener mListener = null;
	
	public SelectView (Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * The click handler is attached here, so it is wired only when the view is inflated from XML.
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		setOnClickListener(CLICK);
	}
	
	public void setListener (ISelectListener listener) {
		mListener = listener;
	}
	
	public void show () {
		mSelected = false;
		setVisibility(VISIBLE);
		toggle(mSelected);
	}
	
	public void hide () {
		setVisibility(GONE);
	}
	
	/**
	 * Sets only the label and notifies the listener; mSelected is left unchanged, so only show()
	 * and clicks update it. True shows the select_none text, false shows select_all.
	 */
	public void toggle (boolean selected) {
		if (selected) {
			setText(mContext.getString(R.string.select_none));
		} else {
			setText(mContext.getString(R.string.select_all));
		}
		if (mListener != null)
			mListener.onChanged(selected);
	}
	
	public View.OnClickListener CLICK = new View.OnClickListener() {
		public void onClick(View v) {
			mSelected = !mSelected;
			toggle(mSelected);
		}
	};
	
	public interface ISelectListener {
		public void onChanged (boolean selected);
	}
}
