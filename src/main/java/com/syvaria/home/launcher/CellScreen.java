package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.syvaria.family.R;

/**
 * One page of the workspace, holding its CellLayout. The edit-mode page that stands for a new
 * screen is one of these too, marked by setEditingNewScreenMode. Drag events arrive here in
 * DragLayer coordinates and go to the cell layout as cells.
 */
public class CellScreen extends FrameLayout {

    private CellLayout mCellLayout;
    private boolean mEditingNewScreenMode = false;

    public CellScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCellLayout = (CellLayout) findViewById(R.id.cell_layout);
    }

    public CellLayout getCellLayout() {
        return mCellLayout;
    }

    public void setEditingNewScreenMode() {
        mEditingNewScreenMode = true;
    }

    public boolean isEditingNewScreenMode() {
        return mEditingNewScreenMode;
    }

    public void onPause() {
        for (int i = 0; i < mCellLayout.getChildCount(); i++) {
            View child = mCellLayout.getChildAt(i);
            if (child instanceof ItemIcon) {
                ((ItemIcon) child).onPause();
            }
        }
    }

    public void onResume() {
        for (int i = 0; i < mCellLayout.getChildCount(); i++) {
            View child = mCellLayout.getChildAt(i);
            if (child instanceof ItemIcon) {
                ((ItemIcon) child).onResume();
            }
        }
    }

    /** Lays the cells out again after children came or went. */
    public void updateLayout() {
        mCellLayout.requestLayout();
        mCellLayout.invalidate();
    }

    public void onDragEnter(DropTarget.DragObject d) {
        onDragOver(d);
    }

    public void onDragOver(DropTarget.DragObject d) {
        int[] cell = toCell(d);
        mCellLayout.setDropHint(cell[0], cell[1]);
    }

    public void onDragExit(DropTarget.DragObject d, boolean accepted) {
        mCellLayout.setDropHint(-1, -1);
    }

    /** Places the dragged cell under the drop point; see CellLayout.onDrop. */
    public boolean onDrop(DropTarget.DragObject d, View cell) {
        int[] target = toCell(d);
        return mCellLayout.onDrop(cell, d.dragInfo, target[0], target[1]);
    }

    private int[] toCell(DropTarget.DragObject d) {
        int[] loc = new int[2];
        ((Launcher) getContext()).getDragLayer().getLocationInDragLayer(mCellLayout, loc, true);
        return mCellLayout.pointToCell(d.x - loc[0], d.y - loc[1]);
    }
}
