/*
 * Places three children, found by id, in a vertical stack: a square handle as wide as the layout,
 * with the leftover height split one quarter above it and three quarters below. The ids come from
 * the XML attributes handle, topid and bottomid, and the views are looked up once inflation
 * finishes. onMeasure then computes the rectangles that onLayout applies over whatever
 * LinearLayout placed.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PreViewLayout extends LinearLayout {

    private int mHandleId = 0;
    private int mTopViewId = 0;
    private int mBottomViewId = 0;

    private View mHandleView;
    private View mTopView;
    private View mBottomView;
    
    private Rect mHandleRect = null;
    private Rect mTopRect = null;
    private Rect mBottomRect = null;
    
    public PreViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read without a namespace, so the attributes are written unprefixed in the layout XML; a
        // missing attribute yields 0.
        mHandleId = attrs.getAttributeResourceValue(null, "handle", 0);
        mTopViewId = attrs.getAttributeResourceValue(null, "topid", 0);
        mBottomViewId = attrs.getAttributeResourceValue(null, "bottomid", 0);
    }
    
    @Override
    protected void onFinishInflate() {
        mHandleView = findViewById(mHandleId);
        mTopView = findViewById(mTopViewId);
        mBottomView = findViewById(mBottomViewId);
    }
    
    public View getHandleView() {
        return mHandleView;
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        // Integer division leaves any remainder in the bottom part. With h=1000 and w=600, 400 is
        // left over, so the top is 100, the handle spans 100 to 700, and the bottom is 300, from
        // 700 to 1000.
        int topHeight = (h - w)/4;
        int bottomHeight = h - w - topHeight;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        
        mHandleView.measure(widthMeasureSpec, heightMeasureSpec);
        
        mHandleRect = new Rect(0, topHeight, w, topHeight + w);
        
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(topHeight, MeasureSpec.EXACTLY);
        
        mTopView.measure(widthMeasureSpec, heightMeasureSpec);

        mTopRect = new Rect(0, 0, w, topHeight);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(bottomHeight, MeasureSpec.EXACTLY);
        
        mBottomView.measure(widthMeasureSpec, heightMeasureSpec);

        mBottomRect = new Rect(0, h - bottomHeight, w, h);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // LinearLayout positions the children first, and they are then moved to the rectangles
        // from the last onMeasure, so a layout must follow a measure.
        super.onLayout(changed, l, t, r, b);

        mHandleView.layout(mHandleRect.left, mHandleRect.top, mHandleRect.right, mHandleRect.bottom);
        mTopView.layout(mTopRect.left, mTopRect.top, mTopRect.right, mTopRect.bottom);
        mBottomView.layout(mBottomRect.left, mBottomRect.top, mBottomRect.right, mBottomRect.bottom);
    }
}
