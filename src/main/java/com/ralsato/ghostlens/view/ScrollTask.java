package com.ralsato.ghostlens.view;

import com.ralsato.ghostlens.view.layer.FilterLayer;

/**
 * Moves the selected object in depth; distance is the negated two-finger drag. Runs on the GL
 * thread.
 */
public final class ScrollTask implements Runnable {
    private final BaseEffectView view;
    private final float distance;

    public ScrollTask(BaseEffectView view, float distance) {
        this.view = view;
        this.distance = distance;
    }

    @Override
    public void run() {
        FilterLayer layer = view.selectedLayer;
        if (layer != null) {
            layer.zoom(-distance);
        }
    }
}
