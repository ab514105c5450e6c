package com.syvaria.home.launcher;

import android.view.View;
import android.view.ViewParent;

/**
 * View geometry helpers for drag and drop.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * Maps coord, given in the descendant's own coordinates, into the ancestor's coordinates.
     * Each view's translation and scale are applied, and each parent's scroll is taken off; the
     * ancestor's own scroll only when includeRootScroll is set.
     *
     * @return the product of the scales met on the way, the descendant's scale in the ancestor
     */
    public static float getDescendantCoordRelativeToAncestor(View descendant, View ancestor,
            int[] coord, boolean includeRootScroll) {
        float[] pt = {coord[0], coord[1]};
        float scale = 1.0f;
        View v = descendant;
        while (v != ancestor && v != null) {
            v.getMatrix().mapPoints(pt);
            scale *= v.getScaleX();
            pt[0] += v.getLeft();
            pt[1] += v.getTop();
            ViewParent parent = v.getParent();
            v = (parent instanceof View) ? (View) parent : null;
            if (v != null && (v != ancestor || includeRootScroll)) {
                pt[0] -= v.getScrollX();
                pt[1] -= v.getScrollY();
            }
        }
        coord[0] = Math.round(pt[0]);
        coord[1] = Math.round(pt[1]);
        return scale;
    }
}
