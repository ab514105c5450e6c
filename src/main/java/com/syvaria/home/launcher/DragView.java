package com.syvaria.home.launcher;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.syvaria.family.R;

/**
 * The view that is being dragged.
 */
@SuppressLint("NewApi")
public class DragView extends View implements DragController.VisualizeCalibration
{
    private static final String TAG = "DragView";
    // View offset
    private Point mDragVisualizeOffset = null;
    // The bitmap we're dragging
    private Bitmap mBitmap;
    // where we clicked this element from
    private int mRegistrationX;
    private int mRegistrationY;
    private Paint mPaint;
    private boolean mHasDrawn = false;
    private Bitmap mMask;
    private boolean mShowMask = false;
    private Paint mCustomPaint;
    private ViewGroup mOwner = null;
    private boolean mRemoving = false;
    
    /**
     * Construct the drag view.
     * <p>
     * The registration point is the point inside our view initially pressed by the user. When the view is moved to a touch
     * point (x, y), its top left corner will be at (x - registrationX, y - registrationY).
     * </p>
     * @param owner
     *            the view group the drag view is added to
     * @param bitmap
     *            The bitmap that we're dragging around.
     * @param dragLayerX
     *            registration x
     * @param dragLayerY
     *            registration y
     * @param finalScale
     *            final scale
     * @param dragScale
     *            scale ratio of drag view
     * @param dragVisualizeOffset
     */
    public DragView(ViewGroup owner, Bitmap bitmap, int dragLayerX, int dragLayerY, float finalScale, float dragScale,
            int[] dragVisualizeOffset)
    {
        // The owner is kept for the later addView in show() and removeView in remove().
        super(owner.getContext());
        mOwner = owner;
        mBitmap = bitmap;
        mRegistrationX = dragLayerX;
        mRegistrationY = dragLayerY;
        
        setDragVisualizeOffset(dragVisualizeOffset);
    }
    
    /**
     * Position of the drag image relative to the touch locations
     * @param dragVisualizeOffset
     */
    public void setDragVisualizeOffset(int[] dragVisualizeOffset)
    {
        // The array needs at least two entries. Its values are copied, so later changes to the
        // array have no effect.
        mDragVisualizeOffset = new Point(dragVisualizeOffset[0], dragVisualizeOffset[1]);
    }
    
    @Override
    public void getVisionOffset(int[] visionOffset)
    {
        visionOffset[0] = mDragVisualizeOffset.x;
        visionOffset[1] = mDragVisualizeOffset.y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The view is always exactly the bitmap's size, whatever the measure specs.
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        mHasDrawn = true;
        // A custom paint replaces mPaint. Below API 11 alpha lives in mPaint, so with a custom
        // paint set, setAlpha has no visible effect.
        canvas.drawBitmap(mBitmap, 0f, 0f, mCustomPaint == null ? mPaint : mCustomPaint);
        if (mShowMask)
        {
            // The mask is loaded on each draw and stretched over the whole bitmap.
            Drawable mask = getContext().getResources().getDrawable(R.drawable.launcher_drag_delete_mask); 
            mask.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mask.draw(canvas);
        }
    }
    
    public Bitmap getBitmap()
    {
        return mBitmap;
    }
    
    /**
     * Set whether to show mask in drag view 
     * @param showMask
     */
    public void setMask(boolean showMask)
    {
        mShowMask = showMask;
        invalidate();
    }
    
    public void setPaint(Paint paint)
    {
        this.mCustomPaint = paint;
        invalidate();
    }
    
    public boolean hasDrawn()
    {
        return mHasDrawn;
    }
    
