/*
 * Lays out one desktop screen as a grid whose size comes from ResConfig: onMeasure works out the
 * cell size from the padding and gaps and each child's pixel spot from its cell, and onLayout
 * places the child there. A down touch records the child under the finger as this view's CellInfo
 * tag for the long-press listener, which every child also receives. The drag calls (onDragChild,
 * onDrop, onDropAborted) keep mDraggingChild out of the occupancy checks. A fly-off chain
 * snapshots every cell position on its first relayoutWithFlyOffView call and has to end with
 * saveWithFlyOffView or rollbackWithFlyOffView, which both clear that state.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.launcher.util.ScreenIcoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The grid of one screen: ResConfig's cell counts, each child placed at its LayoutParams cell and
 * span. It records the touched child as a CellInfo tag for long presses, places dropped items,
 * and takes part in fly-off chains, where a full screen hands one item on to the next screen;
 * such changes are kept tentative until saved or rolled back.
 */
public class CellLayout extends ViewGroup {

    /** What a long press hit: the child, or null on an empty part. */
    public static final class CellInfo {
        public View cell;
        /**
         * The screen id this layout had when the touch went down.
         */
        public long screenId;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        /**
         * The spans default to 1, so params built from XML or converted from other params cover a
         * single cell.
         */
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        /** Pixel position in the layout, set by each measure. */
        public int x;
        public int y;

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            // Both dimensions are MATCH_PARENT, but onMeasure forces each child's size with
            // EXACTLY specs, so these values play no part in sizing.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = spanX;
            this.cellVSpan = spanY;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Pixel gaps between neighbouring cells, read once from resources; no gap is added before the
     * first column or row.
     */
    private final int mWidthGap;
    private final int mHeightGap;
    private final Paint mHintPaint = new Paint();
    /**
     * Recomputed on each onMeasure and zero until the first measure, which is why pointToCell
     * guards its divisor.
     */
    private int mCellWidth;
    private int mCellHeight;
    /**
     * Stays -1 until setScreenId; drops and contact slots compare it with the contact screen id.
     */
    private long mScreenId = -1L;
    /**
     * The container written into each item that saveItemPositions stores.
     */
    private long mContainerId = -100L;
    private boolean mEditMode;
    /**
     * Skipped by getOccupied, getChildAtCell and the fly-off shift, so the dragged child's old
     * cell reads as free.
     */
    private View mDraggingChild;
    /**
     * Kept so that children added later get the same listener.
     */
    private View.OnLongClickListener mLongClickListener;
    /**
     * The cell outlined in edit mode; -1 matches no cell, so nothing is outlined.
     */
    private int mHintCellX = -1;
    private int mHintCellY = -1;

    // Tentative state of a fly-off chain.
    private Map<View, int[]> mSavedPositions;
    /**
     * Views taken in during the chain; a rollback removes them again.
     */
    private final List<View> mFlyInViews = new ArrayList<View>();
    /**
     * The item this layout pushed out to another screen; a rollback brings it back.
     */
    private View mFlyOutView;

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWidthGap = getResources().getDimensionPixelSize(R.dimen.workspace_width_gap);
        mHeightGap = getResources().getDimensionPixelSize(R.dimen.workspace_height_gap);
        mHintPaint.setColor(getResources().getColor(R.color.dragging_outline));
        mHintPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp, scaled to pixels by the display density.
        mHintPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        // A ViewGroup skips onDraw by default; without this the edit-mode cell backgrounds and the
        // hint would never draw.
        setWillNotDraw(false);
    }

    public void setScreenId(long screenId) {
        mScreenId = screenId;
    }

    public long getScreenId() {
        return mScreenId;
    }

    public void setContainerId(long containerId) {
        mContainerId = containerId;
    }

    /**
     * Read from ResConfig on each call, so a changed grid size takes effect at the next measure;
     * the occupancy arrays are sized from these counts too.
     */
    public int getCountX() {
        return ResConfig.getCellCountX();
    }

    public int getCountY() {
        return ResConfig.getCellCountY();
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mLongClickListener = listener;
        super.setOnLongClickListener(listener);
        // The listener goes to the layout and to each existing child, so a press on a child or on
        // an empty part reaches it.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnLongClickListener(listener);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children added after setOnLongClickListener get the listener too.
        if (mLongClickListener != null) {
            child.setOnLongClickListener(mLongClickListener);
        }
        super.addView(child, index, params);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Otherwise a removed dragged child would still be skipped in the occupancy checks.
        if (child == mDraggingChild) {
            mDraggingChild = null;
        }
    }

