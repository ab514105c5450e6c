/*
 * Top-bar layout that, on each measure, pads its top by the status-bar height and, when
 * isSyvariaPhone() returns false, fixes its height to a minimum plus that padding and pulls itself
 * up by an equal negative top margin. The minimum comes from a "minHeight" resource attribute read
 * in the constructor, else R.dimen.topbar_height.
 */
package com.syvaria.message.center;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvaria.message.center.util.TransparentBackgroundUtil;
import com.syvaria.common.util.UiUtil;

public class TopbarLayout extends LinearLayout {

	private int mMinHeight = -1;

	public TopbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only a resource reference counts here, so a positive id is required; otherwise
		// mMinHeight stays -1 and onMeasure falls back to the dimension resource.
		int topbarHeightResId = attrs.getAttributeResourceValue(null, "minHeight", -1);
		if (topbarHeightResId > 0) {
			mMinHeight = context.getResources().getDimensionPixelSize(topbarHeightResId);
		}
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		int statusHeight = UiUtil.getStatusBarHeight(getContext());

		// Padding is set only when it differs, so later measures leave it as is.
		if (getPaddingTop() != statusHeight) {
			setPadding(0, statusHeight, 0, 0);
		}

		if (!TransparentBackgroundUtil.isSyvariaPhone()) {
			int minHeight;
			if (mMinHeight != -1) {
				minHeight = mMinHeight;
			} else {
				minHeight = getResources().getDimensionPixelSize(R.dimen.topbar_height);
			}
			// Example: minimum 48px and status bar 24px give a height of 72px.
			if (getMeasuredHeight() != minHeight + statusHeight) {
				ViewGroup.LayoutParams params = getLayoutParams();
				params.height = minHeight + statusHeight;
				setLayoutParams(params);
			}

			MarginLayoutParams layoutParams = (MarginLayoutParams)getLayoutParams();

			if (layoutParams.topMargin != -statusHeight) {
				layoutParams.topMargin = -statusHeight;
			}

		}

	}
}
