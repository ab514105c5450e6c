package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ScreenView of CellScreens that a drag can page: DragController calls scrollDraggingLeft and
 * scrollDraggingRight while the dragged item rests at an edge.
 */
public class DragableScreenView extends ScreenView {

    public DragableScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CellScreen getCurrentScreen() {
        View screen = super.getCurrentScreen();
        return screen instanceof CellScreen ? (CellScreen) screen : null;
    }

    public void scrollDraggingLeft() {
        int from = mScroller.isFinished() ? mCurrentScreen : mNextScreen;
        if (from > 0) {
            snapToScreen(from - 1);
        }
    }

    public void scrollDraggingRight() {
        int from = mScroller.isFinished() ? mCurrentScreen : mNextScreen;
        if (from < getScreenCount() - 1) {
            snapToScreen(from + 1);
        }
    }
}
