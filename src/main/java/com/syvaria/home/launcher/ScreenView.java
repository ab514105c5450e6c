/*
 * Lays its children side by side, one stride apart, and shows one of them by scrolling the whole
 * view horizontally to that screen's offset. Dragging with one finger, or with a second finger
 * during an item drag, moves the scroll. On release, settle picks a screen by fling speed, swipe
 * direction or nearest position, and snapToScreen animates there with mScroller stepped by a
 * posted runnable. mCurrentScreen changes only when a snap finishes or a screen is set directly,
 * and each change is reported to the page listener. dispatchDraw then draws the seek points
 * shifted by the scroll, so they stay fixed on the display.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A row of full-size screens, one shown at a time, paged by swiping and by snapToScreen. Every
 * child is a screen. A bar of seek points, one per screen with the current one selected, is drawn
 * over the screens.
 */
public class ScreenView extends ViewGroup {

    public interface IPageListener {
        void onPageSelected(int screenIndex);
    }

    /**
     * Marks that no snap is running.
     */
    protected static final int INVALID_SCREEN = -1;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Length in milliseconds of the scroll started by snapToScreen.
     */
    private static final int SNAP_DURATION = 350;
    private static final int SEEK_POINT_GAP_DP = 6;
    private static final int SEEK_POINT_SIZE_DP = 10;

    /**
     * Drives snaps: mScrollStep reads it each frame, and its finished state tells onLayout and
     * onInterceptTouchEvent whether a snap is under way.
     */
    protected Scroller mScroller;
    /** Index of the screen shown; while snapping, the one the snap started from. */
    protected int mCurrentScreen = 0;
    /** Target of a running snap, or INVALID_SCREEN. */
    protected int mNextScreen = INVALID_SCREEN;
    /**
     * The last x used by scrollByMotion; each move scrolls by the distance from it, and then it is
     * set to the new x.
     */
    protected float mLastMotionX;
    /** Kept for the screens' cell layouts; not set on this view itself. */
    protected View.OnLongClickListener mLongClickListener;

    private IPageListener mPageListener;
    private boolean mScrollWholeScreen = false;
    private int mScreenGap = 0;
    private int mSeekPointResId = 0;
    private FrameLayout.LayoutParams mSeekBarParams;
    private boolean mAllowLongPress = true;
    private int mTouchState = TOUCH_STATE_REST;
    private float mDownMotionX;
    private VelocityTracker mVelocityTracker;
    /**
     * Distance in pixels a finger must move from the down position before it pages the screens.
     */
    private final int mTouchSlop;
    /**
     * Four times the platform's minimum fling speed, so settle counts only fast swipes as flings.
     */
    private final int mMinFlingVelocity;

