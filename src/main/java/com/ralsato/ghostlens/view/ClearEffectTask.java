package com.ralsato.ghostlens.view;

import com.ralsato.ghostlens.event.SpriteEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Removes the ghosts and ends the editing of the process step. Runs on the GL thread.
 */
public final class ClearEffectTask implements Runnable {
    private final BaseEffectView view;

    public ClearEffectTask(BaseEffectView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.editor != null) {
            view.editor.clear();
            view.editor = null;
        }
        view.selectedLayer = null;
        // Posted here: the process step's editor listener is already detached.
        EventBus.getDefault().post(new SpriteEvent(2, null));
    }
}
