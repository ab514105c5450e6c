/*
 * Flows its children left to right into rows, starting a new row when the next child would exceed
 * the content width. onMeasure records each row's child count, width and height in mRows, and
 * onLayout walks those rows in child order to place the children, so placement depends on the rows
 * left by the latest measure. Spacing comes from the verticalSpacing and horizontalSpacing
 * attributes, and a tag equal to "rtl" switches to right-to-left placement.
 */
package com.syvaria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SyvariaGridLayout extends ViewGroup {
	private int mVerticalSpacing = 0;
	private int mHorizontalSpacing = 0;
	private boolean isldrtl = false;
	protected ArrayList<RowInfo> mRows = new ArrayList<RowInfo>();

	public SyvariaGridLayout (Context context) {
		super(context);
	}
	
	public SyvariaGridLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}
	
	public SyvariaGridLayout (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}
	
	/**
	 * Both attributes are read with a null namespace and must reference dimension resources; a
	 * literal or missing value gives 0, which leaves the spacing at 0.
	 */
	private void initAttributes (AttributeSet attrs) {
		int id = attrs.getAttributeResourceValue(null, "verticalSpacing", 0);
		if (id > 0) {
			setVerticalSpacing(getContext().getResources().getDimensionPixelSize(id));
		}
		
		id = attrs.getAttributeResourceValue(null, "horizontalSpacing", 0);
		if (id > 0) {
			setHorizontalSpacing(getContext().getResources().getDimensionPixelSize(id));
		}
		Object obj = this.getTag();
		if(obj != null){
			if("rtl".equals((String)obj)) {
				setLdrtl(true);
			}
		}
	}
	
	public int getRowCount () {
		return mRows.size();
	}
	
	public RowInfo getRowInfo (int rowIndex) {
		return mRows.get(rowIndex);
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Changing spacing requests a new layout so rows are rebuilt with the new gaps; setLdrtl does
	 * not request one, so it takes effect on the next layout pass.
	 */
	public void setVerticalSpacing (int verticalSpacing) {
		mVerticalSpacing = verticalSpacing;
		requestLayout();
	}
	public void setHorizontalSpacing (int horizontalSpacing) {
		mHorizontalSpacing = horizontalSpacing;
		requestLayout();
	}
	
	
	
	public boolean isldrtl() {
		return isldrtl;
	}

	public void setLdrtl(boolean isldrtl) {
		this.isldrtl = isldrtl;
	}

	public int getVerticalSpacing () {
		return mVerticalSpacing;
	}
	
	public int getHorizontalSpacing () {
		return mHorizontalSpacing;
	}
	
	public void setMaxRows (int nRows) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int childCount = getChildCount();
		int maxWidth = 0;
		int widthUsed = 0;
		int heightUsed = 0;	
		
		widthSize -= (getPaddingLeft() + getPaddingRight());
		
		// Rows are rebuilt from scratch on each pass. With 100px of content width, 10px horizontal
		// spacing and three 40px children, the first fills 40, the second makes 40+10+40=90, and
		// the third would make 140 > 100, so the first row closes at width 90 and the third starts
		// a new row at 40; maxWidth ends at 90.
		mRows.clear();
		RowInfo ri = new RowInfo();
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			// Each child is measured against the full parent width because widthUsed stays 0,
			// while heightUsed grows with closed rows. Row widths add measured widths only, not
			// child margins.
			measureChildWithMargins(child, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
			
			int nHeight = child.getMeasuredHeight();
			int nWidth = child.getMeasuredWidth();
			
			int tempWidth = ri.width + nWidth;
			if (ri.childCount > 0) {
				tempWidth += mHorizontalSpacing;
			}
			
			// Under an UNSPECIFIED width spec no row is ever closed, so all children share one
			// row.
			if ((widthMode != MeasureSpec.UNSPECIFIED)
					&& (tempWidth > widthSize)) {
				// Once closed rows already fill the available height the loop stops: this child
				// and all later ones belong to no row, so onLayout never positions them.
				if ((heightMode != MeasureSpec.UNSPECIFIED) && (heightUsed >= heightSize)) {
					break;
				}
				
				if (mRows.size() > 0) {
					heightUsed += mVerticalSpacing;
				}
				heightUsed += ri.height;
				mRows.add(ri);
				
				ri = new RowInfo();
			}
			
			if (ri.childCount > 0) {
				ri.width += mHorizontalSpacing;
			}
			
			ri.width += nWidth;
			ri.childCount++;
			maxWidth = Math.max(maxWidth, ri.width);
			
			ri.height = Math.max(ri.height, nHeight);
		}
		
		// The last open row is added here; with no children mRows stays empty and the view
		// measures as its padding alone.
		if (ri.childCount > 0) {
			if (mRows.size() > 0) {
				heightUsed += mVerticalSpacing;
			}
			heightUsed += ri.height;
			mRows.add(ri);
		}
		setMeasuredDimension(
				resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(heightUsed + getPaddingTop() + getPaddingBottom(), heightMeasureSpec) 
				);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// i is the running child index across rows, so children are placed in the same order
		// onMeasure assigned them to rows.
		int i = 0;
		int childTop = getPaddingTop();
		if(isldrtl) {
			int widthP = this.getMeasuredWidth() - getPaddingRight();
			for (int j = 0; j < mRows.size(); j++) {
				for (int k = 0; k < (mRows.get(j)).childCount; k++) {
					View child = getChildAt(i);
					int childWidth = child.getMeasuredWidth();
					child.layout(widthP - mHorizontalSpacing*3 - (childWidth + mHorizontalSpacing) * k - (childWidth + mHorizontalSpacing), childTop, widthP - mHorizontalSpacing*3 - (childWidth + mHorizontalSpacing) * k, childTop + child.getMeasuredHeight());
					i++;
				}
				childTop += mVerticalSpacing + mRows.get(j).height;
			}
		}else {
			int childLeft = 0;
			for (int j = 0; j < mRows.size(); j++) {
				childLeft = getPaddingLeft();
				for (int k = 0; k < (mRows.get(j)).childCount; k++) {
					View child = getChildAt(i);
					int nr = childLeft + child.getMeasuredWidth();
					// The last child's right edge is set to the content's right edge instead of its measured width.
					if (i == getChildCount() - 1) {
						nr = r - l - getPaddingRight();
					}
					child.layout(childLeft, childTop, nr, childTop
							+ child.getMeasuredHeight());
					childLeft = nr + mHorizontalSpacing;
					i++;
				}
				// Each row moves down by its tallest child plus the vertical spacing.
				childTop += mVerticalSpacing + mRows.get(j).height;
			}
		}
	}
	
	/**
	 * Margin-aware params, so measureChildWithMargins can read child margins set in XML or code.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(LayoutParams source) {
			super(source);
		}
	}
	
	/**
	 * One measured row: its child count, summed width including spacing, and tallest child height.
	 */
	public static class RowInfo {
		int childCount;
		int height;
		int width;
	}
}
