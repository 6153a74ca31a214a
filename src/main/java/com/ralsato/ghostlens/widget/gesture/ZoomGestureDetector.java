package com.ralsato.ghostlens.widget.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects two fingers dragged up or down together (their vertical midpoint moves more than the
 * distance between them changes, which tells it from a pinch). The zoom factor is the last move
 * of the midpoint in pixels, previous minus current like a scroll distance: positive upwards.
 */
public final class ZoomGestureDetector {
    public interface OnZoomGestureListener {
        boolean onZoom(ZoomGestureDetector detector);
    }

    public static class SimpleOnZoomGestureListener implements OnZoomGestureListener {
        @Override
        public boolean onZoom(ZoomGestureDetector detector) {
            return false;
        }
    }

    private final OnZoomGestureListener listener;
    private final int touchSlop;
    private boolean tracking;
    private boolean dragging;
    private float lastY;
    private float lastSpan;
    private float zoomFactor;

    public ZoomGestureDetector(Context context, OnZoomGestureListener listener) {
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() != 2 || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
            return false;
        }
        float y = (event.getY(0) + event.getY(1)) / 2f;
        float span = Math.abs(event.getY(0) - event.getY(1));
        if (!tracking) {
            // A second finger just came down: the drag starts from here.
            tracking = true;
            dragging = false;
            lastY = y;
            lastSpan = span;
            return true;
        }
        float move = lastY - y;
        if (!dragging && Math.abs(move) < touchSlop) {
            return true;
        }
        dragging = true;
        boolean handled = false;
        if (Math.abs(move) > Math.abs(span - lastSpan)) {
            zoomFactor = move;
            handled = listener.onZoom(this);
        }
        lastY = y;
        lastSpan = span;
        return handled;
    }
}
