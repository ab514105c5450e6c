/*
 * Routes key, touch and unhandled-move events to a DragController, places children that carry
 * custom positions, and animates a DragView onto its drop target. The controller must be set with
 * setDragController before any event arrives, because every forwarding call uses it without a null
 * check. To animate a drop, the code maps the target child into this layer's coordinates, corrects
 * the result by both views' vision offsets, and animates the drag view there. When the animation
 * ends, the child is shown again, its CellLayout parent shakes it, and the drag view is removed. A
 * two-finger state recorded during interception decides whether children may stop this layer from
 * intercepting, and a static wallpaper bitmap can be drawn at a stored horizontal offset.
 */
package com.syvaria.home.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.syvaria.family.R;

/**
 * A ViewGroup that coordinates dragging across its descendants
 */
@SuppressLint("Override")
public class DragLayer extends FrameLayout
{
    private static final int DEFAULT_DRAGVIEW_FADEOUT_DURATION = 100;
    
    /**
     * Receives every key, touch and unhandled-move event this layer gets, so it must be set before
     * the layer is attached and receiving input.
     */
    private DragController mDragController;
    
    // wallpaper scrolling
    private float mWpStepX = 0.000000f;
    /**
     * Last step and offset values accepted by updateWallpaperOffset; only mWpOffsetX is compared
     * to filter out repeated updates.
     */
    private float mWpStepY = 0.000000f;
    private float mWpOffsetX = 0.000000f;
    private float mWpOffsetY = 0.000000f;
    /**
     * Set by getWallpaperBitmap on each call: the static wallpaper bitmap, or null while a live
     * wallpaper is active.
     */
    private Bitmap mWallpaper;
    /**
     * Size of the last loaded static wallpaper bitmap, recorded together with mWallpaper.
     */
    private int mWpWidth = 0;
    private int mWpHeight = 0;
    /**
     * Pixels by which drawWallpaper shifts the bitmap to the left.
     */
    private int mOldOffsetX = 0;
    /**
     * When false, updateWallpaperOffset rejects every update and returns false.
     */
    private boolean mWpScrolling = true;
    /**
     * Y positions of both pointers, captured when two pointers are first seen in
     * onInterceptTouchEvent; non-null means a two-finger gesture is in progress, which blocks
     * children from disabling interception.
     */
    private float[] mOldPositions;
    
    private int mXDown;
    private int mYDown;
    /**
     * Given in density-independent units and converted to pixels in the constructor.
     */
    private int mScaledUpsideScreenOutTouch = 40;
    
    // for Animation
    private DecelerateInterpolator mCubicEaseOutInterpolator = new DecelerateInterpolator(1.5f);
    /**
     * Scratch array that animateDragViewIntoPosition passes to getLocationInDragLayer; its
     * contents are overwritten on each call.
     */
    private int[] mTmpPos = new int[2];
    private Launcher mLauncher;
    /**
     * Source of the wallpaper drawable and of the live-wallpaper check in getWallpaperBitmap.
     */
    private WallpaperManager mWallpaperManager;
    private Point mScreenSize;
    
