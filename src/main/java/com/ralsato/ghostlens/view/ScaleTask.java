package com.ralsato.ghostlens.view;

import com.ralsato.ghostlens.view.layer.FilterLayer;

/**
 * Scales the selected object by a pinch factor. Runs on the GL thread.
 */
public final class ScaleTask implements Runnable {
    private final BaseEffectView view;
    private final float factor;

    public ScaleTask(BaseEffectView view, float factor) {
        this.view = view;
        this.factor = factor;
    }

    @Override
    public void run() {
        FilterLayer layer = view.selectedLayer;
        if (layer != null) {
            layer.scale(factor, factor);
        }
    }
}
