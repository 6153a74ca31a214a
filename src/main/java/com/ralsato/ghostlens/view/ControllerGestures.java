/*
 * Wires one listener into the view's tap, pinch and zoom detectors and forwards their gestures to
 * the view's controller. Each touch down sets the view's touch mode from the controller's answer.
 * A tap goes first to the view's handleTapAt, and reaches the controller only when the view does
 * not take it. With no controller, scroll, scale and zoom report unhandled.
 */
package com.ralsato.ghostlens.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ralsato.ghostlens.widget.gesture.ZoomGestureDetector;

/**
 * Gestures of the slot layouts: a tap on a slot goes to that slot, everything else to the
 * controller. The touch down sets the view's touch mode as in the overlap view.
 */
final class ControllerGestures extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener, ZoomGestureDetector.OnZoomGestureListener {
    private final BaseEffectView view;

    private ControllerGestures(BaseEffectView view) {
        this.view = view;
    }

    /**
     * Calling this again replaces all three detectors on the view.
     */
    static void attach(BaseEffectView view) {
        ControllerGestures gestures = new ControllerGestures(view);
        view.touchDetector = new GestureDetector(view.getContext(), gestures);
        view.scaleDetector = new ScaleGestureDetector(view.getContext(), gestures);
        view.zoomDetector = new ZoomGestureDetector(view.getContext(), gestures);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (!view.isTouchEnabled()) {
            view.touchMode = 1;
            return true;
        }
        // With no controller, or a controller answer of 0, the mode becomes 2 below.
        view.touchMode = view.controller == null ? 0 : view.controller.handleTouch(e);
        if (view.touchMode == 0) {
            view.touchMode = 2;
        }
        // Only mode 8 reports the down as unhandled; modes 1 and 2 report it handled.
        return view.touchMode != 8;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Only the x coordinate decides whether a slot takes the tap.
        if (!view.handleTapAt((int) e.getX()) && view.controller != null) {
            view.controller.handleSingleTap(null, e);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return view.controller != null && view.controller.handleScroll(distanceX, distanceY);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return view.controller != null && view.controller.handleScale(detector.getScaleFactor());
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to call onScale for this pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onZoom(ZoomGestureDetector detector) {
        return view.controller != null && view.controller.handleZoom(detector.getZoomFactor());
    }
}
