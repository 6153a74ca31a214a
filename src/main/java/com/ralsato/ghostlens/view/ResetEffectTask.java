package com.ralsato.ghostlens.view;

/**
 * Drops what the process step put under the content, the square background, and the selection.
 * Runs on the GL thread.
 */
public final class ResetEffectTask implements Runnable {
    private final BaseEffectView view;

    public ResetEffectTask(BaseEffectView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.clearSquareBackground();
        view.selectedLayer = null;
    }
}
