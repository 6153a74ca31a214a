package com.ralsato.ghostlens.view;

/**
 * Empties a slot, so that the next capture fills it again. Runs on the GL thread.
 */
public final class ResnapTask implements Runnable {
    private final BaseEffectView view;
    private final SnapshotItem item;

    public ResnapTask(BaseEffectView view, SnapshotItem item) {
        this.view = view;
        this.item = item;
    }

    @Override
    public void run() {
        view.resnap(item);
    }
}
