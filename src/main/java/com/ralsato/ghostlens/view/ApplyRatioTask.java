package com.ralsato.ghostlens.view;

/**
 * Applies the export size (output pixels) chosen in the filter step. Runs on the GL thread.
 */
public final class ApplyRatioTask implements Runnable {
    private final BaseEffectView view;
    private final int width;
    private final int height;

    public ApplyRatioTask(BaseEffectView view, int width, int height) {
        this.view = view;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        view.exportWidth = width;
        view.exportHeight = height;
    }
}