    // ------------------------------------------------------------------ edit mode and animations

    public void setEditMode(boolean editMode) {
        setEditModeNoAnimation(editMode);
        // Fades in from 60% opacity over the item movement duration.
        Animation fade = new AlphaAnimation(0.6f, 1.0f);
        fade.setDuration(ItemIcon.MOVEMENT_ANIMATION_DURATION);
        startAnimation(fade);
    }

    public void setEditModeNoAnimation(boolean editMode) {
        mEditMode = editMode;
        invalidate();
    }

    /** Shows, once edit mode starts, that the first item can be moved. */
    public void dragFirstChild() {
        if (getChildCount() > 0) {
            performShakeAnimation(getChildAt(0));
        }
    }

    public void performShakeAnimation(View child) {
        // Rocks between -3 and +3 degrees about the centre, 80 ms per swing, played four times in
        // all (one run plus three repeats) with the direction reversing each time.
        Animation shake = new RotateAnimation(-3f, 3f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        shake.setDuration(80);
        shake.setRepeatCount(3);
        shake.setRepeatMode(Animation.REVERSE);
        child.startAnimation(shake);
    }

    /** The icons bounce one after another. */
    public void startLoadAnimation() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each icon starts 100 ms after the one before; the fourth child (index 3) starts at
            // 300 ms, and children that are not icons still count toward the index.
            if (child instanceof ItemIcon) {
                ((ItemIcon) child).startLoadAnimation(i * 100L);
            }
        }
    }

    /** Fills each free cell of the contact screen with an empty contact slot. */
    public void relayoutContactScreen() {
        // Any other screen is left as it is.
        if (mScreenId != LauncherModel.CONTACT_SCREENID) {
            return;
        }
        // Occupancy is taken once before adding, so each slot fills a cell already known to be
        // free; the dragged child's cell counts as free and gets a slot too.
        boolean[][] occupied = getOccupied(null);
        for (int y = 0; y < getCountY(); y++) {
            for (int x = 0; x < getCountX(); x++) {
                if (!occupied[x][y]) {
                    addView(ScreenIcoUtil.createContactEmptyIco(getContext(), x, y),
                            new LayoutParams(x, y, 1, 1));
                }
            }
        }
    }

    // ------------------------------------------------------------------ cells

    public int getEmptyCellNumber() {
        int empty = 0;
        // The dragged child's cells count as empty because getOccupied skips it; a 4x4 grid with
        // five 1x1 items and one 2x2 item gives 16 - 5 - 4 = 7.
        boolean[][] occupied = getOccupied(null);
        for (int x = 0; x < getCountX(); x++) {
            for (int y = 0; y < getCountY(); y++) {
                if (!occupied[x][y]) {
                    empty++;
                }
            }
        }
        return empty;
    }

    /** Cells covered by children other than ignore and the child being dragged. */
    private boolean[][] getOccupied(View ignore) {
        boolean[][] occupied = new boolean[getCountX()][getCountY()];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == ignore || child == mDraggingChild) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Cells beyond the grid or at negative positions are skipped, so an oversized span or
            // an out-of-range position cannot index outside the array.
            for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < getCountX(); x++) {
                for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < getCountY(); y++) {
                    if (x >= 0 && y >= 0) {
                        occupied[x][y] = true;
                    }
                }
            }
        }
        return occupied;
    }

    /** The child other than ignore and the dragged one that covers the cell, or null. */
    private View getChildAtCell(int cellX, int cellY, View ignore) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == ignore || child == mDraggingChild) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Spans are counted, so any cell of a 2x1 item finds it; when children overlap, the
            // first in child order wins.
            if (cellX >= lp.cellX && cellX < lp.cellX + lp.cellHSpan
                    && cellY >= lp.cellY && cellY < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /** The cell under a point of this layout, kept inside the grid. */
    public int[] pointToCell(int x, int y) {
        // Divides by the cell pitch (cell size plus gap), and Math.max(1, ...) avoids a division
        // by zero before the first measure; with pitch 200 and left padding 20, x = 450 gives (450
        // - 20) / 200 = 2, and a point in a gap counts for the cell before it.
        int cellX = (x - getPaddingLeft()) / Math.max(1, mCellWidth + mWidthGap);
        int cellY = (y - getPaddingTop()) / Math.max(1, mCellHeight + mHeightGap);
        // Results outside the grid are clamped, so a point past the right edge gives countX - 1.
        return new int[]{Math.max(0, Math.min(cellX, getCountX() - 1)),
                Math.max(0, Math.min(cellY, getCountY() - 1))};
    }

    public void setDropHint(int cellX, int cellY) {
        // Redraws only when the hint moves to another cell.
        if (mHintCellX != cellX || mHintCellY != cellY) {
            mHintCellX = cellX;
            mHintCellY = cellY;
            invalidate();
        }
    }

    // ------------------------------------------------------------------ drag and drop

    public void onDragChild(View child) {
        mDraggingChild = child;
        // Hidden rather than removed, so the view keeps its place and params while it is dragged.
        child.setVisibility(View.INVISIBLE);
    }

    /** The dragged child takes its cell again and shows. */
    public void onDropAborted(View child) {
        if (child == mDraggingChild) {
            mDraggingChild = null;
        }
        // Only a child still in this layout is shown again; requestLayout draws it at whatever
        // cell its params now hold.
        if (child != null && child.getParent() == this) {
            child.setVisibility(View.VISIBLE);
            requestLayout();
        }
    }

    public void preRemoveView(View view) {
        // Stops any shake or load animation running on the view.
        view.clearAnimation();
        if (view == mDraggingChild) {
            mDraggingChild = null;
        }
    }

    public void removeChild(ItemInfo itemInfo) {
        // Walks from the end so that removing a child does not shift the indices still to visit;
        // every child whose tag has the same class and id goes.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Object tag = getChildAt(i).getTag();
            if (tag instanceof ItemInfo && tag.getClass() == itemInfo.getClass()
                    && ((ItemInfo) tag).id == itemInfo.id) {
                removeViewAt(i);
            }
        }
    }

    /**
     * Places the dragged cell at the given cell of this layout. Contacts belong to the contact
     * screen alone. An item met there swaps places with the cell when both lie in this layout;
     * one from another layout moves to a free cell here, or, with none left, flies off to the next
     * screen that has room. The new positions are saved.
     *
     * @return false when the item may not lie here or no room is found
     */
    public boolean onDrop(View cell, ItemInfo info, int cellX, int cellY) {
        // Item type 11 is treated as a contact; a contact may drop only on the contact screen, and
        // any other item only on the other screens.
        boolean isContact = info.itemType == 11;
        if (isContact != (mScreenId == LauncherModel.CONTACT_SCREENID)) {
            return false;
        }
        LayoutParams cellLp = (LayoutParams) cell.getLayoutParams();
        // Clamps the target so the whole span stays in the grid; a 2-wide item dropped at column 3
        // of a 4-column grid moves to column 2.
        cellX = Math.min(cellX, getCountX() - cellLp.cellHSpan);
        cellY = Math.min(cellY, getCountY() - cellLp.cellVSpan);
        boolean sameLayout = cell.getParent() == this;
        List<View> moved = new ArrayList<View>();
        // Only the child at the top-left target cell may lie under the span; any other child there
        // rejects the drop.
        View occupant = getChildAtCell(cellX, cellY, cell);
        for (int x = cellX; x < cellX + cellLp.cellHSpan; x++) {
            for (int y = cellY; y < cellY + cellLp.cellVSpan; y++) {
                View other = getChildAtCell(x, y, cell);
                if (other != null && other != occupant) {
                    return false;
                }
            }
        }
        if (occupant != null && occupant.getTag() instanceof ItemInfo) {
            LayoutParams lp = (LayoutParams) occupant.getLayoutParams();
            // A swap needs equal spans, since the occupant takes the dragged cell's old place or a
            // free 1x1 cell.
            if (lp.cellHSpan != cellLp.cellHSpan || lp.cellVSpan != cellLp.cellVSpan) {
                return false;
            }
            // Found before anything changes; it gives a cell only for a 1x1 occupant, and the
            // dragged cell's own cells count as free.
            int[] free = findFreeCell(occupant, cell);
            if (sameLayout) {
                // Within one layout the two trade places: the occupant takes the dragged cell's
                // old position.
                lp.cellX = cellLp.cellX;
                lp.cellY = cellLp.cellY;
            } else if (free != null) {
                lp.cellX = free[0];
                lp.cellY = free[1];
            } else {
                // With no room here, the occupant goes into the Launcher's fly-off chain in the
                // direction that has an empty screen; its position is kept so it can be restored
                // if the chain fails.
                int oldX = lp.cellX;
                int oldY = lp.cellY;
                Launcher launcher = (Launcher) getContext();
                boolean forward = launcher.hasEmptyInForwardLayout(mScreenId);
                if (!launcher.relayoutWithFlyOffView(occupant, mScreenId, forward)) {
                    // If the occupant ended up outside this layout, it is put back here before the
                    // drop is refused.
                    if (occupant.getParent() != this) {
                        ((ViewGroup) occupant.getParent()).removeView(occupant);
                        addView(occupant);
                    }
                    lp.cellX = oldX;
                    lp.cellY = oldY;
                    return false;
                }
            }
            // An occupant that flew off is not saved here.
            if (occupant.getParent() == this) {
                moved.add(occupant);
            }
        } else if (occupant != null) {
            // A child without an ItemInfo tag blocks the cell.
            return false;
        }
        cellLp.cellX = cellX;
        cellLp.cellY = cellY;
        moved.add(cell);
        // The item now belongs to this screen; saveItemPositions writes its cell and container.
        info.screenId = mScreenId;
        saveItemPositions(moved);
        requestLayout();
        return true;
    }

    /** A free 1x1 cell here for the occupant when the cell comes from elsewhere, or null. */
    private int[] findFreeCell(View occupant, View cell) {
        LayoutParams lp = (LayoutParams) occupant.getLayoutParams();
        // Only a single-cell occupant is placed; a larger one gets null, which in onDrop leads to
        // the fly-off path.
        if (lp.cellHSpan != 1 || lp.cellVSpan != 1) {
            return null;
        }
        // The dragged cell is ignored, so the cells it covers count as free; the scan goes row by
        // row and returns the first free cell in reading order.
        boolean[][] occupied = getOccupied(cell);
        for (int y = 0; y < getCountY(); y++) {
            for (int x = 0; x < getCountX(); x++) {
                if (!occupied[x][y]) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    /**
     * Takes flyOffView in, tentatively. With a free cell it lands there (the last one going
     * forward, the first going backward); otherwise the 1x1 items shift by one place in reading
     * order: going forward it is put last and the first item is pushed out, going backward it is
     * put first and the last item is pushed out.
     *
     * @return whether it was taken, and the item pushed out for the next screen, or null
     */
    public Pair<Boolean, View> relayoutWithFlyOffView(View flyOffView, boolean forward) {
        // The snapshot is taken only on the first call of a chain, so later calls in the same
        // chain keep the original positions for rollback.
        if (mSavedPositions == null) {
            mSavedPositions = new HashMap<View, int[]>();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                mSavedPositions.put(child, new int[]{lp.cellX, lp.cellY});
            }
        }
        LayoutParams flyLp = (LayoutParams) flyOffView.getLayoutParams();
        // Only single-cell items can fly; a refused call still leaves the snapshot in place until
        // save or rollback.
        if (flyLp.cellHSpan != 1 || flyLp.cellVSpan != 1) {
            return new Pair<Boolean, View>(false, null);
        }
        List<int[]> freeCells = new ArrayList<int[]>();
        List<View> movable = new ArrayList<View>();
        // Cells under multi-cell items are fixed; the rest, in reading order, are the places the
        // 1x1 items can shift through.
        boolean[][] fixed = new boolean[getCountX()][getCountY()];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child == mDraggingChild) {
                continue;
            }
            if (lp.cellHSpan == 1 && lp.cellVSpan == 1) {
                movable.add(child);
            } else {
                for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < getCountX(); x++) {
                    for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < getCountY(); y++) {
                        fixed[x][y] = true;
                    }
                }
            }
        }
        for (int y = 0; y < getCountY(); y++) {
            for (int x = 0; x < getCountX(); x++) {
                if (!fixed[x][y]) {
                    freeCells.add(new int[]{x, y});
                }
            }
        }
        // Every cell is under a multi-cell item, so nothing can be placed.
        if (freeCells.isEmpty()) {
            return new Pair<Boolean, View>(false, null);
        }
        View pushed = null;
        int[] target;
        // A cell is empty when no child other than the dragged one covers it, so the dragged
        // child's cell counts as empty.
        boolean[][] occupied = getOccupied(null);
        List<int[]> empty = new ArrayList<int[]>();
        for (int[] c : freeCells) {
            if (!occupied[c[0]][c[1]]) {
                empty.add(c);
            }
        }
        if (!empty.isEmpty()) {
            // With empty cells at (1,3) and (3,3), going forward takes (3,3) and going backward
            // takes (1,3).
            target = forward ? empty.get(empty.size() - 1) : empty.get(0);
        } else {
            // Going forward with movable items A, B, C in reading order and free cells f0, f1, f2,
            // the order becomes B, C, fly-off view: A is pushed out, B goes to f0, C to f1 and the
            // fly-off view to f2.
            Collections.sort(movable, READING_ORDER);
            List<View> order = new ArrayList<View>(movable);
            if (forward) {
                order.add(flyOffView);
                pushed = order.remove(0);
            } else {
                order.add(0, flyOffView);
                pushed = order.remove(order.size() - 1);
            }
            target = null;
            for (int i = 0; i < order.size(); i++) {
                LayoutParams lp = (LayoutParams) order.get(i).getLayoutParams();
                int[] c = freeCells.get(i);
                // The fly-off view's cell is kept aside and applied once the view has moved into
                // this layout.
                if (order.get(i) == flyOffView) {
                    target = c;
                } else {
                    lp.cellX = c[0];
                    lp.cellY = c[1];
                }
            }
            // Remembered so a rollback can bring the pushed item back.
            mFlyOutView = pushed;
        }
        // A view can have only one parent, so it leaves its old layout first.
        if (flyOffView.getParent() != null) {
            ((ViewGroup) flyOffView.getParent()).removeView(flyOffView);
        }
        flyLp.cellX = target[0];
        flyLp.cellY = target[1];
        // addView also gives it this layout's long-press listener.
        addView(flyOffView, flyLp);
        // It may have been hidden as the dragged child of its old layout.
        flyOffView.setVisibility(View.VISIBLE);
        // Tracked so a rollback removes it again.
        mFlyInViews.add(flyOffView);
        requestLayout();
        return new Pair<Boolean, View>(true, pushed);
    }

    /** Keeps the fly-off changes and saves this screen's positions. */
    public void saveWithFlyOffView() {
        if (mSavedPositions == null) {
            return;
        }
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            // The dragged child is left out of this save.
            if (getChildAt(i) != mDraggingChild) {
                children.add(getChildAt(i));
            }
        }
        // Every remaining child, flown-in ones included, now belongs to this screen.
        for (View view : children) {
            if (view.getTag() instanceof ItemInfo) {
                ((ItemInfo) view.getTag()).screenId = mScreenId;
            }
        }
        saveItemPositions(children);
        clearFlyOff();
    }

    /** Puts back the children and positions from before the fly-off chain. */
    public void rollbackWithFlyOffView() {
        if (mSavedPositions == null) {
            return;
        }
        // Views that flew in are removed first; then the pushed-out item returns and the saved
        // cells are put back.
        for (View view : mFlyInViews) {
            if (view.getParent() == this) {
                removeView(view);
            }
        }
        // The pushed-out item comes back from wherever the chain put it; addView without params
        // keeps the view's own params, and its cell is restored from the snapshot below.
        if (mFlyOutView != null && mFlyOutView.getParent() != this) {
            if (mFlyOutView.getParent() != null) {
                ((ViewGroup) mFlyOutView.getParent()).removeView(mFlyOutView);
            }
            addView(mFlyOutView);
        }
        // Only views still here get their snapshot cell back; a view shifted from (3,2) to (2,2)
        // goes back to (3,2).
        for (Map.Entry<View, int[]> entry : mSavedPositions.entrySet()) {
            if (entry.getKey().getParent() == this) {
                LayoutParams lp = (LayoutParams) entry.getKey().getLayoutParams();
                lp.cellX = entry.getValue()[0];
                lp.cellY = entry.getValue()[1];
            }
        }
        clearFlyOff();
        requestLayout();
    }

    private void clearFlyOff() {
        // A null snapshot marks that no chain is open, so the next relayoutWithFlyOffView takes a
        // fresh one.
        mSavedPositions = null;
        mFlyInViews.clear();
        mFlyOutView = null;
    }

    /** Copies each view's cell into its item and stores the items, without telling the UI. */
    private void saveItemPositions(List<View> views) {
        List<ItemInfo> items = new ArrayList<ItemInfo>();
        for (View view : views) {
            Object tag = view.getTag();
            // Empty contact slots (id < 0) are not stored.
            if (tag instanceof ItemInfo && ((ItemInfo) tag).id > 0) {
                ItemInfo item = (ItemInfo) tag;
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                item.cellX = lp.cellX;
                item.cellY = lp.cellY;
                item.container = mContainerId;
                items.add(item);
            }
        }
        // The model is not called when nothing is stored.
        if (!items.isEmpty()) {
            SyvariaApplication.getInstance().getLauncherModel().applyBatchUpdateItemPos(items, false);
        }
    }

    private static final Comparator<View> READING_ORDER = new Comparator<View>() {
        @Override
        public int compare(View a, View b) {
            LayoutParams la = (LayoutParams) a.getLayoutParams();
            LayoutParams lb = (LayoutParams) b.getLayoutParams();
            // Orders by row, then by column, so (3,0) comes before (0,1).
            return la.cellY != lb.cellY ? la.cellY - lb.cellY : la.cellX - lb.cellX;
        }
    };

    // ------------------------------------------------------------------ touch, measure, layout, draw

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            CellInfo info = new CellInfo();
            info.screenId = mScreenId;
            // Adds the scroll offset so the point is in the children's coordinates.
            int x = (int) ev.getX() + getScrollX();
            int y = (int) ev.getY() + getScrollY();
            // Searched from the last child, which draws on top, so the topmost of overlapping
            // children wins; invisible ones, such as a dragged child, are skipped.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    info.cell = child;
                    break;
                }
            }
            // The tag is replaced on every down, with cell null on an empty part.
            setTag(info);
        }
        // Never intercepts, so the children still get the touch.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full given size whatever the spec mode is.
        setMeasuredDimension(width, height);
        int countX = getCountX();
        int countY = getCountY();
        // What is left after padding and the gaps between cells is split evenly: width 1080,
        // padding 20 + 20, 4 columns and gap 16 give (1080 - 40 - 48) / 4 = 248; pixels left over
        // by the integer division stay at the far edge.
        mCellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - (countX - 1) * mWidthGap) / countX);
        mCellHeight = Math.max(0, (height - getPaddingTop() - getPaddingBottom() - (countY - 1) * mHeightGap) / countY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A span covers its cells and the gaps between them, so 2 cells come to 2 * 248 + 16 =
            // 512.
            int w = lp.cellHSpan * mCellWidth + (lp.cellHSpan - 1) * mWidthGap;
            int h = lp.cellVSpan * mCellHeight + (lp.cellVSpan - 1) * mHeightGap;
            // With the numbers above, column 2 starts at 20 + 2 * (248 + 16) = 548.
            lp.x = getPaddingLeft() + lp.cellX * (mCellWidth + mWidthGap);
            lp.y = getPaddingTop() + lp.cellY * (mCellHeight + mHeightGap);
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Uses the position worked out in onMeasure, so a changed cell shows only after a new
            // measure, which is why moves call requestLayout.
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Outside edit mode only the children draw.
        if (!mEditMode) {
            return;
        }
        // In edit mode the free cells show, and the cell under a dragged item is outlined.
        boolean[][] occupied = getOccupied(null);
        // Loaded on each draw; the one drawable serves every free cell by moving its bounds.
        Drawable cellBg = getContext().getDrawable(R.drawable.cell_bg);
        for (int x = 0; x < getCountX(); x++) {
            for (int y = 0; y < getCountY(); y++) {
                int left = getPaddingLeft() + x * (mCellWidth + mWidthGap);
                int top = getPaddingTop() + y * (mCellHeight + mHeightGap);
                if (!occupied[x][y]) {
                    cellBg.setBounds(left, top, left + mCellWidth, top + mCellHeight);
                    cellBg.draw(canvas);
                }
                if (x == mHintCellX && y == mHintCellY) {
                    // The hint outline is drawn over free and occupied cells alike.
                    canvas.drawRect(left, top, left + mCellWidth, top + mCellHeight, mHintPaint);
                }
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params are converted through generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params lands at cell (0,0), one cell in size.
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params start at cell (0,0) with spans of 1.
        return new LayoutParams(p);
    }
}
