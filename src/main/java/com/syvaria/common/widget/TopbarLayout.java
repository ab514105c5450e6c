/*
 * Reserves the status bar height as top padding and, unless BuildInfo.ENABLE_FULL_SCREEN is set,
 * fixes its own height to status bar plus bar height and pulls itself up by the status bar height
 * with a negative top margin.
 */
package com.syvaria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvaria.common.util.UiUtil;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;

public class TopbarLayout extends LinearLayout {

	public TopbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only a minHeight given as a dimension resource is used; otherwise mMinHeight stays -1
		// and the dimen topbar_height applies.
		int res = attrs.getAttributeResourceValue(null, "minHeight", -1);
		if (res > 0) {
			mMinHeight = context.getResources().getDimensionPixelSize(res);
		}
	}

	private int mMinHeight = -1;
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int statusHeight = UiUtil.getStatusBarHeight(getContext());
		if (getPaddingTop() != statusHeight) {
			// setPadding also zeroes left, right and bottom padding.
			this.setPadding(0, statusHeight, 0, 0);
		}
		if (!BuildInfo.ENABLE_FULL_SCREEN) {
			int topbarHeight = mMinHeight != -1 ? mMinHeight : getResources().getDimensionPixelSize(
					(R.dimen.topbar_height));
			// setLayoutParams requests another layout; this check stops the repeat once the
			// measured height matches.
			if (getMeasuredHeight() != statusHeight + topbarHeight) {
				ViewGroup.LayoutParams params = this.getLayoutParams();
				params.height = statusHeight + topbarHeight;
				setLayoutParams(params);
			}
			MarginLayoutParams lp = ((MarginLayoutParams)this.getLayoutParams());
			if (lp.topMargin != -statusHeight) {
				lp.topMargin = -statusHeight;
			}
		}
	}
}
