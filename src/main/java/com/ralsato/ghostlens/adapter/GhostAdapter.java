package com.ralsato.ghostlens.adapter;

import com.ralsato.splitlens.R;

/**
 * Still ghosts: 0 pick an image from the gallery, then the built-in ghosts.
 */
public final class GhostAdapter extends GalleryAdapter {
    private static final int[] ICONS = {android.R.drawable.ic_menu_gallery, R.drawable.ghost_01, R.drawable.ghost_02,
            R.drawable.ghost_03, R.drawable.ghost_04, R.drawable.ghost_05, R.drawable.ghost_06};

    public GhostAdapter(ItemSelectedListener listener) {
        super(listener, R.layout.item_gallery);
    }

    /** The drawable of the ghost at position (the picture the layer uses as well). */
    public static int getGhostIcon(int position) {
        return ICONS[position];
    }

    @Override
    int getIcon(int position) {
        return ICONS[position];
    }

    @Override
    public int getItemCount() {
        return ICONS.length;
    }
}