    /**
     * Used to create a new DragLayer from XML.
     * @param context The application's context.
     * @param attrs The attributes set for this layer.
     */
    @SuppressLint("NewApi")
    public DragLayer(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        mWallpaperManager = WallpaperManager.getInstance(context);
        mScreenSize = new Point();
        
        float density = getResources().getDisplayMetrics().density;
        // Converts to pixels; for example, at density 1.5 the value 40 becomes 60.
        mScaledUpsideScreenOutTouch = (int) (mScaledUpsideScreenOutTouch * density);
        // setLayoutDirection exists only from API 17; forcing left-to-right keeps this layout's
        // children from being mirrored under right-to-left locales.
        if (Build.VERSION.SDK_INT >= 17)
        {
            this.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }
    
    /**
     * Subtracts this layer's window position from v's and uses v's measured size; for example,
     * layer at (0,50) and an 80x80 view at (100,250) give Rect(100,200,180,280).
     */
    public void getViewRectRelativeToSelf(View v, Rect r)
    {
        int[] loc = new int[2];
        getLocationInWindow(loc);
        int x = loc[0];
        int y = loc[1];
        
        v.getLocationInWindow(loc);
        int vX = loc[0];
        int vY = loc[1];
        
        int left = vX - x;
        int top = vY - y;
        r.set(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }
    
    public void setDragController(DragController controller)
    {
        mDragController = controller;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The controller sees the key first; normal dispatch runs only if it did not consume the
        // event.
        return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
    
    private boolean handleTouchDown(MotionEvent ev, boolean intercept)
    {
        return false;
    }
    
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        // While a two-finger gesture is tracked, a request to disallow interception is dropped, so
        // this layer keeps feeding moves to the controller; a request to allow interception again
        // is always passed on.
        if (mOldPositions == null || !disallowIntercept)
        {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && handleTouchDown(ev, true))
        {
            return true;
        }
        // The first Y positions are recorded only once per two-finger gesture; any event with one
        // pointer or with three or more pointers clears them.
        if (ev.getPointerCount() == 2)
        {
            if (mOldPositions == null)
            {
                mOldPositions = new float[]
                {
                    ev.getY(0), ev.getY(1)
                };
            }
        }
        else if (mOldPositions != null)
        {
            mOldPositions = null;
        }
        
        clearAllResizeFrames();
        // The controller's answer decides whether this layer takes over the gesture; returning
        // true sends the rest of the gesture to onTouchEvent.
        return mDragController.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean handled = false;
        int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN && handleTouchDown(ev, false))
        {
            return true;
        }
        if (!handled)
        {
            // All touch handling after the down check is left to the drag controller.
            handled = mDragController.onTouchEvent(ev);
        }
        return handled;
    }
    
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction)
    {
        // Focus moves that no child could satisfy are handed to the controller.
        return mDragController.dispatchUnhandledMove(focused, direction);
    }
    
    /**
     * Computes the location of a descendant relative to this DragLayer.
     * @param child
     *            The descendant whose location within the DragLayer will be found.
     * @param loc
     *            The array into which this method will fill in the x and y coordinates.
     * @param forVision
     *            if false, the location is corrected for the child's scale around its center
     * @return The scale of the child relative to this DragLayer.
     */
    public float getLocationInDragLayer(View child, int[] loc, boolean forVision)
    {
        // Starts from the child's own origin (0,0), so the result is the child's top-left mapped
        // into this layer.
        loc[0] = 0;
        loc[1] = 0;
        float scale = Utilities.getDescendantCoordRelativeToAncestor(child, this, loc, true);
        
        if (!forVision)
        {
            // Shifts the point by half the size gained or lost to scaling; a width of 100 at scale
            // 0.8 gives loc[0] - 10, and at scale 1.2 gives loc[0] + 10.
            loc[0] = Math.round((loc[0] - child.getWidth() * (1 - scale) / 2));
            loc[1] = Math.round((loc[1] - child.getHeight() * (1 - scale) / 2));
        }
        return scale;
    }
    
    public void setLauncher(Launcher launcher)
    {
        mLauncher = launcher;
    }
    
    public void updateWallpaper()
    {
    }
    
    /**
     * Returns false, storing nothing, when scrolling is off or xOffset equals the stored value, so
     * a change in yOffset or in the steps alone is also rejected; otherwise it stores all four
     * values and reports true.
     */
    public boolean updateWallpaperOffset(float xStep, float yStep, float xOffset, float yOffset)
    {
        if (!mWpScrolling)
        {
            return false;
        }
        
        if (mWpOffsetX == xOffset)
        {
            return false;
        }
        
        mWpStepX = xStep;
        mWpStepY = yStep;
        mWpOffsetX = xOffset;
        mWpOffsetY = yOffset;
        updateWallpaperOffset();
        
        return true;
    }
    
    public int getWallpaperLayer()
    {
        return -1;
    }
    
    public float getWpStepX()
    {
        return mWpStepX;
    }

    public float getWpOffsetX()
    {
        return mWpOffsetX;
    }
    
    public boolean updateWallpaperOffsetAnimate(float xStep, float yStep, float xOffset, float yOffset)
    {
        return false;
    }
    
    public void updateWallpaperOffset()
    {
    }
    
