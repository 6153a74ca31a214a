package com.ralsato.ghostlens.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ghosts of the process step and the selected one. The listener hears selection changes.
 */
public final class SpriteEditor {
    public interface Listener {
        /**
         * sprite is null when the selection is cleared.
         */
        void onSpriteSelected(Sprite sprite);
    }

    final List<Sprite> sprites = new CopyOnWriteArrayList<>();
    volatile Sprite selected;
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void select(Sprite sprite) {
        selected = sprite;
        Listener current = listener;
        if (current != null) {
            current.onSpriteSelected(sprite);
        }
    }

    /**
     * GL thread: frees every ghost.
     */
    void clear() {
        for (Sprite sprite : sprites) {
            sprite.release();
        }
        sprites.clear();
        selected = null;
    }
}
