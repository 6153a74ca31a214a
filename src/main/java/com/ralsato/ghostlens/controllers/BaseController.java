package com.ralsato.ghostlens.controllers;

import android.view.MotionEvent;
import android.view.View;

import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.ghostlens.view.SnapshotItem;

/**
 * One step of RecordActivity (capture, process, filter and export). The activity swaps the active
 * controller and forwards back, toolbar and pause events; the media view forwards its gestures
 * and asks it to render each frame. The default gesture hooks leave the event unhandled.
 */
public abstract class BaseController {
    protected final RecordActivity activity;
    protected final BaseEffectView effectView;
    /** The activity's camera surface, bound before any controller is created. */
    protected final CameraSurface cameraSurface;

    protected BaseController(RecordActivity activity, BaseEffectView effectView) {
        this.activity = activity;
        this.effectView = effectView;
        this.cameraSurface = activity.cameraSurface;
    }

    /** The controller becomes active; prev is the one it replaces (null on the first switch). */
    public abstract void onActivated(BaseController prev);

    /** The controller is replaced by next. */
    public abstract void onDeactivated(BaseController next);

    public abstract void handleBack();

    /** The activity swaps the shown toolbar; either view may be null. */
    public abstract void onSelectionChanged(View prevToolbar, View nextToolbar);

    public void onPause() {
    }

    public boolean isSquareMode() {
        return false;
    }

    /**
     * A touch down on the media view. Returns the touch mode that routes the gesture: 0 lets
     * every detector see it, 8 rejects it.
     */
    public int handleTouch(MotionEvent event) {
        return 0;
    }

    public boolean handleSingleTap(SnapshotItem item, MotionEvent event) {
        return false;
    }

    public boolean handleScroll(float dx, float dy) {
        return false;
    }

    public boolean handleScale(float factor) {
        return false;
    }

    public boolean handleZoom(float delta) {
        return false;
    }

    /** Draws the current frame of view for this step; runs on the render thread. */
    public abstract void onDrawFrame(BaseEffectView view);

    /** The ModeIds value of this step. */
    public abstract int getModeId();

    /** Shows this step's one-time hint or ad when the step opens. */
    abstract void showAd();
}
