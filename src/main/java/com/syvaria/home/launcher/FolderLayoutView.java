/*
 * An overlay that holds at most one folder view. open replaces any child with the given folder,
 * shows the layer and fades it in; close hides it again, either after a fade or at once. mOpen is
 * the shared state: it gates close, answers isOpen and isDropEnabled, and is checked when a
 * fade-out ends, so an open made during the fade is not undone. As a drop target it refuses every
 * drop.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * The layer over the workspace that shows an open folder. A tap beside the folder closes it. It
 * is a drop target only while open, and takes no items: folders are filled from the model.
 */
public class FolderLayoutView extends FrameLayout implements DropTarget {

    private static final int ANIMATION_DURATION = 200;
    /**
     * open sets this to true, and close sets it to false before any animation runs.
     */
    private boolean mOpen = false;

    public FolderLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
    }

    public void open(FoldView fold) {
        clearAnimation();
        // Any folder still shown, including one that is fading out, is removed before the new one
        // is added.
        removeAllViews();
        addView(fold, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(View.VISIBLE);
        mOpen = true;
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(ANIMATION_DURATION);
        startAnimation(fadeIn);
    }

    public void close(boolean animate) {
        // A second close, or a close with nothing open, returns here, so fade listeners do not
        // pile up.
        if (!mOpen) {
            return;
        }
        mOpen = false;
        if (animate) {
            Animation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(ANIMATION_DURATION);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If open ran during the fade, mOpen is true again and the new folder stays
                    // visible.
                    if (!mOpen) {
                        removeAllViews();
                        setVisibility(View.GONE);
                    }
                }
            });
            startAnimation(fadeOut);
        } else {
            // Without animation the folder is removed and the layer hidden at once; clearAnimation
            // first stops any fade that is still running.
            clearAnimation();
            removeAllViews();
            setVisibility(View.GONE);
        }
    }

    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public boolean isDropEnabled() {
        // Drops are considered only while a folder is open, but onDrop and acceptDrop still return
        // false, so no item is ever taken here.
        return mOpen;
    }

    @Override
    public boolean onDrop(DragObject dragObject) {
        return false;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
    }

    @Override
    public void onDragOver(DragObject dragObject) {
    }

    @Override
    public void onDragExit(DragObject dragObject, boolean accepted) {
    }

    @Override
    public DropTarget getDropTargetDelegate(DragObject dragObject) {
        return null;
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        return false;
    }
}
