package com.syvaria.home.launcher;

import com.syvaria.home.biz.model.ItemInfo;

/**
 * A view that items can be dropped on while DragController runs a drag. Coordinates in a
 * DragObject are those of the DragLayer.
 */
public interface DropTarget {

    class DragObject {
        public int x = -1;
        public int y = -1;
        public ItemInfo dragInfo = null;
        public DragView dragView = null;
        public DragSource dragSource = null;
        /** True when the drag ended without a drop, by cancelDrag. */
        public boolean cancelled = false;
    }

    boolean isDropEnabled();

    /** Returns whether the item was taken. */
    boolean onDrop(DragObject dragObject);

    void onDragEnter(DragObject dragObject);

    void onDragOver(DragObject dragObject);

    void onDragExit(DragObject dragObject, boolean accepted);

    /** A target that should receive the drag in place of this one, or null. */
    DropTarget getDropTargetDelegate(DragObject dragObject);

    boolean acceptDrop(DragObject dragObject);
}