    @Override
    @SuppressLint("NewApi")
    public void setAlpha(float alpha)
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            super.setAlpha(alpha);
        }
        else
        {
            if (mPaint == null)
                mPaint = new Paint();
            // Maps 0..1 onto 0..255. For example, 0.5 becomes 127 after truncation.
            mPaint.setAlpha((int) (alpha * 255));
            invalidate();
        }
    }
    
    /**
     * <p>
     * Sets the translationX property for this view, a value added to the position along the X axis.
     * </p>
     * @param translationX
     *            The new translation value for this View.
     */
    @SuppressLint("NewApi")
    public void setTranslationX(int translationX)
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            super.setTranslationX(translationX);
        }
        else
        {
            // Takes an int, so this overloads rather than overrides View.setTranslationX(float),
            // and float calls bypass it. Below API 11 the position is stored in the layout params
            // that DragLayer.onLayout uses.
            DragLayer.LayoutParams lp = (DragLayer.LayoutParams) this.getLayoutParams();
            if (lp != null)
            {
                lp.x = translationX;
            }
        }
    }
    
    /**
     * <p>
     * Sets the translationY property for this view, a value added to the position along the Y axis.
     * </p>
     * @param translationY
     *            The new translation value for this View.
     */
    @SuppressLint("NewApi")
    public void setTranslationY(int translationY)
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            super.setTranslationY(translationY);
        }
        else
        {
            DragLayer.LayoutParams lp = (DragLayer.LayoutParams) this.getLayoutParams();
            if (lp != null)
            {
                lp.y = translationY;
            }
        }
    }
    
    @Override
    @SuppressLint("NewApi")
    public float getAlpha()
    {
        // Below API 11, alpha is read back from the paint, and is 1.0 if setAlpha was never
        // called.
        return Build.VERSION.SDK_INT >= 11 ? super.getAlpha() : mPaint == null ? 1.0f : (mPaint.getAlpha() / 255.0f);
    }
    
    @Override
    @SuppressLint("NewApi")
    public float getScaleX()
    {
        // Below API 11 no scaling is applied, so the scale always reads as 1.
        return Build.VERSION.SDK_INT >= 11 ? super.getScaleX() : 1.0f;
    }
    
    @Override
    @SuppressLint("NewApi")
    public float getScaleY()
    {
        return Build.VERSION.SDK_INT >= 11 ? super.getScaleY() : 1.0f;
    }

    @Override
    @SuppressLint("NewApi")
    public float getTranslationX()
    {
        return Build.VERSION.SDK_INT >= 11 ? super.getTranslationX() : ((DragLayer.LayoutParams) getLayoutParams()) == null ? 0.0f : ((DragLayer.LayoutParams) getLayoutParams()).x;
    }
    
    @Override
    public float getTranslationY()
    {
        return Build.VERSION.SDK_INT >= 11 ? super.getTranslationY() : ((DragLayer.LayoutParams) getLayoutParams()) == null ? 0.0f : ((DragLayer.LayoutParams) getLayoutParams()).y;
    }
    
    public void show(int touchX, int touchY)
    {
        if (Build.VERSION.SDK_INT < 11)
        {
            // Below API 11, the view is laid out by DragLayer at lp.x, lp.y, so it needs real
            // pixel sizes and customPosition.
            DragLayer.LayoutParams lp = new DragLayer.LayoutParams(DragLayer.LayoutParams.WRAP_CONTENT, DragLayer.LayoutParams.WRAP_CONTENT);
            lp.customPosition = true;
            lp.width = mBitmap.getWidth();
            lp.height = mBitmap.getHeight();
            mOwner.addView(this, lp);
        }
        else
        {
            mOwner.addView(this);
        }
        // Moved after addView so the layout params exist on the pre-11 path.
        move(touchX, touchY);
    }
    
    void move(int touchX, int touchY)
    {
        // Places the grab point under the finger. For example, touch (300, 400) with registration
        // (20, 30) puts the top-left at (280, 370).
        setTranslationX(touchX - mRegistrationX);
        setTranslationY(touchY - mRegistrationY);
        // Below API 11 the position lives in layout params, so it only takes effect after a new
        // layout.
        requestLayout();
    }
   
    void moveToAbsPos(int x ,int y)
    {
        // Re-centers the registration point on the view. For an 80x60 view it becomes (40, 30),
        // and x = 200 gives translation 160.
        int tmpX = getWidth()/2;
        int tmpY = getHeight()/2;
        if(tmpX != mRegistrationX ||mRegistrationY != tmpY )
        {
            mRegistrationX = tmpX;
            mRegistrationY = tmpY;
        }        
        setTranslationX(x - mRegistrationX);
        setTranslationY(y - mRegistrationY);
    }
    void setRemoving()
    {
        mRemoving = true;
    }
    
    boolean isRemoving()
    {
        return mRemoving;
    }
    
    void remove()
    {
        // Only the first call removes the view, because mOwner is then null. The assertion needs
        // setRemoving() first when assertions are enabled.
        assert (mRemoving);
        if (mOwner != null)
        {
            mOwner.removeView(this);
            mOwner = null;
        }
    }
    
    public int[] getPosition(int[] pos)
    {
        if (pos == null)
            pos = new int[2];
        // Translations are truncated to whole pixels.
        pos[0] = (int) getTranslationX();
        pos[1] = (int) getTranslationY();
        return pos;
    }
}
