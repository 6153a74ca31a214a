package com.ralsato.ghostlens.view;

/**
 * Adds a ghost picture and selects it. Runs on the GL thread.
 */
public final class SetGhostTask implements Runnable {
    private final BaseEffectView view;
    private final int drawableRes;

    public SetGhostTask(BaseEffectView view, int drawableRes) {
        this.view = view;
        this.drawableRes = drawableRes;
    }

    @Override
    public void run() {
        view.addGhost(drawableRes);
    }
}
