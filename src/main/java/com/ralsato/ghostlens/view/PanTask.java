package com.ralsato.ghostlens.view;

import com.ralsato.ghostlens.view.layer.FilterLayer;

/**
 * Moves the selected object by a finger movement in pixels. Runs on the GL thread.
 */
public final class PanTask implements Runnable {
    private final BaseEffectView view;
    private final float dx;
    private final float dy;

    public PanTask(BaseEffectView view, float dx, float dy) {
        this.view = view;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public void run() {
        FilterLayer layer = view.selectedLayer;
        if (layer != null) {
            layer.translate(dx, dy, 0f);
        }
    }
}
