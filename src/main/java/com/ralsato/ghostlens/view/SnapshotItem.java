package com.ralsato.ghostlens.view;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralsato.ghostlens.controllers.BaseController;

/**
 * One capture slot of a split or shape layout. A tap on it goes to the controller, which may
 * offer to capture it again.
 */
public final class SnapshotItem extends TouchTarget {
    /** What was captured (EtcTexture.Image, or the video's path or Uri); null while empty. */
    public Object source;
    /** Where the slot lies in the content (0..1, y down). */
    final RectF frame;
    /** Alpha mask over the frame (a GL texture), 0 for none. */
    int mask;

    SnapshotItem(RectF frame) {
        this.frame = frame;
    }

    @Override
    public void onTouch(BaseController baseController, MotionEvent motionEvent) {
        if (baseController != null) {
            baseController.handleSingleTap(this, motionEvent);
        }
    }
}