    /**
     * One animation frame of a snap: scrolls to the scroller's current x and reposts itself while
     * the scroll runs. At the end, the target is cleared before setCurrentScreenIndex, so the
     * listener and the seek bar see the snap as finished.
     */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            scrollTo(mScroller.getCurrX(), 0);
            if (more && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else if (mNextScreen != INVALID_SCREEN) {
                int next = mNextScreen;
                mNextScreen = INVALID_SCREEN;
                setCurrentScreenIndex(next);
            }
        }
    };

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        mScroller = new Scroller(context);
        setWillNotDraw(false);
    }

    // ------------------------------------------------------------------ setup

    public void setPageListener(IPageListener listener) {
        mPageListener = listener;
    }

    /** With true a released swipe always moves on by one screen. */
    public void setScrollWholeScreen(boolean wholeScreen) {
        mScrollWholeScreen = wholeScreen;
    }

    public void setSeekPointResource(int resId) {
        mSeekPointResId = resId;
        // Redraws so the seek points use the new drawable at once; 0 turns them off, because
        // dispatchDraw then draws nothing.
        invalidate();
    }

    public void setScreenGap(int gap) {
        mScreenGap = gap;
        // The gap changes the stride, so the children are laid out again and, if no snap runs,
        // onLayout scrolls to the current screen's new offset.
        requestLayout();
    }

    /** Size and gravity of the band that holds the seek points. */
    public void setSeekBarPosition(FrameLayout.LayoutParams params) {
        mSeekBarParams = params;
        invalidate();
    }

    public void setOvershootTension(float tension) {
        // The overshoot makes snaps pass the target and spring back; the scroller is replaced, not
        // reconfigured.
        mScroller = new Scroller(getContext(), new OvershootInterpolator(tension));
    }

    public void setAllowLongPress(boolean allow) {
        mAllowLongPress = allow;
    }

    public boolean allowLongPress() {
        // Long presses are allowed only when enabled and while no drag of the screens is under
        // way.
        return mAllowLongPress && mTouchState == TOUCH_STATE_REST;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        // The listener is only stored here; super is not called.
        mLongClickListener = listener;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    // ------------------------------------------------------------------ screens

    public int getScreenCount() {
        return getChildCount();
    }

    public View getScreen(int index) {
        return (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
    }

    public View getCurrentScreen() {
        return getScreen(getCurrentScreenIndex());
    }

    public int getCurrentScreenIndex() {
        // Clamped to the child range, so it is 0 with no screens and never past the last screen,
        // even when mCurrentScreen is stale after a removal.
        return Math.max(0, Math.min(mCurrentScreen, getScreenCount() - 1));
    }

    /** Shows the screen at once, without scrolling. */
    public void setCurrentScreen(int index) {
        // Any snap is stopped first, so the runnable cannot scroll away or set another index
        // afterwards.
        mScroller.forceFinished(true);
        removeCallbacks(mScrollStep);
        mNextScreen = INVALID_SCREEN;
        // With no screens, min gives -1 and max raises it to 0.
        index = Math.max(0, Math.min(index, getScreenCount() - 1));
        scrollTo(index * getScreenStride(), 0);
        setCurrentScreenIndex(index);
    }

    public void snapToScreen(int index) {
        index = Math.max(0, Math.min(index, getScreenCount() - 1));
        // Distance from the present scroll to the target's offset: for target 2 with stride 1080
        // from scrollX 1000, dx is 2160 - 1000 = 1160.
        int dx = index * getScreenStride() - getScrollX();
        mScroller.forceFinished(true);
        removeCallbacks(mScrollStep);
        // With nothing to move, or before the view has a width, the screen is set at once, so the
        // listener still hears of it.
        if (dx == 0 || getWidth() == 0) {
            mNextScreen = INVALID_SCREEN;
            setCurrentScreen(index);
            return;
        }
        // The target is kept so the seek bar highlights it during the scroll and mScrollStep can
        // set it when done.
        mNextScreen = index;
        mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        postOnAnimation(mScrollStep);
    }

    public void removeScreen(int index) {
        if (index >= 0 && index < getChildCount()) {
            removeViewAt(index);
            // Re-clamps the index and jumps to it. Removing a screen at or before the current
            // index keeps the index, so the screen that followed takes its place.
            setCurrentScreen(mCurrentScreen);
        }
    }

    public void removeScreensInLayout(int start, int count) {
        // Removes only the children; unlike removeScreen, it leaves the scroll and the current
        // index as they are.
        removeViewsInLayout(start, count);
    }

    public void removeAllScreens() {
        removeAllViews();
        setCurrentScreen(0);
    }

    /**
     * The only place mCurrentScreen changes. Every call reports to the listener, even when the
     * index is unchanged.
     */
    private void setCurrentScreenIndex(int index) {
        mCurrentScreen = index;
        invalidate();
        if (mPageListener != null) {
            mPageListener.onPageSelected(index);
        }
    }

    private int getScreenStride() {
        // One screen's inner width plus the gap, which is the distance between screen offsets:
        // width 1080, padding 20 on each side and gap 10 give 1050.
        return getWidth() - getPaddingLeft() - getPaddingRight() + mScreenGap;
    }

    // ------------------------------------------------------------------ layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes the parent offers, whatever the mode, and measures every child to
        // exactly the inner area.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(),
                MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int stride = getScreenStride();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Screen i starts i strides right of the left padding, so it is shown when scrollX
            // equals i times the stride.
            int left = getPaddingLeft() + i * stride;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        // While a snap runs, the scroller owns the position; otherwise each layout fixes the
        // scroll to the current screen.
        if (mScroller.isFinished()) {
            scrollTo(getCurrentScreenIndex() * stride, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getScreenCount();
        if (mSeekPointResId == 0 || count == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int gap = (int) (SEEK_POINT_GAP_DP * density);
        // The band is the seek bar params' height when set and positive; otherwise it is three
        // point sizes high.
        int bandHeight = mSeekBarParams != null && mSeekBarParams.height > 0 ? mSeekBarParams.height
                : (int) (SEEK_POINT_SIZE_DP * 3 * density);
        // During a snap, the target screen is already drawn as selected.
        int current = mNextScreen != INVALID_SCREEN ? mNextScreen : getCurrentScreenIndex();
        for (int i = 0; i < count; i++) {
            Drawable point = getContext().getDrawable(mSeekPointResId);
            // A drawable without an intrinsic size uses the point size for its width and the width
            // for its height.
            int w = point.getIntrinsicWidth() > 0 ? point.getIntrinsicWidth() : (int) (SEEK_POINT_SIZE_DP * density);
            int h = point.getIntrinsicHeight() > 0 ? point.getIntrinsicHeight() : w;
            int total = count * w + (count - 1) * gap;
            // Centred across the width and shifted by scrollX, because the canvas scrolls with the
            // screens. For 3 points 30 wide with an 18 gap, total is 126, and on a 1080 width the
            // first point starts 477 past the scroll.
            int left = getScrollX() + (getWidth() - total) / 2 + i * (w + gap);
            // The band sits at the bottom by default; only a TOP vertical gravity moves it just
            // below the top padding, and other gravity bits are ignored.
            int top = getHeight() - bandHeight + (bandHeight - h) / 2;
            if (mSeekBarParams != null && (mSeekBarParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                top = getPaddingTop() + (bandHeight - h) / 2;
            }
            point.setState(i == current ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            point.setBounds(left, top, left + w, top + h);
            point.draw(canvas);
        }
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = x;
                mLastMotionX = x;
                // A down during a snap grabs the screens at once and stops the snap, so the new
                // gesture continues from there.
                if (mScroller.isFinished()) {
                    mTouchState = TOUCH_STATE_REST;
                } else {
                    startScrolling(x);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal movement beyond the slop counts; vertical movement never starts
                // paging.
                if (mTouchState == TOUCH_STATE_REST && Math.abs(x - mDownMotionX) > mTouchSlop) {
                    startScrolling(x);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        // Once paging has started, returning true takes the gesture away from the child screens.
        return mTouchState == TOUCH_STATE_SCROLLING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One tracker per gesture, obtained when first needed and released in endTouch.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        final float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = x;
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_REST && Math.abs(x - mDownMotionX) > mTouchSlop) {
                    startScrolling(x);
                }
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    scrollByMotion(x);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // The velocity is in pixels per second; a positive value means the finger
                    // moves right, toward the previous screen.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(x, (int) mVelocityTracker.getXVelocity());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // A cancelled drag settles with no velocity, so it goes to the nearest screen
                    // or, in whole-screen mode, one step in the swipe's direction.
                    settle(x, 0);
                }
                endTouch();
                break;
        }
        // Always consuming keeps the gesture coming to this view after a down that no child took.
        return true;
    }

    /** A second finger that pages the screens while the first one drags an item. */
    public void onSecondaryPointerDown(MotionEvent ev, final int pointerId) {
        // The pointer may be missing from this event; an index below zero makes the call do
        // nothing.
        int index = ev.findPointerIndex(pointerId);
        if (index >= 0) {
            mDownMotionX = ev.getX(index);
            mLastMotionX = mDownMotionX;
        }
    }

    public void onSecondaryPointerMove(MotionEvent ev, final int pointerId) {
        int index = ev.findPointerIndex(pointerId);
        if (index >= 0) {
            float x = ev.getX(index);
            // Until the slop is passed, only the last x follows the finger, so small jitters do
            // not move the screens and the first real scroll does not jump.
            if (Math.abs(x - mDownMotionX) > mTouchSlop) {
                scrollByMotion(x);
            } else {
                mLastMotionX = x;
            }
        }
    }

    public void onSecondaryPointerUp(MotionEvent ev, final int pointerId) {
        int index = ev.findPointerIndex(pointerId);
        if (index >= 0) {
            // Settles with no velocity, because the secondary pointer has no tracker.
            settle(ev.getX(index), 0);
        }
    }

    private void startScrolling(float x) {
        mTouchState = TOUCH_STATE_SCROLLING;
        mLastMotionX = x;
        // Stopping the snap leaves the scroll where it is, so the drag picks up from the screens'
        // present position.
        mScroller.forceFinished(true);
        removeCallbacks(mScrollStep);
        View current = getCurrentScreen();
        if (current != null) {
            // Cancels a pending long press on the shown screen, so paging does not also trigger
            // it.
            current.cancelLongPress();
        }
    }

    private void scrollByMotion(float x) {
        // A finger moving left gives a positive delta and scrolls toward later screens.
        int delta = (int) (mLastMotionX - x);
        mLastMotionX = x;
        int max = Math.max(0, (getScreenCount() - 1) * getScreenStride());
        // Overscroll is limited to a third of the width past either end: with width 900, scrollX
        // stays between -300 and the last screen's offset plus 300.
        int target = Math.max(-getWidth() / 3, Math.min(getScrollX() + delta, max + getWidth() / 3));
        scrollTo(target, 0);
    }

    /** Picks the screen to settle on from the swipe's direction, length and speed. */
    private void settle(float x, int velocityX) {
        // At least 1, so the division below cannot be by zero before the view is laid out.
        int stride = Math.max(1, getScreenStride());
        int from = getCurrentScreenIndex();
        int target;
        boolean moved = Math.abs(x - mDownMotionX) > mTouchSlop;
        // A fast fling to the right, or in whole-screen mode any swipe to the right beyond the
        // slop, goes back one screen; snapToScreen clamps this at the first screen.
        if (velocityX > mMinFlingVelocity || (mScrollWholeScreen && moved && x > mDownMotionX)) {
            target = from - 1;
        } else if (velocityX < -mMinFlingVelocity || (mScrollWholeScreen && moved && x < mDownMotionX)) {
            target = from + 1;
        } else {
            // Otherwise the nearest screen by position: stride 1000 and scrollX 1600 give 2100 /
            // 1000 = 2.
            target = (getScrollX() + stride / 2) / stride;
        }
        snapToScreen(target);
    }

    private void endTouch() {
        mTouchState = TOUCH_STATE_REST;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
