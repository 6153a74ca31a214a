/*
 * Renders stacked filter overlays with OpenGL blending and routes touch gestures to them. Tap,
 * scroll, pinch-scale and zoom gestures go to the controller first. When it does not consume one,
 * the change is posted through queueEvent and applied to the filter layer of the last overlay,
 * which is also the one drawn on top. applyTemplate clears the overlays and sets tier from the
 * template's id, and addLayer then appends each new overlay. The two draw methods set different
 * blend functions for the preview and for output.
 */
package com.ralsato.ghostlens.view;

import android.content.Context;
import android.opengl.GLES20;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.view.layer.FilterLayer;
import com.ralsato.ghostlens.widget.gesture.ZoomGestureDetector;

public final class EffectView extends BaseEffectView {
    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Copied into a final local so the queued Runnable can read it after this callback
            // returns.
            final float scaleFactor = scaleGestureDetector.getScaleFactor();
            if (EffectView.this.controller != null && EffectView.this.controller.handleScale(scaleFactor)) {
                return true;
            }
            if (EffectView.this.overlays.isEmpty()) {
                return false;
            }
            // The list is checked again inside the Runnable because overlays can be cleared
            // between posting and running, and get(size - 1) on an empty list would throw.
            EffectView.this.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    if (!EffectView.this.overlays.isEmpty()) {
                        FilterLayer filterLayer = EffectView.this.overlays.get(EffectView.this.overlays.size() - 1).layer;
                        if (filterLayer != null) {
                            filterLayer.scale(scaleFactor, scaleFactor);
                        }
                    }
                }
            });
            return true;
        }
    }

    private final class TouchListener extends GestureDetector.SimpleOnGestureListener {
        private TouchListener() {
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Only the x coordinate is used to test for a tap target. The controller is called
            // only if that test reports no hit.
            if (!EffectView.this.handleTapAt((int) motionEvent.getX()) && EffectView.this.controller != null) {
                EffectView.this.controller.handleSingleTap(null, motionEvent);
            }
            return true;
        }

        @Override
        public final boolean onDown(MotionEvent motionEvent) {
            // touchMode results: touch disabled gives 1; no controller gives 0, which becomes 0|2
            // = 2; a controller result of 8 makes this return false, so the down event is reported
            // as not consumed; any other controller value is kept unchanged.
            boolean handled = true;
            if (!EffectView.this.isTouchEnabled()) {
                EffectView.this.touchMode = 1;
            } else {
                if (EffectView.this.controller == null) {
                    EffectView.this.touchMode = 0;
                } else {
                    EffectView.this.touchMode = EffectView.this.controller.handleTouch(motionEvent);
                }
                if (8 == EffectView.this.touchMode) {
                    handled = false;
                } else if (EffectView.this.touchMode == 0) {
                    EffectView.this.touchMode |= 2;
                }
            }
            return handled;
        }

        @Override
        public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, final float distanceX, final float distanceY) {
            // GestureDetector reports distance as previous position minus current. Translating by
            // the negated values moves the layer with the finger.
            if (EffectView.this.controller != null && EffectView.this.controller.handleScroll(distanceX, distanceY)) {
                return true;
            }
            if (EffectView.this.overlays.isEmpty()) {
                return false;
            }
            EffectView.this.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    if (!EffectView.this.overlays.isEmpty()) {
                        FilterLayer filterLayer = EffectView.this.overlays.get(EffectView.this.overlays.size() - 1).layer;
                        if (filterLayer != null) {
                            filterLayer.translate(-distanceX, -distanceY, 0f);
                        }
                    }
                }
            });
            return true;
        }
    }

    private final class ZoomListener extends ZoomGestureDetector.SimpleOnZoomGestureListener {
        private ZoomListener() {
        }

        @Override
        public final boolean onZoom(ZoomGestureDetector detector) {
            final float zoom = detector.getZoomFactor();
            if (EffectView.this.controller != null && EffectView.this.controller.handleZoom(zoom)) {
                return true;
            }
            if (EffectView.this.overlays.isEmpty()) {
                return false;
            }
            EffectView.this.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    if (!EffectView.this.overlays.isEmpty()) {
                        FilterLayer filterLayer = EffectView.this.overlays.get(EffectView.this.overlays.size() - 1).layer;
                        if (filterLayer != null) {
                            filterLayer.zoom(zoom);
                        }
                    }
                }
            });
            return true;
        }
    }

    public EffectView(Context context, String templateName) {
        super(context, templateName, 5);
        this.touchDetector = new GestureDetector(getContext(), new TouchListener());
        this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        this.zoomDetector = new ZoomGestureDetector(getContext(), new ZoomListener());
        // Starts at 0.5; applyTemplate switches to 1.0 only for tier 1 and otherwise leaves the
        // current factor.
        this.scaleFactor = new ScaleFactor(0.5f);
    }

    private int createOverlap01() {
        return 1;
    }

    private int createOverlap02() {
        return 2;
    }

    private int createOverlap03() {
        return 3;
    }

    @Override
    protected final void addLayer(boolean isVideo, FilterLayer filterLayer) {
        OverlayLayer overlayLayer = new OverlayLayer();
        overlayLayer.setLayer(filterLayer);
        overlayLayer.setBounds(this.viewBounds);
        filterLayer.getParams().values[3] = this.scaleFactor.value;
        this.overlays.add(overlayLayer);
    }

    @Override
    public final boolean applyTemplate(LayoutTemplate layoutTemplate) {
        if (layoutTemplate == null) {
            return false;
        }
        // Clearing and resetting tier first means a failed lookup still leaves no overlays and
        // tier 0.
        this.overlays.clear();
        this.tier = 0;
        Object templateId = findTemplateId(layoutTemplate.templateName);
        if (templateId == null) {
            return false;
        }
        // Unboxes the looked-up id, so a non-Integer result would throw ClassCastException.
        this.tier = (Integer) templateId;
        if (1 == this.tier) {
            this.scaleFactor = new ScaleFactor(1.0f);
        }
        return true;
    }

    @Override
    public final void drawOverlays() {
        if (!this.overlays.isEmpty()) {
            // The first overlay uses (SRC_ALPHA, ZERO), which replaces the destination with its
            // colour times its alpha; alpha 0.5 and red 1.0 write red 0.5. Later overlays use
            // ordinary source-over blending for colour, while alpha is still written as source
            // alpha times itself.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO);
            this.overlays.get(0).draw(this.alphaBlend, this.controller);
            if (1 < this.overlays.size()) {
                GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO);
                for (int i = 1; i < this.overlays.size(); i++) {
                    this.overlays.get(i).draw(this.alphaBlend, this.controller);
                }
            }
        }
    }

    @Override
    public final void drawOverlaysForOutput() {
        // Unlike drawOverlays this has no empty check, so get(0) throws if no overlay was added.
        GLES20.glEnable(GLES20.GL_BLEND);
        // With several overlays the first is copied unscaled (ONE, ZERO); with a single overlay it
        // is alpha-blended over what is already there. In every case alpha is added, for example
        // 0.6 + 0.6 clamps to 1.0.
        if (1 < this.overlays.size()) {
            GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ONE);
        } else {
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        }
        this.overlays.get(0).draw(this.alphaBlend, this.controller);
        if (1 < this.overlays.size()) {
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
            for (int i = 1; i < this.overlays.size(); i++) {
                this.overlays.get(i).draw(this.alphaBlend, this.controller);
            }
        }
        finishOutput();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reassigns viewBounds to every overlay after the base class has handled the resize.
        for (OverlayLayer overlay : this.overlays) {
            overlay.setBounds(this.viewBounds);
        }
    }

    @Override
    public final void setEdgeSize(int edgeSize) {
        super.setEdgeSize(edgeSize);
        int size = this.overlays.size();
        if (size > 0) {
            FilterLayer filterLayer = this.overlays.get(size - 1).layer;
            if (filterLayer != null) {
                // Float division scales the value for the shader, so an edge size of 100 becomes
                // 0.5. Only the topmost overlay's layer receives it.
                filterLayer.getParams().edgeSize = edgeSize / 200.0f;
            }
        }
    }
}
