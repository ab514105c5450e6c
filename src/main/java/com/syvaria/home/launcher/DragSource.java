package com.syvaria.home.launcher;

import android.view.View;

/**
 * Where a drag starts. It is told the outcome once the drag ends.
 */
public interface DragSource {

    void setDragController(DragController dragger);

    /**
     * @param target the drop target, or null when the drag was cancelled
     * @param success whether the target took the item
     */
    void onDropCompleted(View target, DropTarget.DragObject d, boolean success);
}