    /**
     * FrameLayout first places every child by gravity; children whose params request a custom
     * position are then laid out again at their explicit box.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            // Children added to a FrameLayout carry FrameLayout.LayoutParams, so this cast holds;
            // only the DragLayer subclass is checked for customPosition.
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) child.getLayoutParams();
            if (flp instanceof LayoutParams)
            {
                LayoutParams lp = (LayoutParams) flp;
                if (lp.customPosition)
                {
                    // Needs concrete pixel sizes in width and height, since WRAP_CONTENT and
                    // MATCH_PARENT are negative constants; x=30, y=40, width 100, height 50 gives
                    // bounds (30,40,130,90).
                    child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
                }
            }
        }
    }
    
    public void clearAllResizeFrames()
    {
    }
    
    public boolean hasResizeFrames()
    {
        return false;
    }
    
    public boolean isWidgetBeingResized()
    {
        return false;
    }
    
    public void addView(View view)
    {
        super.addView(view);
    }
    
    public void addView(View view, ViewGroup.LayoutParams params)
    {
        super.addView(view, params);
    }
    
    /**
     * Nothing is animated here: a task is posted to the UI queue that runs the callback and then
     * removes the drag view, so both happen on a later message, not during this call.
     */
    public void fadeoutDragView(final DragView dragView, final Runnable onFinishAnimationRunnable)
    {
        
        final Runnable endExec = new Runnable()
        {
            public void run()
            {
                if (onFinishAnimationRunnable != null)
                    onFinishAnimationRunnable.run();
                dragView.remove();
            }
        };
        
        this.post(endExec);
    }
    
    public void animateDragViewIntoPosition(final DragView dragView, final View child, final Runnable onFinishAnimationRunnable)
    {
        // A duration of -1 makes animateViewIntoPosition derive the duration from the travel
        // distance.
        animateDragViewIntoPosition(dragView, child, -1, onFinishAnimationRunnable);
    }
    
    @SuppressLint("NewApi")
    public void animateDragViewIntoPosition(final DragView dragView, final View child, int duration,
            final Runnable onFinishAnimationRunnable, float toX, float toY, float scale)
    {
        // A detached child has no position to fly to, so the drag view is simply removed through
        // fadeoutDragView.
        if (child.getParent() == null)
        {
            fadeoutDragView(dragView, onFinishAnimationRunnable);
            return;
        }
        // Marks the drag view as being removed before the animation starts, which remove() asserts
        // later.
        dragView.setRemoving();
        
        // Captured now so the completion task shakes the child inside the same CellLayout it
        // belonged to at drop time.
        final CellLayout cl = (child.getParent() instanceof CellLayout) ? (CellLayout) child.getParent() : null;
        
        // Make sure there are no pending layout calls.
        Launcher.performLayoutNow(this.getRootView());
        
        // Hides the child so only the flying drag view is visible; the completion task makes it
        // visible again.
        child.setVisibility(View.INVISIBLE);
        
        Runnable onCompleteRunnable = new Runnable()
        {
            public void run()
            {
                child.setVisibility(View.VISIBLE);
                if (cl != null)
                {
                    cl.performShakeAnimation(child);
                }
                
                if (onFinishAnimationRunnable != null)
                    onFinishAnimationRunnable.run();
                dragView.remove();
            }
        };
        // animate dragView
        animateViewIntoPosition(dragView, dragView.getTranslationX(), dragView.getTranslationY(), toX, toY, dragView.getAlpha(),
                1.0f, dragView.getScaleX(), scale, duration, null, null, onCompleteRunnable);
    }
    
    /**
     * @param dragView
     * @param child
     * @param duration
     *            animation duration, or a negative value to derive it from the distance
     * @param onFinishAnimationRunnable
     *            called when animation end
     */
    @SuppressLint("NewApi")
    public void animateDragViewIntoPosition(final DragView dragView, final View child, int duration,
            final Runnable onFinishAnimationRunnable)
    {
        if (child.getParent() == null)
        {
            fadeoutDragView(dragView, onFinishAnimationRunnable);
            return;
        }
        dragView.setRemoving();
        
        // Captured now so the completion task shakes the child inside the same CellLayout it
        // belonged to at drop time.
        final CellLayout cl = (child.getParent() instanceof CellLayout) ? (CellLayout) child.getParent() : null;
        
        // Make sure there are no pending layout calls.
        Launcher.performLayoutNow(this.getRootView());
        
        int[] loc = mTmpPos;
        // Gets the child's unscaled top-left; its scale becomes the drag view's final scale, so
        // the drag view lands at the child's size.
        float scale = getLocationInDragLayer(child, loc, false);
        child.setVisibility(View.INVISIBLE);
        
        Runnable onCompleteRunnable = new Runnable()
        {
            public void run()
            {
                child.setVisibility(View.VISIBLE);
                if (cl != null)
                {
                    cl.performShakeAnimation(child);
                }
                
                if (onFinishAnimationRunnable != null)
                    onFinishAnimationRunnable.run();
                dragView.remove();
            }
        };
        
        // Both views' drawing offsets are applied to the target so that the drawn images, not the
        // view bounds, line up.
        getVisionOffset(dragView, child, loc);
        
        float alpha = 1.0f;
        float finalScale = scale;
        // Below API 11 the drop ends at alpha 0.5 and scale 0.9 instead of full opacity at the
        // child's scale.
        if (Build.VERSION.SDK_INT < 11)
        {
            alpha = 0.5f;
            finalScale = 0.9f;
        }
        
        // animate dragView
        animateViewIntoPosition(dragView, dragView.getTranslationX(), dragView.getTranslationY(), loc[0], loc[1],
                dragView.getAlpha(), alpha, dragView.getScaleX(), finalScale, duration, null, null, onCompleteRunnable);
    }
    
