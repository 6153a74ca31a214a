/*
 * Base for rectangular touch regions that carry a filter layer. hitTest reports this target only
 * inside its bounds, accept hands it to a visitor, and setLayer releases the layer being replaced.
 */
package com.ralsato.ghostlens.view;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralsato.ghostlens.controllers.BaseController;
import com.ralsato.ghostlens.view.layer.FilterLayer;

public abstract class TouchTarget {
    /**
     * setSharedRect copies into this instance instead of replacing it, so references returned by
     * getSharedRect stay current.
     */
    static Rect sharedRect = new Rect();
    Rect bounds = null;
    public FilterLayer layer = null;

    interface TouchVisitor {
        boolean visit(TouchTarget touchTarget);
    }

    static Rect getSharedRect() {
        return sharedRect;
    }

    public static void setSharedRect(Rect r) {
        sharedRect.set(r);
    }

    public TouchTarget hitTest(int x, int y) {
        // With no bounds set, nothing hits.
        return this.bounds != null && this.bounds.contains(x, y) ? this : null;
    }

    public void onTransform(float a, float b, float c, float d) {
    }

    public void onTouch(BaseController baseController, MotionEvent motionEvent) {
    }

    /**
     * The previous layer is released before being replaced, so it must not be used afterwards.
     * Passing null releases it and leaves none.
     */
    public void setLayer(FilterLayer filterLayer) {
        if (this.layer != null) {
            this.layer.release();
        }
        this.layer = filterLayer;
    }

    public boolean accept(TouchVisitor touchVisitor) {
        return touchVisitor.visit(this);
    }

    /**
     * Stores the caller's Rect itself, so later changes to that Rect change the hit area.
     */
    public void setBounds(Rect rect) {
        this.bounds = rect;
    }
}
