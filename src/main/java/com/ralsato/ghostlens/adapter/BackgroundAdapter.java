/*
 * Supplies the icons of the square-background strip. GalleryAdapter inflates item_gallery, asks
 * getIcon for each position and reports taps to the listener, so this table alone fixes what each
 * position means.
 */
package com.ralsato.ghostlens.adapter;

import com.ralsato.splitlens.R;

/**
 * Square backgrounds: 0 none, 1 pick from the gallery, 2..23 the built-in backgrounds 1..22.
 */
public final class BackgroundAdapter extends GalleryAdapter {
    /**
     * Order matters: inserting an entry shifts the meaning of every later position.
     */
    private static final int[] ICONS = {android.R.drawable.ic_menu_close_clear_cancel, android.R.drawable.ic_menu_gallery,
            R.drawable.bkg_01, R.drawable.bkg_02, R.drawable.bkg_03, R.drawable.bkg_04, R.drawable.bkg_05,
            R.drawable.bkg_06, R.drawable.bkg_07, R.drawable.bkg_08, R.drawable.bkg_09, R.drawable.bkg_10,
            R.drawable.bkg_11, R.drawable.bkg_12, R.drawable.bkg_13, R.drawable.bkg_14, R.drawable.bkg_15,
            R.drawable.bkg_16, R.drawable.bkg_17, R.drawable.bkg_18, R.drawable.bkg_19, R.drawable.bkg_20,
            R.drawable.bkg_21, R.drawable.bkg_22};

    public BackgroundAdapter(ItemSelectedListener listener) {
        super(listener, R.layout.item_gallery);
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
