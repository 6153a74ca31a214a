package com.ralsato.ghostlens.adapter;

import com.ralsato.splitlens.R;

/**
 * Animated ghosts (GIF drawables); every position is a ghost.
 */
public final class AnimatedGhostAdapter extends GalleryAdapter {
    private static final int[] FRAMES = {R.drawable.gif_ghost_01, R.drawable.gif_ghost_02, R.drawable.gif_ghost_03};

    public AnimatedGhostAdapter(ItemSelectedListener listener) {
        super(listener, R.layout.item_gallery);
    }

    /** The GIF resource of the ghost at position. */
    public static int getGhostFrame(int position) {
        return FRAMES[position];
    }

    @Override
    int getIcon(int position) {
        return FRAMES[position];
    }

    @Override
    public int getItemCount() {
        return FRAMES.length;
    }
}