    /**
     * Subtracts the source's offset and adds the target's; source offset (0,20), target offset
     * (5,0) and loc (100,200) give (105,180). A view that does not implement VisualizeCalibration
     * contributes nothing.
     */
    void getVisionOffset(View source, View target, int[] loc)
    {
        int[] offset = new int[2];
        if (source instanceof DragController.VisualizeCalibration)
        {
            ((DragController.VisualizeCalibration) source).getVisionOffset(offset);
            loc[0] -= offset[0];
            loc[1] -= offset[1];
        }
        
        if (target instanceof DragController.VisualizeCalibration)
        {
            ((DragController.VisualizeCalibration) target).getVisionOffset(offset);
            loc[0] += offset[0];
            loc[1] += offset[1];
        }
    }
    
    @SuppressLint("NewApi")
    public void animateViewIntoPosition(final View dragView, final float fromX, final float fromY, final float toX,
            final float toY, final float initialAlpha, final float finalAlpha, final float initialScale,
            final float finalScale, int duration, final Interpolator motionInterpolator, final Interpolator alphaInterpolator,
            final Runnable onCompleteRunnable)
    {
        
        // Straight-line distance between start and end translations, used only to derive a
        // duration.
        float dist = (float) Math.sqrt(Math.pow(toX - fromX, 2) + Math.pow(toY - fromY, 2));
        Resources res = getResources();
        float maxDist = (float) res.getInteger(R.integer.config_dropAnimMaxDist);
        // If duration < 0, this is a cue to compute the duration based on the distance
        if (duration < 0)
        {
            // A negative duration means the duration is derived: full travel at maxDist or more
            // takes the configured maximum, and shorter travel scales it by the ease-out curve
            // 1-(1-t)^3. With a maximum of 400 and half the maximum distance, that is 400 * 0.875
            // = 350.
            duration = res.getInteger(R.integer.config_dropAnimMaxDuration);
            if (dist < maxDist)
            {
                duration *= mCubicEaseOutInterpolator.getInterpolation(dist / maxDist);
            }
        }
        
        // Below API 11 there are no property animators, so a view Animation set is used; it only
        // moves the drawn image, not the view itself.
        if (Build.VERSION.SDK_INT < 11)
        {
            AnimationSet dropAnim = new AnimationSet(true /* shareInterpolator */);
            // The shared ease-out curve is installed only when at least one interpolator is
            // missing; this path never applies either caller interpolator itself.
            if (alphaInterpolator == null || motionInterpolator == null)
            {
                dropAnim.setInterpolator(mCubicEaseOutInterpolator);
            }
            
            dropAnim.setDuration(duration);
            AlphaAnimation alphaAnim = new AlphaAnimation(initialAlpha, finalAlpha);
            dropAnim.addAnimation(alphaAnim);

            // Translation is relative to the view's current place, so it runs from 0 to the
            // distance between the end and start points.
            TranslateAnimation trans =
                    new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, toX - fromX, Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, toY - fromY);
            dropAnim.addAnimation(trans);
            ScaleAnimation scale =
                    new ScaleAnimation(initialScale, finalScale, initialScale, finalScale, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
            dropAnim.addAnimation(scale);
            dropAnim.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
                
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (onCompleteRunnable != null)
                        DragLayer.this.post(onCompleteRunnable);
                }
            });
            // Drops any running animation first; a new Animation's start time begins unset, so
            // this one starts on the view's next draw.
            dragView.clearAnimation();
            dragView.setAnimation(dropAnim);
        }
        else
        {
            // Animates a 0-to-1 fraction, and the listener maps it onto translation, scale and
            // alpha itself.
            ValueAnimator dropAnim = new ValueAnimator();
            if (alphaInterpolator == null || motionInterpolator == null)
            {
                dropAnim.setInterpolator(mCubicEaseOutInterpolator);
            }
            dropAnim.setDuration(duration);
            dropAnim.setFloatValues(0f, 1f);
            dropAnim.removeAllUpdateListeners();
            dropAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    final float percent = ((Float) animation.getAnimatedValue()).floatValue();
                    // When either caller interpolator is missing, the animator already eases
                    // percent with the ease-out curve; a supplied interpolator is applied on top
                    // of the plain fraction.
                    final float alphaPercent = alphaInterpolator == null ? percent : alphaInterpolator.getInterpolation(percent);
                    final float movePercent = motionInterpolator == null ? percent : motionInterpolator
                            .getInterpolation(percent);
                    dragView.setTranslationX(fromX + (toX - fromX) * movePercent);
                    dragView.setTranslationY(fromY + (toY - fromY) * movePercent);

                    // Scale follows the fraction directly, not the motion interpolator; from 1.2
                    // to 1.0 at percent 0.25 it gives 1.0 + 0.75 * 0.2 = 1.15.
                    float scale = finalScale + (1 - percent) * (initialScale - finalScale);
                    dragView.setScaleX(scale);
                    dragView.setScaleY(scale);
                    
                    // Linear blend; alpha going from 0.5 to 1.0 at alphaPercent 0.5 gives 0.75.
                    dragView.setAlpha(initialAlpha * (1f - alphaPercent) + finalAlpha * alphaPercent);
                }
            });
            
            dropAnim.addListener(new AnimatorListenerAdapter()
            {
                public void onAnimationEnd(Animator animation)
                {
                    if (onCompleteRunnable != null)
                        onCompleteRunnable.run();
                }
            });
            
            dropAnim.start();
        }
    }
    
    /**
     * @return the static wallpaper bitmap, or null for a live wallpaper
     */
    public Bitmap getWallpaperBitmap()
    {
        // A null wallpaper info means no live wallpaper is set, so the drawable is read as a
        // bitmap again on every call and its size is recorded.
        if (mWallpaperManager.getWallpaperInfo() == null)
        {
            // Is static wallpaper
            mWallpaper = ((BitmapDrawable) mWallpaperManager.getDrawable()).getBitmap();
            mWpWidth = mWallpaper.getWidth();
            mWpHeight = mWallpaper.getHeight();
        }
        else
        {
            mWallpaper = null;
        }
        
        return mWallpaper;
    }
    
    public boolean drawWallpaper(Canvas canvas)
    {
        // Reloads the bitmap on each draw; a return value of false tells the caller that a live
        // wallpaper is active and nothing was drawn.
        Bitmap wp = getWallpaperBitmap();
        if (wp != null)
        {
            // The bitmap is drawn top-aligned and shifted left by mOldOffsetX pixels.
            canvas.drawBitmap(wp, -mOldOffsetX, 0, null);
            return true;
        }
        return false;
    }
    
    /**
     * Layout params that allow a child to be placed at an explicit position.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams
    {
        
        // X position of the view
        public int x;
        // Y position of the view
        public int y;
        // If true, the drag layer lays the child out at its x, y position.
        public boolean customPosition = false;
        
        /**
         * x and y default to 0 and are used by onLayout only after customPosition is set to true.
         */
        public LayoutParams(int width, int height)
        {
            super(width, height);
        }
        
        /**
         * These accessors read and write the inherited width and height fields that onLayout uses
         * for custom-position bounds.
         */
        public void setWidth(int _width)
        {
            width = _width;
        }
        
        public int getWidth()
        {
            return this.width;
        }
        
        public void setHeight(int _height)
        {
            height = _height;
        }
        
        public int getHeight()
        {
            return this.height;
        }
        
        public void setX(int x)
        {
            this.x = x;
        }
        
        public int getX()
        {
            return this.x;
        }
        
        public void setY(int y)
        {
            this.y = y;
        }
        
        public int getY()
        {
            return this.y;
        }
    }

    @Override
    public boolean gatherTransparentRegion(Region region)
    {
        // Clears the region, so this layer and its children report no transparent area, and
        // returns false.
        region.setEmpty();
        return false;
    }
}
