package com.syvaria.home.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.syvaria.family.R;
import com.syvaria.home.biz.model.ItemInfo;

import java.util.ArrayList;

/**
 * Runs one drag at a time: it shows a DragView of the dragged item in the DragLayer, moves it with
 * the first finger, tells the drop target under it, pages the screens when it rests at an edge,
 * and on release hands the item to that target and the outcome to the DragSource. A second
 * finger is passed on to the move target, which pages the screens with it.
 */
public class DragController {

    public static final int DRAG_ACTION_MOVE = 0;

    public interface DragListener {
        void onDragStart(DragSource source, ItemInfo info, int dragAction);

        void onDragEnd();
    }

    /**
     * A view whose drawn content sits off its bounds by an offset, used to line a drag view up
     * with the cell it lands on.
     */
    public interface VisualizeCalibration {
        void getVisionOffset(int[] offset);
    }

    private static final int SCROLL_DELAY = 600;
    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_LEFT = 1;
    private static final int SCROLL_RIGHT = 2;

    private final Launcher mLauncher;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private final ArrayList<DragListener> mListeners = new ArrayList<DragListener>();
    private final int mScrollZone;
    private final int[] mTmpPoint = new int[2];
    private final Rect mTmpRect = new Rect();

    private boolean mDragging;
    private DropTarget.DragObject mDragObject;
    private DropTarget mLastDropTarget;
    private DragableScreenView mDragScroller;
    private View mScrollView;
    private ScreenView mMoveTarget;
    private int mMotionX;
    private int mMotionY;
    private int mActivePointerId;
    private int mScrollState = SCROLL_NONE;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDragging || mDragScroller == null) {
                mScrollState = SCROLL_NONE;
                return;
            }
            if (mScrollState == SCROLL_LEFT) {
                mDragScroller.scrollDraggingLeft();
            } else if (mScrollState == SCROLL_RIGHT) {
                mDragScroller.scrollDraggingRight();
            }
            // While the item stays at the edge, the next screen follows after the same wait.
            if (mDragging && mScrollState != SCROLL_NONE) {
                mHandler.postDelayed(this, SCROLL_DELAY);
            }
        }
    };

    public DragController(Context context) {
        mLauncher = (Launcher) context;
        mScrollZone = context.getResources().getDimensionPixelSize(R.dimen.scroll_zone);
    }

    public void setDragScroller(DragableScreenView scroller) {
        mDragScroller = scroller;
    }

    /** The view whose edges page the screens; the DragLayer. */
    public void setScrollView(View view) {
        mScrollView = view;
    }

    public void setMoveTarget(ScreenView view) {
        mMoveTarget = view;
    }

    /** The drag view is drawn in the DragLayer, so no window of its own needs the token. */
    public void setWindowToken(IBinder token) {
    }

    public void addDragListener(DragListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** A target already added is not added twice. */
    public void addDropTarget(DropTarget target) {
        if (target != null && !mDropTargets.contains(target)) {
            mDropTargets.add(target);
        }
    }

    public boolean isDragging() {
        return mDragging;
    }

    /** The running drag, or null when none runs. */
    public DropTarget.DragObject getDragObject() {
        return mDragging ? mDragObject : null;
    }

    /**
     * Starts dragging v, which stays where it is; a DragView of it follows the finger from the
     * point last touched.
     */
    public void startDrag(View v, DragSource source, ItemInfo dragInfo, int dragAction) {
        if (mDragging) {
            return;
        }
        DragLayer dragLayer = mLauncher.getDragLayer();
        int[] loc = new int[2];
        float scale = dragLayer.getLocationInDragLayer(v, loc, true);
        int[] offset = new int[2];
        if (v instanceof VisualizeCalibration) {
            ((VisualizeCalibration) v).getVisionOffset(offset);
        }
        Bitmap bitmap = createDragBitmap(v);

        for (DragListener listener : new ArrayList<DragListener>(mListeners)) {
            listener.onDragStart(source, dragInfo, dragAction);
        }
        mDragging = true;
        DropTarget.DragObject d = new DropTarget.DragObject();
        d.dragSource = source;
        d.dragInfo = dragInfo;
        d.x = mMotionX;
        d.y = mMotionY;
        d.dragView = new DragView(dragLayer, bitmap, mMotionX - loc[0], mMotionY - loc[1], scale, 1.0f, offset);
        mDragObject = d;
        d.dragView.show(mMotionX, mMotionY);
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        handleMoveEvent(mMotionX, mMotionY);
    }

    /** Ends the drag without a drop; the source puts the item back. */
    public void cancelDrag() {
        if (mDragging) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragObject, false);
            }
            mDragObject.cancelled = true;
            mDragObject.dragSource.onDropCompleted(null, mDragObject, false);
            endDrag();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDragging;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mMoveTarget != null && mMoveTarget.dispatchUnhandledMove(focused, direction);
    }

    /** Follows every touch so that a drag starts where the finger is; takes them while dragging. */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mActivePointerId = ev.getPointerId(0);
        }
        int index = ev.findPointerIndex(mActivePointerId);
        if (index >= 0 && !mDragging) {
            mMotionX = (int) ev.getX(index);
            mMotionY = (int) ev.getY(index);
        }
        if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            onTouchEvent(ev);
        }
        return mDragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        int action = ev.getActionMasked();
        int index = Math.max(0, ev.findPointerIndex(mActivePointerId));
        int x = clamp((int) ev.getX(index), mScrollView == null ? Integer.MAX_VALUE : mScrollView.getWidth());
        int y = clamp((int) ev.getY(index), mScrollView == null ? Integer.MAX_VALUE : mScrollView.getHeight());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handleMoveEvent(x, y);
                if (mMoveTarget != null) {
                    for (int i = 0; i < ev.getPointerCount(); i++) {
                        if (ev.getPointerId(i) != mActivePointerId) {
                            mMoveTarget.onSecondaryPointerMove(ev, ev.getPointerId(i));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerId = ev.getPointerId(ev.getActionIndex());
                if (pointerId == mActivePointerId) {
                    if (action == MotionEvent.ACTION_POINTER_UP) {
                        drop(x, y);
                    }
                } else if (mMoveTarget != null) {
                    if (action == MotionEvent.ACTION_POINTER_DOWN) {
                        mMoveTarget.onSecondaryPointerDown(ev, pointerId);
                    } else {
                        mMoveTarget.onSecondaryPointerUp(ev, pointerId);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                handleMoveEvent(x, y);
                drop(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(v, max - 1));
    }

    private void handleMoveEvent(int x, int y) {
        DropTarget.DragObject d = mDragObject;
        d.dragView.move(x, y);
        d.x = x;
        d.y = y;
        DropTarget target = findDropTarget(x, y);
        if (target != mLastDropTarget && mLastDropTarget != null) {
            mLastDropTarget.onDragExit(d, false);
        }
        if (target != null) {
            if (target != mLastDropTarget) {
                target.onDragEnter(d);
            }
            target.onDragOver(d);
        }
        mLastDropTarget = target;

        int state = SCROLL_NONE;
        if (mScrollView != null && mDragScroller != null) {
            if (x < mScrollZone) {
                state = SCROLL_LEFT;
            } else if (x > mScrollView.getWidth() - mScrollZone) {
                state = SCROLL_RIGHT;
            }
        }
        if (state != mScrollState) {
            mHandler.removeCallbacks(mScrollRunnable);
            mScrollState = state;
            if (state != SCROLL_NONE) {
                mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
            }
        }
    }

    private void drop(int x, int y) {
        if (!mDragging) {
            return;
        }
        DropTarget.DragObject d = mDragObject;
        d.x = x;
        d.y = y;
        DropTarget target = findDropTarget(x, y);
        boolean accepted = false;
        if (target != null) {
            target.onDragExit(d, true);
            if (target.acceptDrop(d)) {
                accepted = target.onDrop(d);
            }
        } else if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit(d, false);
        }
        d.dragSource.onDropCompleted((View) target, d, accepted);
        endDrag();
    }

    private void endDrag() {
        mDragging = false;
        mHandler.removeCallbacks(mScrollRunnable);
        mScrollState = SCROLL_NONE;
        mLastDropTarget = null;
        for (DragListener listener : new ArrayList<DragListener>(mListeners)) {
            listener.onDragEnd();
        }
        // A target or the source that animates the drag view removes it when done.
        DragView dragView = mDragObject.dragView;
        if (dragView != null && !dragView.isRemoving()) {
            dragView.setRemoving();
            dragView.remove();
        }
    }

    /** The last added target that is shown and enabled under the point, or its delegate. */
    private DropTarget findDropTarget(int x, int y) {
        DragLayer dragLayer = mLauncher.getDragLayer();
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            DropTarget target = mDropTargets.get(i);
            View view = (View) target;
            if (!target.isDropEnabled() || !view.isShown()) {
                continue;
            }
            dragLayer.getLocationInDragLayer(view, mTmpPoint, true);
            mTmpRect.set(mTmpPoint[0], mTmpPoint[1], mTmpPoint[0] + view.getWidth(),
                    mTmpPoint[1] + view.getHeight());
            if (mTmpRect.contains(x, y)) {
                DropTarget delegate = target.getDropTargetDelegate(mDragObject);
                return delegate != null ? delegate : target;
            }
        }
        return null;
    }

    private static Bitmap createDragBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(canvas);
        return bitmap;
    }
}
